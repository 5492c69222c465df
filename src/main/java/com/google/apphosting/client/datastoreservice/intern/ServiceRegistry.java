package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.protobuf.MessageLite;

/**
 * Registry that binds an RPC handler to a package, service and method name.
 */
public interface ServiceRegistry {
  /**
   * Registers a {@link DatastoreRpcHandler}.
   *
   * @param apiPackage the name of the package for the API
   * @param serviceName the name of the service that the API belongs to
   * @param methodName the name of the method to which the RPC service should be bound
   * @param handler the RPC handler
   */
  <R extends MessageLite, S extends MessageLite> void registerHandler(
      String apiPackage,
      String serviceName,
      String methodName,
      DatastoreRpcHandler<R, S> handler);
}
