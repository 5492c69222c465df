/*
 * Translates an API Lookup into a datastore_v4 Get call and turns the reply back into an API
 * LookupResponse. Request keys pass through EntityV4Normalizer, and read options are re-parsed
 * into the intern type by the wire-equivalent converter. The call goes through the inherited
 * InternDatastoreRpcService and blocks in getResponse, so a backend failure leaves call as a
 * DatastoreRpcException. Found and missing results each go through EntityWrapperTranslator, while
 * deferred keys are copied unchanged; makeError builds a response that carries only an error
 * header.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Converter;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

/** This class handles the API call {@code Lookup}. */
class LookupHandler
    extends DatastoreRpcHandler<
        DatastoreServiceRpcProto.LookupRequest, DatastoreServiceRpcProto.LookupResponse> {

  /**
   * Addresses the Get method of the datastore_v4 service and parses its bytes as GetResponse; the
   * package-level visibility lets tests use the same spec.
   */
  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.GetResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec("datastore_v4", "Get", DatastoreV4.GetResponse.PARSER);

  /** The API and intern read options share their wire format; RunQueryHandler also uses this. */
  static final Converter<DatastoreServiceRpcProto.ReadOptions, DatastoreV4.ReadOptions>
      READ_OPTIONS_CONVERTER =
          EquivalentMessageConverter.create(
              DatastoreServiceRpcProto.ReadOptions.PARSER, DatastoreV4.ReadOptions.PARSER);

  /**
   * Applied to the whole key list before the keys enter the Get request.
   */
  private final EntityV4Normalizer entityNormalizer;
  /**
   * Shared by the found and missing loops, so both lists come back in the same API shape.
   */
  private final EntityWrapperTranslator entityWrapperTranslator;

  public LookupHandler(
      EntityV4Normalizer entityNormalizer,
      EntityWrapperTranslator entityWrapperTranslator,
      InternDatastoreRpcService internDatastoreRpcService) {
    // The service is kept by the base class; call uses it through the inherited
    // internDatastoreRpcService.
    super(internDatastoreRpcService);
    this.entityNormalizer = entityNormalizer;
    this.entityWrapperTranslator = entityWrapperTranslator;
  }

  @Override
  public Parser<DatastoreServiceRpcProto.LookupRequest> getParser() {
    return DatastoreServiceRpcProto.LookupRequest.PARSER;
  }

  @Override
  public DatastoreServiceRpcProto.LookupResponse call(
      CallOptions options, DatastoreServiceRpcProto.LookupRequest apiRequest)
      throws DatastoreRpcException {
    // First, translate the API object into the intern object.
    DatastoreV4.GetRequest.Builder internRequestBuilder =
        DatastoreV4.GetRequest.newBuilder()
            .addAllKey(entityNormalizer.normalizeKeyList(apiRequest.getKeyList()));
    // Read options are copied only when the API request sets them, so an absent field stays absent
    // in the Get request instead of becoming a default message.
    if (apiRequest.hasReadOptions()) {
      internRequestBuilder.setReadOptions(
          READ_OPTIONS_CONVERTER.apply(apiRequest.getReadOptions()));
    }

    // Second, call the operation on intern_service.
    DatastoreV4.GetResponse internResponse =
        internDatastoreRpcService.call(INTERN_RPC_SPEC, internRequestBuilder.build()).getResponse();

    // Third, translate the intern response back to the API object.
    DatastoreServiceRpcProto.LookupResponse.Builder apiResponseBuilder =
        DatastoreServiceRpcProto.LookupResponse.newBuilder();
    // Each result is translated one by one and appended, so the backend's order is kept in both
    // the found and the missing lists.
    for (DatastoreV4.EntityResult found : internResponse.getFoundList()) {
      apiResponseBuilder.addFound(entityWrapperTranslator.translate(found));
    }
    for (DatastoreV4.EntityResult missing : internResponse.getMissingList()) {
      apiResponseBuilder.addMissing(entityWrapperTranslator.translate(missing));
    }
    // Deferred keys go back as the backend returned them; unlike the entities, they get no
    // translation.
    apiResponseBuilder.addAllDeferred(internResponse.getDeferredList());
    return apiResponseBuilder.build();
  }

  /**
   * The reply holds the error header and no results, and callers get it instead of a partial
   * lookup.
   */
  @Override
  public DatastoreServiceRpcProto.LookupResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.LookupResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
