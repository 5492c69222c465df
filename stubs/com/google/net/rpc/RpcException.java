// Stand-in for the RPC framework, which no registry serves: a failed call with the application's
// own error code.
package com.google.net.rpc;

public class RpcException extends Exception {
  private final int appErrorCode;

  public RpcException(int appErrorCode, String message) {
    super(message);
    this.appErrorCode = appErrorCode;
  }

  public int appErrorCode() {
    return appErrorCode;
  }
}
