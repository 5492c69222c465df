package com.google.protos.proto2.bridge;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/** Holds the descriptor of the message set proto file, which core.proto's descriptor imports. */
public class MessageSetProtosInternalDescriptors {
  public static Descriptors.FileDescriptor descriptor = MessageSetProtos.getDescriptor();
}
