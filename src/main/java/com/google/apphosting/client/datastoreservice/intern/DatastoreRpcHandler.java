package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;

/**
 * An Abstract class to handle the RPCs sent to the {@link DatastoreRpcService}.
 */
public abstract class DatastoreRpcHandler<
    R extends MessageLite, S extends MessageLite> {

  /**
   * Domain written into every error proto that makeErrorHeader builds.
   */
  @VisibleForTesting
  static final String GOOGLE_API_ERROR_DOMAIN = "util.error.Code";

  protected final InternDatastoreRpcService internDatastoreRpcService;

  /** Options that can be specified when making an InternDatastore RPC. */
  public static class CallOptions {
    /** Default call options for Intern Datastore RPCs. */
    public static final CallOptions DEFAULT = new CallOptions(30 * 1024 * 1024);

    /** The maximum size in bytes that the response is allowed to be. */
    private final int maxResponseBytes;

    /** Creates a new call options. */
    public CallOptions(int maxResponseBytes) {
      // Not validated. DEFAULT passes 30 * 1024 * 1024 = 31,457,280 bytes.
      this.maxResponseBytes = maxResponseBytes;
    }

    /** Returns the maximum size in bytes that the response is allowed to be. */
    public int getMaxResponseBytes() {
      return maxResponseBytes;
    }
  }

  protected DatastoreRpcHandler(InternDatastoreRpcService internDatastoreRpcService) {
    this.internDatastoreRpcService = internDatastoreRpcService;
  }

  /** Handler method that calls the API method on the InternDatastoreService to be handled. */
  public abstract S call(CallOptions callOptions, R apiRequest) throws DatastoreRpcException;

  /** Returns the parser that parses the request bytes into the request {@link MessageLite}. */
  public abstract Parser<R> getParser();

  /** Generates a Response object containing only a header describing an error. */
  public abstract S makeError(Codes.Code errorCode, String message);

  /**
   * Generates the error header of the message.
   */
  protected DatastoreServiceRpcProto.ResponseHeader makeErrorHeader(
      Codes.Code errorCode, String message) {
    // The header always carries exactly one error entry.
    DatastoreServiceRpcProto.ResponseHeader.Builder response =
        DatastoreServiceRpcProto.ResponseHeader.newBuilder();
    Core.Errors.Builder errors = Core.Errors.newBuilder();
    Core.ErrorProto.Builder errorProto = Core.ErrorProto.newBuilder();
    // The code is written as the enum's name, e.g. "INTERNAL", and the message as the external
    // error message.
    errorProto.setDomain(GOOGLE_API_ERROR_DOMAIN)
        .setCode(errorCode.toString())
        .setExternalErrorMessage(message);
    errors.addError(errorProto.build());
    response.setErrors(errors.build());
    return response.build();
  }
}
