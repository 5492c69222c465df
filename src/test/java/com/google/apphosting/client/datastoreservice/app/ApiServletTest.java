/*
 * Drives ApiServlet as a container would, through mocked requests and responses, on dataset URIs
 * and other URI forms. send feeds the given bytes to the request stream, runs doGet or doPost,
 * then captures the single status and the written body; post always sets the API header, demands
 * 200 and parses the reply. The API header picks the error form: with it, errors come back as a
 * 200 protobuf whose header holds the code; without it, as an HTTP error status with a JSON body.
 * The system properties app.environment, app.user.email and app.user.admin change the servlet's
 * answers and are cleared after every test.
 */
package com.google.apphosting.client.datastoreservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.AllocateIdsRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.AllocateIdsResponse;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.BeginTransactionRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.BeginTransactionResponse;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.BlindWriteRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.BlindWriteResponse;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.CommitRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.CommitResponse;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.EntityResult;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.GqlQuery;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.LookupRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.LookupResponse;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.Mutation;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.PropertyFilter;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.PropertyOrder;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.Query;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.QueryResultBatch;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.RollbackRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.RollbackResponse;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.RunQueryRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.RunQueryResponse;
import com.google.apphosting.datastore.EntityV4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

/** Each RPC method through ApiServlet as the container calls it, on the default (Production) settings. */
public class ApiServletTest {
  /**
   * Method names are appended to this prefix; "example" is the dataset the servlet accepts on the
   * default settings, as the other-dataset case shows.
   */
  private static final String DATASET = "/datastore/v1/datasets/example/";

  /**
   * Not final, because otherUriAndServiceForms replaces it with a new servlet after changing
   * app.environment.
   */
  private ApiServlet servlet = new ApiServlet();

  /**
   * Without this, a user or environment set by one test would carry into the next.
   */
  @After
  public void restoreSettings() {
    System.clearProperty("app.environment");
    System.clearProperty("app.user.email");
    System.clearProperty("app.user.admin");
  }

  private static final class Reply {
    int status;
    byte[] body;

    String text() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  /**
   * post selects doPost over doGet, and apiHeader sends the API header, which switches error
   * replies from JSON to protobuf.
   */
  private Reply send(boolean post, String uri, byte[] body, boolean apiHeader) {
    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpServletResponse response = mock(HttpServletResponse.class);
    when(request.getRequestURI()).thenReturn(uri);
    // "1" stands for present and null for absent; only presence is tested.
    when(request.getHeader(ApiServlet.API_HEADER)).thenReturn(apiHeader ? "1" : null);
    ByteArrayInputStream in = new ByteArrayInputStream(body);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      when(request.getInputStream()).thenReturn(new ServletInputStream() {
        @Override public int read() {
          return in.read();
        }
        @Override public boolean isFinished() {
          // The stream reports itself finished once every buffered byte has been read.
          return in.available() == 0;
        }
        @Override public boolean isReady() {
          return true;
        }
        @Override public void setReadListener(ReadListener listener) {}
      });
      when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
        @Override public void write(int b) {
          out.write(b);
        }
        @Override public boolean isReady() {
          return true;
        }
        @Override public void setWriteListener(WriteListener listener) {}
      });
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
    if (post) {
      servlet.doPost(request, response);
    } else {
      servlet.doGet(request, response);
    }
    Reply reply = new Reply();
    org.mockito.ArgumentCaptor<Integer> status = org.mockito.ArgumentCaptor.forClass(Integer.class);
    // Mockito's verify fails unless setStatus was called exactly once, so a servlet that set the
    // status twice would fail here.
    verify(response).setStatus(status.capture());
    reply.status = status.getValue();
    reply.body = out.toByteArray();
    return reply;
  }

  /**
   * Because post demands 200, backend and validation errors seen through it must be read from the
   * response header.
   */
  private <T> T post(String method, MessageLite request, Parser<T> parser) throws Exception {
    Reply reply = send(true, DATASET + method, request.toByteArray(), true);
    assertEquals(200, reply.status);
    return parser.parseFrom(reply.body);
  }

  /**
   * The key has no partition, so the dataset id seen in replies was filled in by the servlet.
   */
  private static EntityV4.Key key(String kind, String name) {
    return EntityV4.Key.newBuilder()
        .addPathElement(EntityV4.Key.PathElement.newBuilder().setKind(kind).setName(name)).build();
  }

  private static EntityV4.Entity entity(EntityV4.Key key, String property, EntityV4.Value value) {
    return EntityV4.Entity.newBuilder().setKey(key)
        .addProperty(EntityV4.Property.newBuilder().setName(property).addValue(value)).build();
  }

  private static EntityV4.Value string(String value) {
    return EntityV4.Value.newBuilder().setStringValue(value).build();
  }

  private static EntityV4.Value integer(long value) {
    return EntityV4.Value.newBuilder().setIntegerValue(value).build();
  }

  /**
   * Only the first error of the header is read.
   */
  private static String errorCode(LookupResponse reply) {
    return reply.getHeader().getErrors().getError(0).getCode();
  }

  @Test
  public void blindWriteThenLookupFindsTheEntityAndReportsTheMissingKey() throws Exception {
    EntityV4.Entity written = entity(key("Greeting", "hello"), "text", string("Hello"));
    BlindWriteResponse write = post("blindWrite",
        BlindWriteRequest.newBuilder().setMutation(Mutation.newBuilder().addUpsert(written)).build(),
        BlindWriteResponse.PARSER);
    // The single upsert reports one index update.
    assertEquals(1, write.getMutationResult().getIndexUpdates());

    LookupResponse lookup = post("lookup", LookupRequest.newBuilder()
        .addKey(key("Greeting", "hello")).addKey(key("Greeting", "absent")).build(),
        LookupResponse.PARSER);
    EntityV4.Entity found = lookup.getFound(0).getEntity();
    // The key was sent without a partition and comes back with dataset "example".
    assertEquals("example", found.getKey().getPartitionId().getDatasetId());
    assertEquals("Hello", found.getProperty(0).getValue(0).getStringValue());
    assertEquals(1, lookup.getFoundCount());
    // A key with no entity is listed under missing with its key kept; the found list holds exactly
    // one entity.
    assertEquals("absent", lookup.getMissing(0).getEntity().getKey().getPathElement(0).getName());
  }

  @Test
  public void commitInATransactionWritesAndClosesIt() throws Exception {
    // The transaction handle is opaque here; it is only passed back to commit.
    ByteString transaction = post("beginTransaction", BeginTransactionRequest.getDefaultInstance(),
        BeginTransactionResponse.PARSER).getTransaction();
    CommitRequest commit = CommitRequest.newBuilder().setTransaction(transaction).setMutation(
        Mutation.newBuilder().addInsert(entity(key("Order", "o1"), "total", integer(3)))).build();
    assertEquals(1, post("commit", commit, CommitResponse.PARSER)
        .getMutationResult().getIndexUpdates());
    assertEquals(1, post("lookup", LookupRequest.newBuilder().addKey(key("Order", "o1")).build(),
        LookupResponse.PARSER).getFoundCount());
    // The first commit closed the transaction, so sending the same request again gives
    // INVALID_ARGUMENT in the header, still with status 200.
    assertEquals("INVALID_ARGUMENT", post("commit", commit, CommitResponse.PARSER)
        .getHeader().getErrors().getError(0).getCode());
  }

  @Test
  public void rollbackEndsTheTransaction() throws Exception {
    ByteString transaction = post("beginTransaction", BeginTransactionRequest.getDefaultInstance(),
        BeginTransactionResponse.PARSER).getTransaction();
    RollbackRequest rollback = RollbackRequest.newBuilder().setTransaction(transaction).build();
    // A successful rollback answers with the empty default response and no header.
    assertEquals(RollbackResponse.getDefaultInstance(),
        post("rollback", rollback, RollbackResponse.PARSER));
    // The transaction has already ended, so the second rollback comes back with an error header.
    assertTrue(post("rollback", rollback, RollbackResponse.PARSER).hasHeader());
  }

  @Test
  public void allocateIdsGivesDistinctIdsInRequestOrder() throws Exception {
    EntityV4.Key incomplete = EntityV4.Key.newBuilder()
        .addPathElement(EntityV4.Key.PathElement.newBuilder().setKind("Ticket")).build();
    AllocateIdsResponse reply = post("allocateIds",
        AllocateIdsRequest.newBuilder().addKey(incomplete).addKey(incomplete).build(),
        AllocateIdsResponse.PARSER);
    long first = reply.getKey(0).getPathElement(0).getId();
    assertTrue(first > 0);
    // Two identical incomplete keys get consecutive ids in request order: if the first is 5, the
    // second is 6.
    assertEquals(first + 1, reply.getKey(1).getPathElement(0).getId());
    assertEquals("example", reply.getKey(1).getPartitionId().getDatasetId());
  }

  @Test
  public void runQueryReturnsEveryResultAcrossBackendBatches() throws Exception {
    Mutation.Builder mutation = Mutation.newBuilder();
    // Rows r0 to r24 hold n = 0 to 24.
    for (int n = 0; n < 25; n++) {
      mutation.addUpsert(entity(key("Row", "r" + n), "n", integer(n)));
    }
    post("blindWrite", BlindWriteRequest.newBuilder().setMutation(mutation).build(),
        BlindWriteResponse.PARSER);
    Query.Builder query = Query.newBuilder();
    query.addKindBuilder().setName("Row");
    query.getFilterBuilder().getPropertyFilterBuilder()
        .setOperator(PropertyFilter.Operator.GREATER_THAN_OR_EQUAL).setValue(integer(3))
        .getPropertyBuilder().setName("n");
    query.addOrderBuilder().setDirection(PropertyOrder.Direction.DESCENDING)
        .getPropertyBuilder().setName("n");
    QueryResultBatch batch = post("runQuery", RunQueryRequest.newBuilder().setQuery(query).build(),
        RunQueryResponse.PARSER).getBatch();
    // Since n >= 3 drops 0, 1 and 2, 22 of the 25 rows match.
    assertEquals(22, batch.getEntityResultCount());
    for (int i = 0; i < 22; i++) {
      // Descending order puts n = 24 first, so result i holds 24 - i: i = 0 gives 24 and i = 21
      // gives 3.
      assertEquals(24 - i,
          batch.getEntityResult(i).getEntity().getProperty(0).getValue(0).getIntegerValue());
    }
    // All matches arrive in this one batch, which reports no more results.
    assertEquals(QueryResultBatch.MoreResultsType.NO_MORE_RESULTS, batch.getMoreResults());
  }

  @Test
  public void gqlQueryFiltersByItsArgument() throws Exception {
    post("blindWrite", BlindWriteRequest.newBuilder().setMutation(Mutation.newBuilder()
        .addUpsert(entity(key("Paint", "a"), "color", string("red")))
        .addUpsert(entity(key("Paint", "b"), "color", string("blue")))).build(),
        BlindWriteResponse.PARSER);
    GqlQuery.Builder gql = GqlQuery.newBuilder()
        .setQueryString("SELECT * FROM Paint WHERE color = @1");
    // The first numbered argument binds @1 to "blue", so only entity "b" matches.
    gql.addNumberArgBuilder().setValue(string("blue"));
    List<EntityResult> results = post("runQuery",
        RunQueryRequest.newBuilder().setGqlQuery(gql).build(), RunQueryResponse.PARSER)
        .getBatch().getEntityResultList();
    assertEquals(1, results.size());
    assertEquals("b", results.get(0).getEntity().getKey().getPathElement(0).getName());
  }

  @Test
  public void backendFailureKeepsItsMappedCode() throws Exception {
    // An update of an entity that was never written fails at the backend.
    byte[] update = BlindWriteRequest.newBuilder().setMutation(Mutation.newBuilder()
        .addUpdate(entity(key("Ghost", "none"), "x", integer(1)))).build().toByteArray();
    Reply json = send(true, DATASET + "blindWrite", update, false);
    // Without the API header, the mapped code comes back as status 400 with a JSON reason.
    assertEquals(400, json.status);
    assertTrue(json.text().contains("\"reason\": \"INVALID_ARGUMENT\""));
    BlindWriteResponse proto =
        BlindWriteResponse.PARSER.parseFrom(send(true, DATASET + "blindWrite", update, true).body);
    // With the API header, the same failure keeps INVALID_ARGUMENT in the protobuf header.
    assertEquals("INVALID_ARGUMENT", proto.getHeader().getErrors().getError(0).getCode());
  }

  @Test
  public void getSaysWhetherTheMethodResolvesAndTheCallerIsAuthorised() {
    // A GET only checks that the method resolves and the caller is allowed: commit gives 200 with
    // "Valid RPC", and the unknown "compact" gives 400.
    Reply valid = send(false, DATASET + "commit", new byte[0], false);
    assertEquals(200, valid.status);
    assertEquals("Valid RPC", valid.text());
    assertEquals(400, send(false, DATASET + "compact", new byte[0], false).status);

    // With a user email set and no admin flag, the GET is refused with 403; setting app.user.admin
    // to true allows it again.
    System.setProperty("app.user.email", "someone@example.com");
    assertEquals(403, send(false, DATASET + "commit", new byte[0], false).status);
    System.setProperty("app.user.admin", "true");
    assertEquals(200, send(false, DATASET + "commit", new byte[0], false).status);
  }

  @Test
  public void errorReplies() throws Exception {
    byte[] lookup = LookupRequest.getDefaultInstance().toByteArray();
    // An unknown method is rejected with 400 and plain text even when the API header is present.
    Reply unknown = send(true, DATASET + "compact", lookup, true);
    assertEquals(400, unknown.status);
    assertEquals("unknown rpc: datastore/v1/compact", unknown.text());
    // A dataset other than "example" is refused with 400 before any call is made.
    Reply otherDataset = send(true, "/datastore/v1/datasets/other/lookup", lookup, false);
    assertEquals(400, otherDataset.status);
    assertTrue(otherDataset.text().startsWith("Hosted dataset, example, does not match"));
    // The single byte 0xff does not parse as a request and gives INVALID_ARGUMENT in the header.
    assertEquals("INVALID_ARGUMENT",
        errorCode(LookupResponse.PARSER.parseFrom(send(true, DATASET + "lookup",
            new byte[] {(byte) 0xff}, true).body)));

    // With this email setting, lookup is denied: 403 with a JSON reason without the header, and a
    // 200 protobuf carrying PERMISSION_DENIED with it.
    System.setProperty("app.user.email", "");
    Reply denied = send(true, DATASET + "lookup", lookup, false);
    assertEquals(403, denied.status);
    assertTrue(denied.text().contains("\"reason\": \"PERMISSION_DENIED\""));
    Reply deniedProto = send(true, DATASET + "lookup", lookup, true);
    assertEquals(200, deniedProto.status);
    assertEquals("PERMISSION_DENIED", errorCode(LookupResponse.PARSER.parseFrom(deniedProto.body)));
  }

  @Test
  public void otherUriAndServiceForms() throws Exception {
    byte[] lookup = LookupRequest.newBuilder().addKey(key("Form", "f")).build().toByteArray();
    List<Integer> statuses = new ArrayList<>();
    // On the default settings, all three forms are served: a capitalised method name, the
    // remotedatastore prefix, and a path without a dataset.
    for (String uri : new String[] {"/remotedatastore/v1beta1/LookUp",
        "/remotedatastore/v1/datasets/example/lookup", "/datastore/v1beta1/lookup"}) {
      statuses.add(send(true, uri, lookup, false).status);
    }
    System.setProperty("app.environment", "Development");
    // A new servlet is built so that it runs under the Development setting just set.
    servlet = new ApiServlet();
    for (String uri : new String[] {"/datastore/v1beta1/datasets/example/lookup",
        "/datastore/v1/datasets/example/LookUp", "/remotedatastore/v1/datasets/example/lookup",
        "/datastore/v1/lookup"}) {
      statuses.add(send(true, uri, lookup, false).status);
    }
    // Under Development, only the first form, with the lower-case method and the dataset path, is
    // served; the last three give 400.
    assertEquals(List.of(200, 200, 200, 200, 400, 400, 400), statuses);
  }
}
