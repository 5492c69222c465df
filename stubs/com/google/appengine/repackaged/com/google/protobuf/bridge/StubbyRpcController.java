// Stand-in for the RPC bridge's base classes, which no registry serves: the controller a service
// method is called with. It records a failure; calls are not cancelled.
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.RpcCallback;
import com.google.appengine.repackaged.com.google.protobuf.RpcController;

public class StubbyRpcController implements RpcController {
  private String failure;

  @Override
  public void reset() {
    failure = null;
  }

  @Override
  public boolean failed() {
    return failure != null;
  }

  @Override
  public String errorText() {
    return failure;
  }

  @Override
  public void startCancel() {}

  @Override
  public void setFailed(String reason) {
    failure = reason;
  }

  @Override
  public boolean isCanceled() {
    return false;
  }

  @Override
  public void notifyOnCancel(RpcCallback<Object> callback) {}
}
