package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.protobuf.MessageLite;

/**
 * Registry that binds an RPC handler to a service, version and method name.
 */
public interface ServiceRegistry {
  /**
   * Registers a {@link DatastoreRpcHandler}.
   *
   * @param serviceName the name of the service, e.g. "datastore"
   * @param versionName the version of the service, e.g. "v1"
   * @param methodName the name of the method to which the RPC service should be bound
   * @param handler the RPC handler
   */
  <R extends MessageLite, S extends MessageLite> void registerHandler(
      String serviceName,
      String versionName,
      String methodName,
      DatastoreRpcHandler<R, S> handler);
}
