package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The class normalize V4 entities based on {@link #defaultPartitionId} that is created using a
 * default datasetId.
 *
 * <p>Definition of "normalized": a key is normal when it has a PartitionId element and that
 * PartitionId has a datasetId element. Keys that are not normal get the default datasetId.
 *
 * <p>Null Handling: All parameters annotated with @Nullable may be null, in which case the returned
 * value will be normalized as if a non-null object with no fields set was passed. This is in line
 * with other kinds of partial messages.
 */
class EntityV4Normalizer {
  /**
   * Holds only the dataset id; it is used as a whole when a partition id is null.
   */
  private final EntityV4.PartitionId defaultPartitionId;

  public EntityV4Normalizer(String defaultDatasetId) {
    this.defaultPartitionId =
        EntityV4.PartitionId.newBuilder().setDatasetId(defaultDatasetId).build();
  }

  /**
   * A null partition id counts as not normal.
   */
  private boolean isNormalPartitionId(@Nullable EntityV4.PartitionIdOrBuilder partitionId) {
    return partitionId != null && partitionId.hasDatasetId();
  }

  /**
   * Returns the same instance when it already has a dataset id. Otherwise it returns a copy with
   * only the dataset id filled in.
   */
  public EntityV4.PartitionId normalizePartitionId(@Nullable EntityV4.PartitionId partitionId) {
    if (isNormalPartitionId(partitionId)) {
      return partitionId;
    }

    if (partitionId == null) {
      return defaultPartitionId;
    }

    // The copy keeps any other fields already set on the partition id.
    EntityV4.PartitionId.Builder normalizedPartitionIdBuilder = partitionId.toBuilder();
    normalizedPartitionIdBuilder.setDatasetId(defaultPartitionId.getDatasetId());
    return normalizedPartitionIdBuilder.build();
  }

  private boolean isNormalKey(EntityV4.KeyOrBuilder key) {
    return key.hasPartitionId() && key.getPartitionId().hasDatasetId();
  }

  /**
   * Returns the same instance when the key is already normal; normalizeEntity relies on that
   * identity to detect changes.
   */
  public EntityV4.Key normalizeKey(EntityV4.Key key) {
    if (isNormalKey(key)) {
      return key;
    }
    EntityV4.Key.Builder normalizedKeyBuilder = key.toBuilder();
    // getPartitionId returns an empty message when unset, never null, so normalizePartitionId
    // fills in just the dataset id.
    normalizedKeyBuilder.setPartitionId(normalizePartitionId(key.getPartitionId()));
    return normalizedKeyBuilder.build();
  }

  /**
   * A quick check with a depth limit. It returns false once the limit reaches zero, so a deeply
   * nested entity is treated as not normal and takes the rebuild path.
   */
  private boolean isNormalEntity(EntityV4.EntityOrBuilder entity, int remainingRecursionAllowed) {
    if (remainingRecursionAllowed <= 0) {
      return false;
    }
    // count this round of recursion so that only a limited depth of nesting is examined.
    remainingRecursionAllowed--;

    if (entity.hasKey() && !isNormalKey(entity.getKey())) {
      return false;
    }

    for (EntityV4.Property property : entity.getPropertyList()) {
      for (EntityV4.Value value : property.getValueList()) {
        if (value.hasKeyValue()) {
          if (!isNormalKey(value.getKeyValue())) {
            return false;
          }
        } else if (value.hasEntityValue()) {
          if (!isNormalEntity(value.getEntityValue(), remainingRecursionAllowed)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /** Returns the entity with its key and all keys in its values, including nested ones, normalized. */
  public EntityV4.Entity normalizeEntity(EntityV4.Entity entity) {
    // With a limit of 2, the top entity and entities nested one level inside it are checked. An
    // entity nested two levels down makes the check false, which only costs a copy.
    if (isNormalEntity(entity, 2)) {
      return entity;
    }
    EntityV4.Entity.Builder normalizedEntityBuilder = entity.toBuilder();
    if (normalizedEntityBuilder.hasKey()) {
      normalizedEntityBuilder.setKey(normalizeKey(normalizedEntityBuilder.getKey()));
    }
    for (int propertyIndex = 0; propertyIndex < normalizedEntityBuilder.getPropertyCount();
        propertyIndex++) {
      // Not using the builder as we might not need to change it.
      EntityV4.PropertyOrBuilder property =
          normalizedEntityBuilder.getPropertyOrBuilder(propertyIndex);
      for (int valueIndex = 0; valueIndex < property.getValueCount(); valueIndex++) {
        // Not using the builder as we might not need to change it.
        EntityV4.ValueOrBuilder value = property.getValueOrBuilder(valueIndex);
        if (value.hasKeyValue()) {
          EntityV4.Key key = value.getKeyValue();
          EntityV4.Key normalizedKey = normalizeKey(key);
          // Identity comparison: the value builder is touched only when normalizeKey produced a
          // new key.
          if (normalizedKey != key) {
            EntityV4.Value.Builder valueBuilder =
                normalizedEntityBuilder
                    .getPropertyBuilder(propertyIndex)
                    .getValueBuilder(valueIndex);
            valueBuilder.setKeyValue(normalizedKey);
          }
        } else if (value.hasEntityValue()) {
          EntityV4.Entity subEntity = value.getEntityValue();
          // Recursion here has no depth limit and normalizes nesting to any depth.
          EntityV4.Entity normalizedSubEntity = normalizeEntity(subEntity);
          if (normalizedSubEntity != subEntity) {
            EntityV4.Value.Builder valueBuilder =
                normalizedEntityBuilder
                    .getPropertyBuilder(propertyIndex)
                    .getValueBuilder(valueIndex);
            valueBuilder.setEntityValue(normalizedSubEntity);
          }
        }
      }
    }
    return normalizedEntityBuilder.build();
  }

  /**
   * Keeps order and size; an empty list gives an empty list.
   */
  public List<EntityV4.Key> normalizeKeyList(List<EntityV4.Key> keyList) {
    List<EntityV4.Key> normalizedKeyList = Lists.newArrayListWithCapacity(keyList.size());
    for (EntityV4.Key key : keyList) {
      normalizedKeyList.add(normalizeKey(key));
    }
    return normalizedKeyList;
  }

  public List<EntityV4.Entity> normalizeEntityList(List<EntityV4.Entity> entityList) {
    List<EntityV4.Entity> normalizedEntityList =
        Lists.newArrayListWithCapacity(entityList.size());
    for (EntityV4.Entity entity : entityList) {
      normalizedEntityList.add(normalizeEntity(entity));
    }
    return normalizedEntityList;
  }
}
