package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.base.Converter;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;

/**
 * Serves an API RunQuery by issuing one datastore_v4 RunQuery, then ContinueQuery calls, until the
 * results run out or the response byte limit is reached.
 */
class RunQueryHandler
    extends DatastoreRpcHandler<DatastoreServiceRpcProto.RunQueryRequest, DatastoreServiceRpcProto.RunQueryResponse> {
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.RunQueryResponse> INTERN_RPC_SPEC =
          InternDatastoreRpcService.createRpcSpec(
                  "datastore_v4", "RunQuery", DatastoreV4.RunQueryResponse.PARSER);
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.ContinueQueryResponse> INTERN_CONTINUE_RPC_SPEC =
          InternDatastoreRpcService.createRpcSpec(
                  "datastore_v4", "ContinueQuery", DatastoreV4.ContinueQueryResponse.PARSER);

  private static final Converter<DatastoreServiceRpcProto.GqlQuery, DatastoreV4.GqlQuery> GQL_QUERY_CONVERTER =
      EquivalentMessageConverter.create(DatastoreServiceRpcProto.GqlQuery.PARSER, DatastoreV4.GqlQuery.PARSER);

  private final EntityV4Normalizer entityNormalizer;
  private final EntityWrapperTranslator entityWrapperTranslator;

  /**
   * Recurses through composite filters and rewrites key and entity values in property filters in
   * place, at any depth.
   */
  private void normalizeQueryFilter(DatastoreV4.Filter.Builder filter) {

    if (filter.hasCompositeFilter()) {
      for (DatastoreV4.Filter.Builder subFilter :
          filter.getCompositeFilterBuilder().getFilterBuilderList()) {
        normalizeQueryFilter(subFilter);
      }
    }

    if (filter.hasPropertyFilter()) {
      EntityV4.ValueOrBuilder valueOrBuilder =
          filter.getPropertyFilterOrBuilder().getValueOrBuilder();

      // Normalize any inlined keys.
      if (valueOrBuilder.hasKeyValue()) {
        EntityV4.Value.Builder value = filter.getPropertyFilterBuilder().getValueBuilder();
        value.setKeyValue(entityNormalizer.normalizeKey(value.getKeyValue()));
      }
      if (valueOrBuilder.hasEntityValue()) { // normalize inlined entities
        EntityV4.Value.Builder value = filter.getPropertyFilterBuilder().getValueBuilder();
        value.setEntityValue(entityNormalizer.normalizeEntity(value.getEntityValue()));
      }
    }
  }

  private DatastoreV4.Query toV4Query(DatastoreServiceRpcProto.Query apiQuery) {
    DatastoreV4.Query.Builder intQuery = DatastoreV4.Query.newBuilder();
    try {
      // Copies by wire bytes, so the API Query and the v4 Query must share field numbers and
      // types. A mismatch surfaces as an IllegalStateException, not as a client error.
      intQuery.mergeFrom(apiQuery.toByteString());
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalStateException(
          String.format(
              "The %s message could not be parsed with the %s parser.",
              apiQuery.getClass(), DatastoreV4.Query.PARSER.getClass()),
          e);
    }

    // normalize filters
    if (intQuery.hasFilter()) {
      normalizeQueryFilter(intQuery.getFilterBuilder());
    }

    return intQuery.build();
  }

  /**
   * Query and GQL query are each copied when present; this method does not check that exactly one
   * is set.
   */
  DatastoreV4.RunQueryRequest toV4RunQueryRequest(DatastoreServiceRpcProto.RunQueryRequest request) {
    DatastoreV4.RunQueryRequest.Builder internRequest = DatastoreV4.RunQueryRequest.newBuilder();

    if (request.hasQuery()) {
      internRequest.setQuery(toV4Query(request.getQuery()));
    }
    if (request.hasGqlQuery()) {
      internRequest.setGqlQuery(GQL_QUERY_CONVERTER.apply(request.getGqlQuery()));
    }

    // Ask for as many results as possible; results are trimmed to the response size limit in call().
    internRequest.setSuggestedBatchSize(Integer.MAX_VALUE);

    // Append the application partition to the request.
    internRequest.setPartitionId(entityNormalizer.normalizePartitionId(request.getPartitionId()));

    if (request.hasReadOptions()) {
      internRequest.setReadOptions(LookupHandler.READ_OPTIONS_CONVERTER.apply(request.getReadOptions()));
    }

    return internRequest.build();
  }

  public RunQueryHandler(
          EntityV4Normalizer entityNormalizer,
          EntityWrapperTranslator entityWrapperTranslator,
          InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
    this.entityNormalizer = entityNormalizer;
    this.entityWrapperTranslator = entityWrapperTranslator;
  }

  @Override
  public Parser<DatastoreServiceRpcProto.RunQueryRequest> getParser() {
    return DatastoreServiceRpcProto.RunQueryRequest.PARSER;
  }

  @Override
  public DatastoreServiceRpcProto.RunQueryResponse call(CallOptions options, DatastoreServiceRpcProto.RunQueryRequest req)
      throws DatastoreRpcException {
    DatastoreServiceRpcProto.RunQueryResponse.Builder resp = DatastoreServiceRpcProto.RunQueryResponse.newBuilder();
    DatastoreServiceRpcProto.QueryResultBatch.Builder apiBatch = resp.getBatchBuilder();
    DatastoreV4.RunQueryResponse initialInternResp =
            internDatastoreRpcService.call(INTERN_RPC_SPEC, toV4RunQueryRequest(req)).getResponse();

    // repeat calling to get more, until we have "enough" or until there are no more
    DatastoreV4.QueryResultBatch currentInternBatch = initialInternResp.getBatch();
    // Mapped by enum number, so the API and v4 result-type enums must keep matching numbers.
    apiBatch.setEntityResultType(DatastoreServiceRpcProto.EntityResult.ResultType.valueOf(currentInternBatch.getEntityResultType().getNumber()));
    DatastoreV4.ContinueQueryRequest continueReq = DatastoreV4.ContinueQueryRequest.newBuilder()
            .setQueryHandle(initialInternResp.getQueryHandle())
            .build();
    // Running estimate of response size over all batches merged so far, not just the current one.
    int currentSerializeResultBytes = 0;
    while (true) {
      // Set up the next batch if we are incomplete.
      InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.ContinueQueryResponse> nextFutureWrapper;
      // The continuation is requested before the current batch is translated, so fetching the next
      // batch can overlap the translation work.
      if (currentInternBatch.getMoreResults() == DatastoreV4.QueryResultBatch.MoreResultsType.NOT_FINISHED) {
        nextFutureWrapper = internDatastoreRpcService.call(INTERN_CONTINUE_RPC_SPEC, continueReq);
      } else {
        nextFutureWrapper = null;
      }

      // Process the current batch.
      List<DatastoreServiceRpcProto.EntityResult> convertedResults =
              Lists.newArrayListWithCapacity(currentInternBatch.getEntityResultCount());
      // We take our best guess at how many bytes are being used
      for (DatastoreV4.EntityResult internResult : currentInternBatch.getEntityResultList()) {
        DatastoreServiceRpcProto.EntityResult apiResult = entityWrapperTranslator.translate(internResult);
        // Add 10 bytes per result as a rough estimate of the framing overhead.
        int serializedSize = apiResult.getSerializedSize() + 10;
        // Stop before the limit is exceeded, once earlier batches have given results. The results
        // converted so far from this batch are dropped and its end cursor is not recorded. The
        // cursor therefore stays at the previous batch's end, so a continuation resumes exactly
        // after the last returned result. A batch with no results before it is kept whole, even
        // past the limit, so that every continuation makes progress.
        if (apiBatch.getEntityResultCount() > 0
            && currentSerializeResultBytes + serializedSize > options.getMaxResponseBytes()) {
          apiBatch.setMoreResults(DatastoreServiceRpcProto.QueryResultBatch.MoreResultsType.NOT_FINISHED);
          return resp.build();
        } else {
          currentSerializeResultBytes += serializedSize;
          convertedResults.add(apiResult);
        }
      }

      apiBatch.addAllEntityResult(convertedResults);
      apiBatch.setEndCursor(currentInternBatch.getEndCursor());
      if (currentInternBatch.hasSkippedResults()) {
        // Skipped counts are summed across all merged batches.
        apiBatch.setSkippedResults(apiBatch.getSkippedResults() + currentInternBatch.getSkippedResults());
      }

      // Prepare a response if we have exhausted our results.
      if (nextFutureWrapper == null) {
        // Only the final batch decides whether more results remain; mapped by enum number like the
        // result type.
        apiBatch.setMoreResults(DatastoreServiceRpcProto.QueryResultBatch.MoreResultsType.valueOf(currentInternBatch.getMoreResults().getNumber()));
        return resp.build();
      }
      // Waits for the continuation that was started at the top of the previous pass.
      currentInternBatch = nextFutureWrapper.getResponse().getBatch();
    }
  }

  @Override
  public DatastoreServiceRpcProto.RunQueryResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.RunQueryResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message))
        .build();
  }
}
