// Stand-in for the RPC bridge's base classes, which no registry serves: serves a call by handing
// it, with a new controller, to the subclass.
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.net.rpc.RPC;
import com.google.net.rpc.impl.ApplicationHandler;

abstract class AbstractStubbyApplicationHandler implements ApplicationHandler {

  /** The registry is used where requests are parsed, in AbstractStubbyService. */
  AbstractStubbyApplicationHandler(ExtensionRegistry registry) {}

  @Override
  public void handleRequest(RPC rpc) {
    internalHandleRequest(rpc, new StubbyRpcController());
  }

  abstract void internalHandleRequest(RPC rpc, StubbyRpcController controller);

  abstract String getStreamType();
}
