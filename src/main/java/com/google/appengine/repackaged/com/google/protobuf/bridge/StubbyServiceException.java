package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.ServiceException;
import com.google.net.rpc.RpcException;

/**
 * Special exception to wrap {@link RpcException} as
 * {@code ServiceException}. This class is useful when writing code that
 * needs to distinguish between transport exceptions and the exceptions
 * thrown by server method implementations.
 *
 */
public final class StubbyServiceException extends ServiceException {

  /**
   * The RpcException serves both as the ServiceException cause and as the source of the message
   * and app error code.
   */
  public StubbyServiceException(RpcException rpcException) {
    super(rpcException.getMessage(), rpcException);
    this.rpcException = rpcException;
  }

  public StubbyServiceException(int appErrorCode, String message) {
    this(new RpcException(appErrorCode, message));
  }

  /**
   * The cause must be non-null, since its message is read. A null message is passed on unchanged.
   */
  public StubbyServiceException(int appErrorCode, Throwable cause) {
    super(cause);
      rpcException = new RpcException(appErrorCode, cause.getMessage());
  }

  private final RpcException rpcException;

  public RpcException getStubbyRpcException() {
    return rpcException;
  }

  public int appErrorCode() {
    return rpcException.appErrorCode();
  }

}
