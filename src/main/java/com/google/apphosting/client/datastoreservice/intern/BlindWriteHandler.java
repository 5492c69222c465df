/*
 * Turns an API blind write into a datastore_v4 Write call and turns its reply back into the API
 * response. call converts the request's mutation with convertMutation, sends it through the
 * inherited internDatastoreRpcService using INTERN_RPC_SPEC, and maps the returned mutation result
 * with convertMutationResult. Both converters are static so that CommitHandler can reuse them with
 * its own normalizer. makeError builds a response that carries only an error header.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

/** This class handles the API call {@code BlindWrite}. */
class BlindWriteHandler
    extends DatastoreRpcHandler<
        DatastoreServiceRpcProto.BlindWriteRequest, DatastoreServiceRpcProto.BlindWriteResponse> {

  /**
   * Binds the intern call to service "datastore_v4", method "Write", and uses the WriteResponse
   * parser to decode the reply.
   */
  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.WriteResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "Write", DatastoreV4.WriteResponse.PARSER);

  /**
   * Fills in the default dataset id on keys that have no partition dataset id, including keys
   * nested inside entity values.
   */
  private final EntityV4Normalizer entityNormalizer;

  public BlindWriteHandler(
      EntityV4Normalizer entityNormalizer, InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
    this.entityNormalizer = entityNormalizer;
  }

  @Override
  public Parser<DatastoreServiceRpcProto.BlindWriteRequest> getParser() {
    return DatastoreServiceRpcProto.BlindWriteRequest.PARSER;
  }

  @Override
  public DatastoreServiceRpcProto.BlindWriteResponse call(
      CallOptions options, DatastoreServiceRpcProto.BlindWriteRequest apiRequest)
      throws DatastoreRpcException {
    // First, translate the API object into the intern object.
    DatastoreV4.WriteRequest.Builder internRequestBuilder =
        DatastoreV4.WriteRequest.newBuilder().setMutation(convertMutation(entityNormalizer,
            apiRequest.getMutation()));

    // Second, call the operation on intern_service.
    DatastoreV4.WriteResponse internResponse = internDatastoreRpcService.call(
        INTERN_RPC_SPEC, internRequestBuilder.build()).getResponse();

    // Third, translate the intern response back to the API object.
    return DatastoreServiceRpcProto.BlindWriteResponse.newBuilder()
        .setMutationResult(
            convertMutationResult(entityNormalizer, internResponse.getMutationResult()))
        .build();
  }

  /**
   * Each of the five lists is normalized element by element, and the order of the elements is
   * kept, so an upsert, update, insert, insertAutoId or delete key that has no dataset id gets the
   * default one. An empty list stays empty. The force flag is copied unchanged.
   */
  static DatastoreV4.Mutation convertMutation(
      EntityV4Normalizer entityNormalizer, DatastoreServiceRpcProto.Mutation apiMutation) {
    DatastoreV4.Mutation.Builder internMutation = DatastoreV4.Mutation.newBuilder();
    internMutation.addAllUpsert(entityNormalizer.normalizeEntityList(apiMutation.getUpsertList()));
    internMutation.addAllUpdate(entityNormalizer.normalizeEntityList(apiMutation.getUpdateList()));
    internMutation.addAllInsert(entityNormalizer.normalizeEntityList(apiMutation.getInsertList()));
    internMutation.addAllInsertAutoId(
        entityNormalizer.normalizeEntityList(apiMutation.getInsertAutoIdList()));
    internMutation.addAllDelete(entityNormalizer.normalizeKeyList(apiMutation.getDeleteList()));
    internMutation.setForce(apiMutation.getForce());
    return internMutation.build();
  }

  /**
   * Copies the index update count, and the keys allocated for insertAutoId entities are passed
   * through as the intern service returned them, with no normalization.
   */
  static DatastoreServiceRpcProto.MutationResult convertMutationResult(
          EntityV4Normalizer entityNormalizer, DatastoreV4.MutationResult internMutationResult) {
    DatastoreServiceRpcProto.MutationResult.Builder apiMutationResult =
        DatastoreServiceRpcProto.MutationResult.newBuilder();
    apiMutationResult.setIndexUpdates(internMutationResult.getIndexUpdates());
    apiMutationResult.addAllInsertAutoIdKey(internMutationResult.getInsertAutoIdKeyList());
    return apiMutationResult.build();
  }

  /**
   * The header comes from makeErrorHeader, which records the error code's name under the domain
   * "util.error.Code" together with the given message. No other response field is set.
   */
  @Override
  public DatastoreServiceRpcProto.BlindWriteResponse makeError(
      Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.BlindWriteResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
