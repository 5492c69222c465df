/*
 * Wires the API datastore methods to handlers that forward them to the intern datastore service.
 * One InternDatastoreRpcService, one EntityV4Normalizer and one EntityWrapperTranslator are
 * created per instance and shared by all seven handlers. registerService hands each handler to the
 * registry under several service-name and version pairs.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.api.utils.SystemProperty;
import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;

/**
 * Forwards calls to the Datastore V4 high level service (intern). The differences between the
 * API proto messages and the intern proto messages are handled by the DatastoreRpcHandler classes.
 */
public class DatastoreRpcService {
  /**
   * These are shared by every handler that registerService creates, so all handlers use the same
   * intern service and the same default dataset id.
   */
  final InternDatastoreRpcService internDatastoreRpcService;
  final EntityV4Normalizer entityNormalizer;
  final EntityWrapperTranslator entityWrapperTranslator;

  /**
   * Creates a fresh InternDatastoreRpcService; the other constructor lets a prepared one be
   * supplied instead.
   */
  public DatastoreRpcService(String defaultDatasetId) {
    this(new InternDatastoreRpcService(), defaultDatasetId);
  }

  @VisibleForTesting
  DatastoreRpcService(
      InternDatastoreRpcService internDatastoreRpcService, String defaultDatasetId) {
    this.internDatastoreRpcService = internDatastoreRpcService;
    this.entityNormalizer = new EntityV4Normalizer(defaultDatasetId);
    this.entityWrapperTranslator = new EntityWrapperTranslator();
  }

  /** Registers several RPC call handlers with the provided service registry. */
  public void registerService(ServiceRegistry registry) {
    registerHandler(
        registry, "allocateIds", new AllocateIdsHandler(entityNormalizer, internDatastoreRpcService));
    registerHandler(
        registry, "beginTransaction", new BeginTransactionHandler(internDatastoreRpcService));
    registerHandler(registry, "commit", new CommitHandler(entityNormalizer, internDatastoreRpcService));
    registerHandler(
        registry,
        "lookup",
        new LookupHandler(entityNormalizer, entityWrapperTranslator, internDatastoreRpcService));
    registerHandler(registry, "rollback", new RollbackHandler(internDatastoreRpcService));
    registerHandler(
        registry,
        "runQuery",
        new RunQueryHandler(entityNormalizer, entityWrapperTranslator, internDatastoreRpcService));
    registerHandler(
        registry, "blindWrite", new BlindWriteHandler(entityNormalizer, internDatastoreRpcService));
  }

  /**
   * The same handler instance is registered for every pair. For example, outside Development,
   * "commit" goes to remotedatastore/v1, remotedatastore/v1beta1, datastore/v1 and
   * datastore/v1beta1, which is four registrations; in Development it gets only the two datastore
   * ones.
   */
  private <R extends MessageLite, S extends MessageLite> void registerHandler(
      ServiceRegistry registry, String methodName, DatastoreRpcHandler<R, S> handler) {
    // Registers the handler for every combination of service name and version.

    String[] serviceNames;
    // The environment is read again on each call, so each of the seven registrations checks it
    // separately.
    if (SystemProperty.environment.value() != SystemProperty.Environment.Value.Development) {
      // Implies cloud deployment.
      serviceNames = new String[] {"remotedatastore", "datastore"};
    } else {
      serviceNames = new String[] {"datastore"};
    }
    for (String serviceName : serviceNames) {
      for (String versionName : new String[] {"v1", "v1beta1"}) {
        registry.registerHandler(serviceName, versionName, methodName, handler);
      }
    }
  }
}
