/*
 * Starts a transaction through the internal datastore_v4 BeginTransaction RPC and returns its
 * transaction handle unchanged in the API response. The incoming request and call options are
 * never read, so every call asks for the same kind of transaction.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

class BeginTransactionHandler extends DatastoreRpcHandler<DatastoreServiceRpcProto.BeginTransactionRequest, DatastoreServiceRpcProto.BeginTransactionResponse> {
    @VisibleForTesting
    static final InternDatastoreRpcService.RpcSpec<DatastoreV4.BeginTransactionResponse> INTERN_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v4", "BeginTransaction", DatastoreV4.BeginTransactionResponse.PARSER);

    public BeginTransactionHandler(InternDatastoreRpcService internDatastoreRpcService) {
        super(internDatastoreRpcService);
    }

    public Parser<DatastoreServiceRpcProto.BeginTransactionRequest> getParser() {
        return DatastoreServiceRpcProto.BeginTransactionRequest.PARSER;
    }

    public DatastoreServiceRpcProto.BeginTransactionResponse call(DatastoreRpcHandler.CallOptions callOptions, DatastoreServiceRpcProto.BeginTransactionRequest apiRequest)
            throws DatastoreRpcException {
        // Always requests a transaction that is both cross-group and cross-request, whatever the
        // caller sent.
        DatastoreV4.BeginTransactionRequest internRequest = DatastoreV4.BeginTransactionRequest.newBuilder().setCrossGroup(true).setCrossRequest(true).build();
        DatastoreV4.BeginTransactionResponse internResponse = this.internDatastoreRpcService.call(INTERN_RPC_SPEC, internRequest).getResponse();

        DatastoreServiceRpcProto.BeginTransactionResponse.Builder apiResponseBuilder = DatastoreServiceRpcProto.BeginTransactionResponse.newBuilder();
        // Only the transaction field is copied; no header is set on success.
        apiResponseBuilder.setTransaction(internResponse.getTransaction());
        return apiResponseBuilder.build();
    }

    /**
     * The error response carries only the header built by makeErrorHeader and no transaction.
     */
    public DatastoreServiceRpcProto.BeginTransactionResponse makeError(Codes.Code errorCode, String message) {
        DatastoreServiceRpcProto.BeginTransactionResponse.Builder errorResponseBuilder = DatastoreServiceRpcProto.BeginTransactionResponse.newBuilder();
        errorResponseBuilder.setHeader(makeErrorHeader(errorCode, message));
        return errorResponseBuilder.build();
    }
}
