package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.datastore.DatastoreV4;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Sends requests to the datastore backend (intern) through the host's {@link ApiProxy} and turns
 * its replies and failures into response messages and {@link DatastoreRpcException}s.
 */
public class InternDatastoreRpcService {

  /** Names an intern service method and the parser of its replies. */
  public static final class RpcSpec<T extends MessageLite> {
    private final String service;
    private final String method;
    private final Parser<T> parser;

    private RpcSpec(String service, String method, Parser<T> parser) {
      this.service = service;
      this.method = method;
      this.parser = parser;
    }
  }

  public static <T extends MessageLite> RpcSpec<T> createRpcSpec(
      String service, String method, Parser<T> parser) {
    return new RpcSpec<>(service, method, parser);
  }

  /** Starts the call; the reply is awaited by {@link ResponseFutureWrapper#getResponse()}. */
  public <T extends MessageLite> ResponseFutureWrapper<T> call(
      RpcSpec<T> spec, MessageLite request) {
    return new ResponseFutureWrapper<>(
        spec, ApiProxy.makeAsyncCall(spec.service, spec.method, request.toByteArray()));
  }

  /** A pending reply of an intern call. */
  public static class ResponseFutureWrapper<T extends MessageLite> {
    private final RpcSpec<T> spec;
    private final Future<byte[]> future;

    ResponseFutureWrapper(RpcSpec<T> spec, Future<byte[]> future) {
      this.spec = spec;
      this.future = future;
    }

    /**
     * Waits for the reply and parses it. The backend's application errors carry datastore_v4
     * ErrorCode numbers and keep their meaning; any other failure, or a reply that does not parse,
     * is INTERNAL.
     */
    public T getResponse() throws DatastoreRpcException {
      byte[] reply;
      try {
        reply = future.get();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new DatastoreRpcException("interrupted waiting for " + spec.method, e);
      } catch (ExecutionException e) {
        if (e.getCause() instanceof ApiProxy.ApplicationException) {
          ApiProxy.ApplicationException failure = (ApiProxy.ApplicationException) e.getCause();
          throw new DatastoreRpcException(
              toCode(failure.getApplicationError()), failure.getErrorDetail(), failure);
        }
        throw new DatastoreRpcException(spec.method + " failed: " + e.getCause(), e.getCause());
      }
      try {
        return spec.parser.parseFrom(reply);
      } catch (InvalidProtocolBufferException e) {
        throw new DatastoreRpcException("unparsable reply to " + spec.method, e);
      }
    }
  }

  private static Codes.Code toCode(int applicationError) {
    switch (applicationError) {
      case DatastoreV4.ErrorCode.BAD_REQUEST_VALUE:
        return Codes.Code.INVALID_ARGUMENT;
      case DatastoreV4.ErrorCode.CONCURRENT_TRANSACTION_VALUE:
        return Codes.Code.ABORTED;
      case DatastoreV4.ErrorCode.NEED_INDEX_VALUE:
        return Codes.Code.FAILED_PRECONDITION;
      case DatastoreV4.ErrorCode.TIMEOUT_VALUE:
        return Codes.Code.DEADLINE_EXCEEDED;
      case DatastoreV4.ErrorCode.PERMISSION_DENIED_VALUE:
        return Codes.Code.PERMISSION_DENIED;
      case DatastoreV4.ErrorCode.CAPABILITY_DISABLED_VALUE:
        return Codes.Code.UNAVAILABLE;
      default:
        return Codes.Code.INTERNAL;
    }
  }
}
