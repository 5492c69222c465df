package com.google.apphosting.client.datastoreservice.intern;

import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

/**
 * The class translates the intern wrapper entity objects into the API EntityResult messages.
 */
class EntityWrapperTranslator {

  public EntityWrapperTranslator() {}

  /** Converts the intern EntityResult to {@link DatastoreServiceRpcProto.EntityResult}. */
  public DatastoreServiceRpcProto.EntityResult translate(DatastoreV4.EntityResult
      internEntityResult) {
    // Only the entity is carried over into the API result.
    DatastoreServiceRpcProto.EntityResult.Builder apiEntityResultBuilder =
        DatastoreServiceRpcProto.EntityResult.newBuilder();
    apiEntityResultBuilder.setEntity(internEntityResult.getEntity());
    return apiEntityResultBuilder.build();
  }
}
