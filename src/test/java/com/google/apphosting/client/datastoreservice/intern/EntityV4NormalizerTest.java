/*
 * Checks that a normalizer built with the default dataset "example" fills that dataset into keys
 * that lack one. It does so for the top-level key and for keys inside entity values nested in
 * property values, and it leaves keys that already name a dataset alone. The second test also
 * expects the very same object back when nothing needs filling, and expects a key's namespace to
 * survive the fill.
 */
package com.google.apphosting.client.datastoreservice.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.apphosting.datastore.EntityV4;

import org.junit.Test;

public class EntityV4NormalizerTest {
  private final EntityV4Normalizer normalizer = new EntityV4Normalizer("example");

  /**
   * Builds a one-element key of kind "K" and name "k". A null datasetId leaves the partition
   * unset, which is the case the normalizer must fill.
   */
  private static EntityV4.Key key(String datasetId) {
    EntityV4.Key.Builder key = EntityV4.Key.newBuilder();
    key.addPathElementBuilder().setKind("K").setName("k");
    if (datasetId != null) {
      key.getPartitionIdBuilder().setDatasetId(datasetId);
    }
    return key.build();
  }

  private static EntityV4.Entity entity(EntityV4.Key key, EntityV4.Value value) {
    EntityV4.Entity.Builder entity = EntityV4.Entity.newBuilder().setKey(key);
    entity.addPropertyBuilder().setName("p").addValue(value);
    return entity.build();
  }

  private static EntityV4.Value keyValue(EntityV4.Key key) {
    return EntityV4.Value.newBuilder().setKeyValue(key).build();
  }

  private static EntityV4.Value entityValue(EntityV4.Entity entity) {
    return EntityV4.Value.newBuilder().setEntityValue(entity).build();
  }

  @Test
  public void fillsTheDefaultDatasetIntoKeysAtAnyDepth() {
    // There are three levels: the top key has no dataset, the middle entity names "other", and the
    // deepest has no dataset on its key or on the key held in its property. The top and deepest
    // levels must come out as "example" while the middle stays "other", so a dataset set on an
    // outer entity is not handed down to the entities inside it.
    EntityV4.Entity deepest = entity(key(null), keyValue(key(null)));
    EntityV4.Entity nested = entity(key("other"), entityValue(deepest));
    EntityV4.Entity normalized = normalizer.normalizeEntity(entity(key(null), entityValue(nested)));

    assertEquals("example", normalized.getKey().getPartitionId().getDatasetId());
    EntityV4.Entity normalizedNested = normalized.getProperty(0).getValue(0).getEntityValue();
    assertEquals("other", normalizedNested.getKey().getPartitionId().getDatasetId());
    EntityV4.Entity normalizedDeepest = normalizedNested.getProperty(0).getValue(0).getEntityValue();
    // Comparing with a freshly built entity checks the deepest key and the key in its property
    // value in one equality.
    assertEquals(entity(key("example"), keyValue(key("example"))), normalizedDeepest);
  }

  @Test
  public void keepsNormalEntitiesAndKeysAsTheyAre() {
    EntityV4.Entity normal = entity(key("other"), entityValue(entity(key("x"), keyValue(key("y")))));
    // This uses assertSame, not assertEquals: when every key already has a dataset,
    // normalizeEntity must return the input object itself rather than an equal rebuilt copy.
    assertSame(normal, normalizer.normalizeEntity(normal));
    // The partition here has a namespace but no dataset, so the fill must merge the dataset into
    // the existing partition rather than replace it, which would drop "ns".
    EntityV4.Key withNamespace = key(null).toBuilder()
        .setPartitionId(EntityV4.PartitionId.newBuilder().setNamespace("ns")).build();
    EntityV4.PartitionId partition = normalizer.normalizeKey(withNamespace).getPartitionId();
    assertEquals("example", partition.getDatasetId());
    assertEquals("ns", partition.getNamespace());
  }
}
