/*
 * Tests the generated descriptor holders and DescriptorPool. assertResolved walks a message type
 * and its nested types and fails when a message-typed field, or the type an extension extends,
 * lives in a file whose name ends in placeholder.proto. The first test runs this over every
 * message of four holder files and also checks that each file resolved all the imports it
 * declares. The second test builds a pool from LookupRequest and checks lookups by type name and
 * by file name, including what a later build of the same builder sees.
 */
package com.google.appengine.repackaged.com.google.protobuf.contrib.descriptor_pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.CoreInternalDescriptors;
import com.google.apphosting.base.proto2api.MemcacheShardingStrategyPbInternalDescriptors;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProtoInternalDescriptors;
import com.google.apphosting.datastore.DatastoreV4InternalDescriptors;
import com.google.apphosting.datastore.EntityV4;
import com.google.protos.proto2.bridge.MessageSetProtos;

import java.util.List;

import org.junit.Test;

public class DescriptorPoolTest {

  private static void assertResolved(Descriptors.Descriptor type) {
    for (Descriptors.FieldDescriptor field : type.getFields()) {
      // Only message-typed fields have a message type; protobuf's getMessageType throws for the
      // other kinds, so this check must come first.
      if (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
        assertFalse(field.getFullName(),
            field.getMessageType().getFile().getName().endsWith("placeholder.proto"));
      }
    }
    for (Descriptors.FieldDescriptor extension : type.getExtensions()) {
      // Extensions declared inside the type are checked through the type they extend.
      assertFalse(extension.getFullName(),
          extension.getContainingType().getFile().getName().endsWith("placeholder.proto"));
    }
    // Nested types are checked with the same rules, down to any depth.
    type.getNestedTypes().forEach(DescriptorPoolTest::assertResolved);
  }

  @Test
  public void internalDescriptorsGiveWholeFiles() {
    for (Descriptors.FileDescriptor file : List.of(CoreInternalDescriptors.descriptor,
        DatastoreServiceRpcProtoInternalDescriptors.descriptor,
        DatastoreV4InternalDescriptors.descriptor,
        MemcacheShardingStrategyPbInternalDescriptors.descriptor)) {
      // The import count declared in the file's proto must equal the number of resolved
      // dependencies, so no import went missing.
      assertEquals(file.getName(), file.toProto().getDependencyCount(), file.getDependencies().size());
      file.getMessageTypes().forEach(DescriptorPoolTest::assertResolved);
    }
    // The first extension declared in Errors must resolve to the real gdata.Errors type.
    assertEquals("gdata.Errors", CoreInternalDescriptors.descriptor
        .findMessageTypeByName("Errors").getExtensions().get(0).getMessageType().getFullName());
  }

  @Test
  public void findsTypesAndFilesByName() {
    // Populating from LookupRequest reaches more than its own file: the assertions find a type
    // from the entity v4 file and the core.proto file.
    DescriptorPool.Builder builder = DescriptorPool.builder()
        .populateFromMessageType(DatastoreServiceRpcProto.LookupRequest.getDefaultInstance());
    DescriptorPool pool = builder.build();
    assertSame(EntityV4.Key.PathElement.getDescriptor(),
        pool.getDescriptorForTypeName("apphosting.datastore.v4.Key.PathElement"));
    assertSame(Core.getDescriptor(), pool.getFileDescriptorForFileName("gdata/rosy/proto/core.proto"));
    // A name the pool does not know gives null, not an exception.
    assertNull(pool.getDescriptorForTypeName("apphosting.datastore.v4.Missing"));

    // The pool built earlier does not see this addition, while a new build of the same builder
    // does.
    builder.populateFromFileDescriptor(MessageSetProtos.getDescriptor());
    assertNull(pool.getDescriptorForTypeName("proto2.bridge.MessageSet"));
    assertSame(MessageSetProtos.getDescriptor(), builder.build()
        .getFileDescriptorForFileName("net/proto2/bridge/proto/message_set.proto"));
  }
}
