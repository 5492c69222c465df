/*
 * Writes 25 entities of kind "Capped" through BlindWriteHandler, then checks that RunQueryHandler
 * stops taking further backend batches once the response would pass the byte cap given in
 * CallOptions. It also checks that the returned end cursor lets a later query resume right after
 * the last result returned. Both handlers share one normalizer and one InternDatastoreRpcService,
 * so the query sees the write.
 */
package com.google.apphosting.client.datastoreservice.intern;

import static org.junit.Assert.assertEquals;

import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.BlindWriteRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.QueryResultBatch;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.RunQueryRequest;
import com.google.apphosting.datastore.EntityV4;

import org.junit.Test;

public class RunQueryHandlerTest {
  private final EntityV4Normalizer normalizer = new EntityV4Normalizer("example");
  private final InternDatastoreRpcService intern = new InternDatastoreRpcService();
  private final RunQueryHandler handler =
      new RunQueryHandler(normalizer, new EntityWrapperTranslator(), intern);

  @Test
  public void responseIsCutAtTheSizeCapAndResumesAfterTheLastResult() throws Exception {
    BlindWriteRequest.Builder write = BlindWriteRequest.newBuilder();
    // The ids run from 1 to 25, so with offset 2 the query matches 23 results, ids 3 through 25.
    for (int n = 0; n < 25; n++) {
      EntityV4.Entity.Builder entity = write.getMutationBuilder().addUpsertBuilder();
      entity.getKeyBuilder().addPathElementBuilder().setKind("Capped").setId(n + 1);
    }
    new BlindWriteHandler(normalizer, intern).call(DatastoreRpcHandler.CallOptions.DEFAULT, write.build());
    RunQueryRequest.Builder request = RunQueryRequest.newBuilder();
    request.getQueryBuilder().addKindBuilder().setName("Capped");
    request.getQueryBuilder().setOffset(2);

    // Room for 15 results: the first backend batch (10) fits, the second does not.
    int resultBytes = handler.call(DatastoreRpcHandler.CallOptions.DEFAULT, request.build())
        .getBatch().getEntityResult(0).getSerializedSize() + 10;
    // resultBytes is one serialized result, measured by an uncapped run, plus 10 bytes of slack
    // per result.
    QueryResultBatch cut = handler.call(
        new DatastoreRpcHandler.CallOptions(15 * resultBytes), request.build()).getBatch();
    assertEquals(10, cut.getEntityResultCount());
    // The offset shows up as skipped results in the cut batch, even though the response was cut
    // short.
    assertEquals(2, cut.getSkippedResults());
    assertEquals(QueryResultBatch.MoreResultsType.NOT_FINISHED, cut.getMoreResults());

    // The offset is cleared because the cursor already points past the two skipped results and the
    // ten returned ones, position 12 in the sorted matches. Keeping the offset would skip two
    // more.
    request.getQueryBuilder().clearOffset().setStartCursor(cut.getEndCursor());
    QueryResultBatch rest =
        handler.call(DatastoreRpcHandler.CallOptions.DEFAULT, request.build()).getBatch();
    // 23 - 10 = 13 results remain, and the first is id 13, the entity at position 12.
    assertEquals(13, rest.getEntityResultCount());
    assertEquals(13, rest.getEntityResult(0).getEntity().getKey().getPathElement(0).getId());
    assertEquals(QueryResultBatch.MoreResultsType.NO_MORE_RESULTS, rest.getMoreResults());

    // Room for 5 results: the first backend batch is still returned whole, with its cursor.
    request.getQueryBuilder().clearStartCursor();
    // The offset was cleared above, so this run starts at id 1. Its whole first batch, ids 1 to
    // 10, comes back even though it exceeds the cap, which keeps a small cap from stalling the
    // query; the cursor then resumes at id 11.
    QueryResultBatch first = handler.call(
        new DatastoreRpcHandler.CallOptions(5 * resultBytes), request.build()).getBatch();
    assertEquals(10, first.getEntityResultCount());
    assertEquals(QueryResultBatch.MoreResultsType.NOT_FINISHED, first.getMoreResults());
    request.getQueryBuilder().setStartCursor(first.getEndCursor());
    assertEquals(11, handler.call(DatastoreRpcHandler.CallOptions.DEFAULT, request.build())
        .getBatch().getEntityResult(0).getEntity().getKey().getPathElement(0).getId());
  }
}
