/*
 * Calls AllocateIdsHandler directly, with a normalizer for dataset "example" and a real
 * InternDatastoreRpcService. key builds a leaf of the given kind and id in a namespace, optionally
 * under a Root parent named rootName; in these tests id 0 is allocated while id 7 is rejected as
 * complete. The first test checks that bad keys are rejected by message and use up no ids; the
 * second checks how ids are assigned across roots and namespaces.
 */
package com.google.apphosting.client.datastoreservice.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.AllocateIdsRequest;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.AllocateIdsResponse;
import com.google.apphosting.datastore.EntityV4;

import org.junit.Test;

public class AllocateIdsHandlerTest {
  /**
   * The handler keeps no per-test state here, but ids from the shared backend keep counting
   * between calls.
   */
  private final AllocateIdsHandler handler =
      new AllocateIdsHandler(new EntityV4Normalizer("example"), new InternDatastoreRpcService());

  private static EntityV4.Key key(String namespace, String rootName, String kind, long id) {
    EntityV4.Key.Builder key = EntityV4.Key.newBuilder();
    key.getPartitionIdBuilder().setNamespace(namespace);
    if (rootName != null) {
      key.addPathElementBuilder().setKind("Root").setName(rootName);
    }
    key.addPathElementBuilder().setKind(kind).setId(id);
    return key.build();
  }

  /**
   * Returns the id allocated for the first key only.
   */
  private long allocate(EntityV4.Key... keys) throws DatastoreRpcException {
    AllocateIdsResponse reply = handler.call(DatastoreRpcHandler.CallOptions.DEFAULT,
        AllocateIdsRequest.newBuilder().addAllKey(java.util.Arrays.asList(keys)).build());
    // The id sits on the last path element, which is the Root child when a root is given.
    return reply.getKey(0).getPathElement(reply.getKey(0).getPathElementCount() - 1).getId();
  }

  /**
   * The rejection must carry exactly the expected message, and any success fails the test.
   */
  private void assertRejected(String message, EntityV4.Key... keys) {
    try {
      allocate(keys);
      fail("allocated ids for " + message);
    } catch (DatastoreRpcException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void rejectsEmptyAndCompleteKeysWithoutAllocating() throws DatastoreRpcException {
    // The first allocation records where the sequence stands before the rejected calls.
    long before = allocate(key("", null, "A", 0));
    // The default Key has no path elements, so it counts as empty.
    assertRejected("keys must not be empty", key("", null, "A", 0), EntityV4.Key.getDefaultInstance());
    // Each rejected request also holds a valid key, so a rejection must turn down the whole
    // request.
    assertRejected("keys must be incomplete", key("", null, "A", 0), key("", null, "A", 7));
    EntityV4.Key named = key("", null, "A", 0).toBuilder()
        .setPathElement(0, EntityV4.Key.PathElement.newBuilder().setKind("A").setName("n")).build();
    // A leaf with a name counts as complete, just as an id does.
    assertRejected("keys must be incomplete", named);
    // Getting before + 1 shows that none of the rejected requests used an id.
    assertEquals(before + 1, allocate(key("", null, "A", 0)));
  }

  @Test
  public void keysUnderOneRootShareConsecutiveIds() throws DatastoreRpcException {
    AllocateIdsResponse reply = handler.call(DatastoreRpcHandler.CallOptions.DEFAULT,
        AllocateIdsRequest.newBuilder()
            .addKey(key("", "r1", "Child", 0))
            .addKey(key("", "r2", "Child", 0))
            .addKey(key("", "r1", "Other", 0))
            .addKey(key("ns", "r1", "Child", 0))
            .build());
    long[] ids = new long[4];
    for (int i = 0; i < 4; i++) {
      ids[i] = reply.getKey(i).getPathElement(1).getId();
      // Every returned key gets dataset "example" in its partition.
      assertEquals("example", reply.getKey(i).getPartitionId().getDatasetId());
    }
    // Keys under root r1 in the default namespace take consecutive ids even with different kinds;
    // neither the r2 key nor the ns key takes the id after the first.
    assertEquals(ids[0] + 1, ids[2]);
    assertNotEquals(ids[0] + 1, ids[1]);
    assertNotEquals(ids[0] + 1, ids[3]);
    // All four ids differ, even across roots and namespaces.
    assertEquals(4, java.util.Arrays.stream(ids).distinct().count());
  }
}
