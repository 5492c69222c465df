/*
 * Forwards an API Rollback to the datastore_v4 Rollback method, copying the transaction handle
 * unchanged. The backend reply is parsed but unused, so a rollback that succeeds always answers
 * with the empty default response. A backend failure leaves call as a DatastoreRpcException from
 * getResponse, and makeError wraps a code and message in an error header.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

/** This class handles the API call {@code Rollback}. */
class RollbackHandler
    extends DatastoreRpcHandler<
        DatastoreServiceRpcProto.RollbackRequest, DatastoreServiceRpcProto.RollbackResponse> {

  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.RollbackResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "Rollback", DatastoreV4.RollbackResponse.PARSER);

  public RollbackHandler(InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
  }

  @Override
  public Parser<DatastoreServiceRpcProto.RollbackRequest> getParser() {
    return DatastoreServiceRpcProto.RollbackRequest.PARSER;
  }

  @Override
  public DatastoreServiceRpcProto.RollbackResponse call(
      CallOptions options, DatastoreServiceRpcProto.RollbackRequest apiRequest)
      throws DatastoreRpcException {
    DatastoreV4.RollbackRequest internRequest =
        DatastoreV4.RollbackRequest.newBuilder().setTransaction(apiRequest.getTransaction()).build();
    // The result is discarded, but getResponse must still run: it waits for the backend and throws
    // on its errors, so without it a failed rollback would be reported as success.
    internDatastoreRpcService.call(INTERN_RPC_SPEC, internRequest).getResponse();
    // The default instance has no header; ApiServletTest tells a successful rollback from a failed
    // one by this.
    return DatastoreServiceRpcProto.RollbackResponse.getDefaultInstance();
  }

  @Override
  public DatastoreServiceRpcProto.RollbackResponse makeError(
      Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.RollbackResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
