package com.google.apphosting.datastore;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/** Holds the descriptor of the entity v4 proto file, which other descriptor holders import. */
public class EntityV4InternalDescriptors {
  public static Descriptors.FileDescriptor descriptor = EntityV4.getDescriptor();
}
