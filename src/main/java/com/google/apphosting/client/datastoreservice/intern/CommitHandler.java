/*
 * Maps an API Commit request onto a datastore_v4 Commit call and maps the reply back. The
 * transaction is always copied. The mutation is converted only when the request has one, using
 * BlindWriteHandler's static converter, and the mutation result is mapped back only when the
 * intern response has one. Absent fields therefore stay absent instead of turning into empty
 * messages.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

/** This class handles the API call {@code Commit}. */
class CommitHandler
    extends DatastoreRpcHandler<
        DatastoreServiceRpcProto.CommitRequest, DatastoreServiceRpcProto.CommitResponse> {

  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.CommitResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "Commit", DatastoreV4.CommitResponse.PARSER);

  private final EntityV4Normalizer entityNormalizer;

  public CommitHandler(
      EntityV4Normalizer entityNormalizer, InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
    this.entityNormalizer = entityNormalizer;
  }

  @Override
  public Parser<DatastoreServiceRpcProto.CommitRequest> getParser() {
    return DatastoreServiceRpcProto.CommitRequest.PARSER;
  }

  @Override
  public DatastoreServiceRpcProto.CommitResponse call(
      CallOptions options, DatastoreServiceRpcProto.CommitRequest apiRequest)
      throws DatastoreRpcException {
    // First, translate the API object into the intern object.
    DatastoreV4.CommitRequest.Builder internRequestBuilder =
        DatastoreV4.CommitRequest.newBuilder().setTransaction(apiRequest.getTransaction());
    // Without this check an empty Mutation would be set on the intern request, and a commit that
    // has only a transaction would then appear to carry a mutation.
    if (apiRequest.hasMutation()) {
      internRequestBuilder.setMutation(
          BlindWriteHandler.convertMutation(entityNormalizer, apiRequest.getMutation()));
    }

    // Second, call the operation on intern_service.
    DatastoreV4.CommitResponse internResponse =
        internDatastoreRpcService
            .call(INTERN_RPC_SPEC, internRequestBuilder.build())
            .getResponse();

    // Third, translate the intern response back to the API object.
    DatastoreServiceRpcProto.CommitResponse.Builder apiResponseBuilder =
        DatastoreServiceRpcProto.CommitResponse.newBuilder();
    // Leaves mutationResult unset in the API response when the intern reply has none, which
    // matches the handling of the request side.
    if (internResponse.hasMutationResult()) {
      apiResponseBuilder.setMutationResult(
          BlindWriteHandler.convertMutationResult(
              entityNormalizer, internResponse.getMutationResult()));
    }
    return apiResponseBuilder.build();
  }

  /**
   * Returns a response that holds only an error header, built by the shared makeErrorHeader.
   */
  @Override
  public DatastoreServiceRpcProto.CommitResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.CommitResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
