// Stand-in for the datastore backend, which cannot be had here: an in-memory datastore that
// serves the datastore_v4 calls and datastore_v3 AllocateIds that ApiProxy hands it. Its failures
// are ApplicationExceptions with datastore_v4 ErrorCode numbers.
package com.google.apphosting.api;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.TextFormat;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.DatastoreV4.PropertyFilter;
import com.google.apphosting.datastore.DatastoreV4.QueryResultBatch.MoreResultsType;
import com.google.apphosting.datastore.EntityV4;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class InMemoryDatastore {
  /** Query results come back in batches of at most this many entities. */
  static final int BATCH_SIZE = 10;

  private static final Pattern GQL =
      Pattern.compile(
          "SELECT\\s+\\*\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+LIMIT\\s+(\\d+))?",
          Pattern.CASE_INSENSITIVE);
  private static final Pattern GQL_CONDITION = Pattern.compile("(\\w+)\\s*=\\s*@(\\w+)");

  private Map<EntityV4.Key, EntityV4.Entity> entities = new HashMap<>();
  private final Set<ByteString> transactions = new HashSet<>();
  private final Map<ByteString, Results> queries = new HashMap<>();
  private long nextId = 1;
  private long nextHandle = 1;

  /** A query's sorted matches, read from position up to stop. */
  private static final class Results {
    final List<EntityV4.Entity> entities;
    int position;
    final int stop;
    final boolean limited;

    Results(List<EntityV4.Entity> entities, int position, int stop, boolean limited) {
      this.entities = entities;
      this.position = position;
      this.stop = stop;
      this.limited = limited;
    }
  }

  synchronized byte[] call(String service, String method, byte[] request) throws IOException {
    if (service.equals("datastore_v3") && method.equals("AllocateIds")) {
      return allocateIds(request);
    }
    switch (service.equals("datastore_v4") ? method : "") {
      case "Write":
        return DatastoreV4.WriteResponse.newBuilder()
            .setMutationResult(apply(DatastoreV4.WriteRequest.parseFrom(request).getMutation()))
            .build().toByteArray();
      // Commit here only closes the transaction and applies the mutation. Nothing checks whether
      // other writes touched the same entities meanwhile, so CONCURRENT_TRANSACTION is never
      // reported, unlike the datastore, which aborts such a commit. Get and RunQuery likewise
      // ignore any transaction.
      case "Commit":
        DatastoreV4.CommitRequest commit = DatastoreV4.CommitRequest.parseFrom(request);
        close(commit.getTransaction());
        DatastoreV4.CommitResponse.Builder committed = DatastoreV4.CommitResponse.newBuilder();
        if (commit.hasMutation()) {
          committed.setMutationResult(apply(commit.getMutation()));
        }
        return committed.build().toByteArray();
      case "BeginTransaction":
        ByteString transaction = newHandle("transaction");
        transactions.add(transaction);
        return DatastoreV4.BeginTransactionResponse.newBuilder()
            .setTransaction(transaction).build().toByteArray();
      case "Rollback":
        close(DatastoreV4.RollbackRequest.parseFrom(request).getTransaction());
        return DatastoreV4.RollbackResponse.getDefaultInstance().toByteArray();
      case "Get":
        return get(DatastoreV4.GetRequest.parseFrom(request)).toByteArray();
      case "RunQuery":
        return runQuery(DatastoreV4.RunQueryRequest.parseFrom(request)).toByteArray();
      case "ContinueQuery":
        ByteString handle = DatastoreV4.ContinueQueryRequest.parseFrom(request).getQueryHandle();
        Results results = queries.get(handle);
        if (results == null) {
          throw badRequest("unknown query handle");
        }
        return DatastoreV4.ContinueQueryResponse.newBuilder()
            .setBatch(nextBatch(handle, results, 0)).build().toByteArray();
      default:
        throw new ApiProxy.ApiProxyException("no such call: " + service + "." + method);
    }
  }

  private static ApiProxy.ApplicationException badRequest(String detail) {
    return new ApiProxy.ApplicationException(DatastoreV4.ErrorCode.BAD_REQUEST_VALUE, detail);
  }

  private ByteString newHandle(String kind) {
    return ByteString.copyFromUtf8(kind + "-" + nextHandle++);
  }

  private void close(ByteString transaction) {
    if (!transactions.remove(transaction)) {
      throw badRequest("transaction is not open: " + transaction.toStringUtf8());
    }
  }

  /** Applies the whole mutation, or nothing of it when one part fails. */
  private DatastoreV4.MutationResult apply(DatastoreV4.Mutation mutation) {
    Map<EntityV4.Key, EntityV4.Entity> next = new HashMap<>(entities);
    DatastoreV4.MutationResult.Builder result = DatastoreV4.MutationResult.newBuilder();
    int updates = 0;
    for (EntityV4.Entity entity : mutation.getUpsertList()) {
      next.put(entity.getKey(), entity);
      updates++;
    }
    for (EntityV4.Entity entity : mutation.getUpdateList()) {
      if (next.put(entity.getKey(), entity) == null) {
        throw badRequest("no entity to update: " + TextFormat.shortDebugString(entity.getKey()));
      }
      updates++;
    }
    for (EntityV4.Entity entity : mutation.getInsertList()) {
      if (next.put(entity.getKey(), entity) != null) {
        throw badRequest("entity already exists: " + TextFormat.shortDebugString(entity.getKey()));
      }
      updates++;
    }
    for (EntityV4.Entity entity : mutation.getInsertAutoIdList()) {
      EntityV4.Entity.Builder withId = entity.toBuilder();
      EntityV4.Key.Builder key = withId.getKeyBuilder();
      key.getPathElementBuilder(key.getPathElementCount() - 1).setId(nextId++);
      next.put(key.build(), withId.build());
      result.addInsertAutoIdKey(key);
      updates++;
    }
    for (EntityV4.Key key : mutation.getDeleteList()) {
      if (next.remove(key) != null) {
        updates++;
      }
    }
    entities = next;
    return result.setIndexUpdates(updates).build();
  }

  private DatastoreV4.GetResponse get(DatastoreV4.GetRequest request) {
    DatastoreV4.GetResponse.Builder response = DatastoreV4.GetResponse.newBuilder();
    for (EntityV4.Key key : request.getKeyList()) {
      EntityV4.Entity entity = entities.get(key);
      if (entity != null) {
        response.addFoundBuilder().setEntity(entity);
      } else {
        response.addMissingBuilder().getEntityBuilder().setKey(key);
      }
    }
    return response.build();
  }

  /**
   * The model key in field 1 is skipped. The ids come from the single counter that auto-id inserts
   * of every kind also draw on, whereas the datastore allocates them in the id space of the model
   * key's kind and parent.
   */
  private byte[] allocateIds(byte[] request) throws IOException {
    long size = 0;
    CodedInputStream in = CodedInputStream.newInstance(request);
    for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
      if (tag == 2 << 3) {
        size = in.readInt64();
      } else {
        in.skipField(tag);
      }
    }
    long start = nextId;
    nextId += size;
    return new DatastorePb.AllocateIdsResponse().setRange(start, nextId - 1).toByteArray();
  }

  /**
   * Matches are read from the current entity map, so every query sees each earlier write and never
   * needs an index. In the datastore, queries without an ancestor filter are eventually
   * consistent, and some queries need a composite index and fail with NEED_INDEX without one.
   */
  private DatastoreV4.RunQueryResponse runQuery(DatastoreV4.RunQueryRequest request) {
    DatastoreV4.Query query =
        request.hasGqlQuery() ? parseGql(request.getGqlQuery()) : request.getQuery();
    EntityV4.PartitionId partition = request.getPartitionId();
    List<EntityV4.Entity> matches = new ArrayList<>();
    for (EntityV4.Entity entity : entities.values()) {
      EntityV4.Key key = entity.getKey();
      if (samePartition(key.getPartitionId(), partition)
          && (query.getKindCount() == 0
              || key.getPathElement(key.getPathElementCount() - 1).getKind()
                  .equals(query.getKind(0).getName()))
          && matches(entity, query.getFilter())) {
        matches.add(entity);
      }
    }
    matches.sort(order(query.getOrderList()));
    int from = query.hasStartCursor() ? position(query.getStartCursor()) : 0;
    int to = Math.min(
        query.hasEndCursor() ? position(query.getEndCursor()) : matches.size(), matches.size());
    int skipped = Math.max(0, Math.min(query.getOffset(), to - from));
    from += skipped;
    int stop = query.hasLimit() ? Math.min(to, from + query.getLimit()) : to;
    ByteString handle = newHandle("query");
    DatastoreV4.QueryResultBatch batch =
        nextBatch(handle, new Results(matches, from, stop, stop < to), skipped);
    DatastoreV4.RunQueryResponse.Builder response =
        DatastoreV4.RunQueryResponse.newBuilder().setBatch(batch);
    if (batch.getMoreResults() == MoreResultsType.NOT_FINISHED) {
      response.setQueryHandle(handle);
    }
    return response.build();
  }

  /** The next batch of results; the query stays open under its handle while more remain. */
  private DatastoreV4.QueryResultBatch nextBatch(ByteString handle, Results results, int skipped) {
    DatastoreV4.QueryResultBatch.Builder batch = DatastoreV4.QueryResultBatch.newBuilder()
        .setEntityResultType(DatastoreV4.EntityResult.ResultType.FULL)
        .setSkippedResults(skipped);
    int end = Math.min(results.stop, results.position + BATCH_SIZE);
    for (; results.position < end; results.position++) {
      batch.addEntityResultBuilder().setEntity(results.entities.get(results.position));
    }
    batch.setEndCursor(ByteString.copyFromUtf8(Integer.toString(results.position)));
    if (results.position < results.stop) {
      queries.put(handle, results);
      return batch.setMoreResults(MoreResultsType.NOT_FINISHED).build();
    }
    queries.remove(handle);
    return batch.setMoreResults(results.limited
        ? MoreResultsType.MORE_RESULTS_AFTER_LIMIT : MoreResultsType.NO_MORE_RESULTS).build();
  }

  /** A cursor is the position in the query's sorted matches. */
  private static int position(ByteString cursor) {
    try {
      // A cursor here is a position written as decimal text, so a write that inserts entities
      // before that position shifts where the cursor resumes. Datastore cursors are opaque and
      // resume after the last result's index entry.
      return Integer.parseInt(cursor.toStringUtf8());
    } catch (NumberFormatException e) {
      throw badRequest("invalid cursor");
    }
  }

  /** Runs {@code SELECT * FROM kind [WHERE property = @arg [AND ...]] [LIMIT n]}. */
  private static DatastoreV4.Query parseGql(DatastoreV4.GqlQuery gql) {
    // Only this one SELECT form, with equality conditions and an optional LIMIT, is understood;
    // anything else fails as a bad request. Datastore GQL also accepts other operators, literal
    // values, ORDER BY, OFFSET and more.
    Matcher parsed = GQL.matcher(gql.getQueryString().trim());
    if (!parsed.matches()) {
      throw badRequest("unsupported GQL: " + gql.getQueryString());
    }
    DatastoreV4.Query.Builder query = DatastoreV4.Query.newBuilder();
    query.addKindBuilder().setName(parsed.group(1));
    if (parsed.group(2) != null) {
      DatastoreV4.CompositeFilter.Builder and = query.getFilterBuilder()
          .getCompositeFilterBuilder().setOperator(DatastoreV4.CompositeFilter.Operator.AND);
      for (String condition : parsed.group(2).split("(?i)\\s+AND\\s+")) {
        Matcher equal = GQL_CONDITION.matcher(condition);
        if (!equal.matches()) {
          throw badRequest("unsupported GQL condition: " + condition);
        }
        and.addFilterBuilder().getPropertyFilterBuilder()
            .setOperator(PropertyFilter.Operator.EQUAL)
            .setValue(argument(gql, equal.group(2)))
            .getPropertyBuilder().setName(equal.group(1));
      }
    }
    if (parsed.group(3) != null) {
      query.setLimit(Integer.parseInt(parsed.group(3)));
    }
    return query.build();
  }

  /** A numbered argument (@1 is the first) or a named one. */
  private static EntityV4.Value argument(DatastoreV4.GqlQuery gql, String name) {
    if (name.matches("\\d+")) {
      int number = Integer.parseInt(name);
      if (number >= 1 && number <= gql.getNumberArgCount()) {
        return gql.getNumberArg(number - 1).getValue();
      }
    }
    for (DatastoreV4.GqlQueryArg arg : gql.getNameArgList()) {
      if (arg.getName().equals(name)) {
        return arg.getValue();
      }
    }
    throw badRequest("no argument @" + name);
  }

  private static boolean samePartition(EntityV4.PartitionId a, EntityV4.PartitionId b) {
    return a.getDatasetId().equals(b.getDatasetId()) && a.getNamespace().equals(b.getNamespace());
  }

  /** Every part of a composite filter must hold; a property filter holds for any value. */
  private static boolean matches(EntityV4.Entity entity, DatastoreV4.Filter filter) {
    for (DatastoreV4.Filter part : filter.getCompositeFilter().getFilterList()) {
      if (!matches(entity, part)) {
        return false;
      }
    }
    if (!filter.hasPropertyFilter()) {
      return true;
    }
    PropertyFilter condition = filter.getPropertyFilter();
    if (condition.getOperator() == PropertyFilter.Operator.HAS_ANCESTOR) {
      EntityV4.Key ancestor = condition.getValue().getKeyValue();
      EntityV4.Key key = entity.getKey();
      return samePartition(ancestor.getPartitionId(), key.getPartitionId())
          && key.getPathElementCount() >= ancestor.getPathElementCount()
          && key.getPathElementList().subList(0, ancestor.getPathElementCount())
              .equals(ancestor.getPathElementList());
    }
    for (EntityV4.Value value : values(entity, condition.getProperty().getName())) {
      if (rank(value) != rank(condition.getValue())) {
        continue;
      }
      int order = compare(value, condition.getValue());
      boolean holds = switch (condition.getOperator()) {
        case LESS_THAN -> order < 0;
        case LESS_THAN_OR_EQUAL -> order <= 0;
        case GREATER_THAN -> order > 0;
        case GREATER_THAN_OR_EQUAL -> order >= 0;
        default -> order == 0;
      };
      if (holds) {
        return true;
      }
    }
    return false;
  }

  private static List<EntityV4.Value> values(EntityV4.Entity entity, String name) {
    List<EntityV4.Value> values = new ArrayList<>();
    for (EntityV4.Property property : entity.getPropertyList()) {
      if (property.getName().equals(name)) {
        values.addAll(property.getValueList());
      }
    }
    return values;
  }

  /** The query's orders, each by the property's first value, then the key. */
  private static Comparator<EntityV4.Entity> order(List<DatastoreV4.PropertyOrder> orders) {
    // Ordering uses a property's first value, and an entity without the property sorts as if it
    // had a valueless one. The datastore uses the smallest value for ascending orders and the
    // largest for descending ones, and leaves entities that lack the property out of the results.
    Comparator<EntityV4.Entity> order = (a, b) -> 0;
    for (DatastoreV4.PropertyOrder propertyOrder : orders) {
      String name = propertyOrder.getProperty().getName();
      Comparator<EntityV4.Entity> byProperty = (a, b) -> compare(first(a, name), first(b, name));
      order = order.thenComparing(
          propertyOrder.getDirection() == DatastoreV4.PropertyOrder.Direction.DESCENDING
              ? byProperty.reversed() : byProperty);
    }
    return order.thenComparing((a, b) -> compareKeys(a.getKey(), b.getKey()));
  }

  private static EntityV4.Value first(EntityV4.Entity entity, String name) {
    List<EntityV4.Value> values = values(entity, name);
    return values.isEmpty() ? EntityV4.Value.getDefaultInstance() : values.get(0);
  }

  /** Values order by type first: none, boolean, integer, double, string, key, entity. */
  private static int rank(EntityV4.Value value) {
    // This type order differs from the datastore's, which puts integers before booleans and
    // strings before doubles.
    return value.hasBooleanValue() ? 1 : value.hasIntegerValue() ? 2 : value.hasDoubleValue() ? 3
        : value.hasStringValue() ? 4 : value.hasKeyValue() ? 5 : value.hasEntityValue() ? 6 : 0;
  }

  private static int compare(EntityV4.Value a, EntityV4.Value b) {
    int order = Integer.compare(rank(a), rank(b));
    if (order != 0) {
      return order;
    }
    switch (rank(a)) {
      case 1:
        return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
      case 2:
        return Long.compare(a.getIntegerValue(), b.getIntegerValue());
      case 3:
        return Double.compare(a.getDoubleValue(), b.getDoubleValue());
      case 4:
        return a.getStringValue().compareTo(b.getStringValue());
      case 5:
        return compareKeys(a.getKeyValue(), b.getKeyValue());
      default:
        return a.toString().compareTo(b.toString());
    }
  }

  /** By dataset, namespace, then path element by element (kind, id, name); ancestors first. */
  private static int compareKeys(EntityV4.Key a, EntityV4.Key b) {
    int order = a.getPartitionId().getDatasetId().compareTo(b.getPartitionId().getDatasetId());
    if (order == 0) {
      order = a.getPartitionId().getNamespace().compareTo(b.getPartitionId().getNamespace());
    }
    int common = Math.min(a.getPathElementCount(), b.getPathElementCount());
    for (int i = 0; order == 0 && i < common; i++) {
      EntityV4.Key.PathElement x = a.getPathElement(i);
      EntityV4.Key.PathElement y = b.getPathElement(i);
      order = x.getKind().compareTo(y.getKind());
      if (order == 0) {
        order = Long.compare(x.getId(), y.getId());
      }
      if (order == 0) {
        order = x.getName().compareTo(y.getName());
      }
    }
    return order != 0 ? order : Integer.compare(a.getPathElementCount(), b.getPathElementCount());
  }
}
