package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.apphosting.api.ApiProxy;

/** Exception to represent errors at the DatastoreRpcService. */
public class DatastoreRpcException extends Exception {

  /**
   * The code reported to the client. It is INTERNAL for the constructors that take no code.
   */
  private final Codes.Code errorCode;

  /**
   * The constructors are package-private, so this lets tests build an exception with any code.
   */
  @VisibleForTesting
  public static DatastoreRpcException createForTest(Codes.Code errorCode, String message) {
    return new DatastoreRpcException(errorCode, message);
  }

  /**
   * Construct a new DatastoreRpcException with the given message and a default error code of
   * {@link Codes.Code#INTERNAL}.
   */
  DatastoreRpcException(String message) {
    super(message);
    this.errorCode = Codes.Code.INTERNAL;
  }

  /**
   * Construct a new DatastoreRpcException with message, cause and a default error code of
   * {@link Codes.Code#INTERNAL}.
   */
  DatastoreRpcException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode = Codes.Code.INTERNAL;
  }

  /**
   * Construct a new DatastoreRpcException with the given message and error code.
   */
  DatastoreRpcException(Codes.Code errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * Construct a new DatastoreRpcException with the given message and error code and the ability to
   * wrap an ApiProxyException.
   */
  DatastoreRpcException(Codes.Code errorCode, String message, ApiProxy.ApiProxyException cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  /** Get the {@link Codes.Code} associated with this exception. */
  public Codes.Code getErrorCode() {
    return errorCode;
  }
}
