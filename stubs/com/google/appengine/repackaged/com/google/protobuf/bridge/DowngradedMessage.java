// Stand-in for the RPC bridge's base classes, which no registry serves: a protobuf message as the
// RPC framework carries it.
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.Message;

public class DowngradedMessage {
  private Message message;

  public DowngradedMessage(Message message) {
    this.message = message;
  }

  public Message getProto2Message() {
    return message;
  }

  public void setProto2Message(Message message) {
    this.message = message;
  }
}
