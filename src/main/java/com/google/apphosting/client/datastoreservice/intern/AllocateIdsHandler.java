/*
 * Fills in ids for incomplete Datastore keys by asking the internal datastore_v3 AllocateIds RPC
 * for id ranges. call first checks that every key has a path ending in an element with no id and
 * no name. groupKeys then normalizes each key, copies it into the response builder, and files the
 * copy under a v3 Reference built from its dataset, namespace and root element. callAllocateIds
 * sends one request per distinct Reference, sized to how many keys share it. call then writes
 * consecutive ids from each returned range into the copies, which are the same builders the
 * response holds.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.collect.ArrayListMultimap;
import com.google.appengine.repackaged.com.google.common.collect.Iterables;
import com.google.appengine.repackaged.com.google.common.collect.Maps;
import com.google.appengine.repackaged.com.google.common.collect.Multimap;
import com.google.appengine.repackaged.com.google.common.collect.Multiset;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.DatastorePb;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.EntityV4;
import com.google.storage.onestore.v3.OnestoreEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

class AllocateIdsHandler extends DatastoreRpcHandler<DatastoreServiceRpcProto.AllocateIdsRequest, DatastoreServiceRpcProto.AllocateIdsResponse> {
    @VisibleForTesting
    static final InternDatastoreRpcService.RpcSpec<DatastorePb.AllocateIdsResponse> INTERN_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v3", "AllocateIds", DatastorePb.AllocateIdsResponse.PARSER);
    /**
     * Applied to each key before grouping, so the response carries the normalized keys.
     */
    private final EntityV4Normalizer entityNormalizer;

    public AllocateIdsHandler(EntityV4Normalizer entityNormalizer, InternDatastoreRpcService internDatastoreRpcService) {
        super(internDatastoreRpcService);
        this.entityNormalizer = entityNormalizer;
    }

    public Parser<DatastoreServiceRpcProto.AllocateIdsRequest> getParser() {
        return DatastoreServiceRpcProto.AllocateIdsRequest.PARSER;
    }

    /**
     * Response keys are added here in request order, and the multimap holds those same builders,
     * so later id writes land in the response. Only keys with more than one path element
     * contribute a root element, so all single-element keys in one dataset and namespace fall into
     * one group.
     */
    private Multimap<OnestoreEntity.Reference, EntityV4.Key.Builder> groupKeys(List<EntityV4.Key> keys, DatastoreServiceRpcProto.AllocateIdsResponse.Builder resp) {
        Multimap<OnestoreEntity.Reference, EntityV4.Key.Builder> groupedKeys = ArrayListMultimap.create();
        for (EntityV4.Key key : keys) {
            key = this.entityNormalizer.normalizeKey(key);
            OnestoreEntity.Reference idKey = new OnestoreEntity.Reference();

            EntityV4.Key.Builder keyBuilder = resp.addKeyBuilder().mergeFrom(key);
            if (keyBuilder.getPartitionIdOrBuilder().hasDatasetId()) {
                idKey.setApp(keyBuilder.getPartitionIdOrBuilder().getDatasetId());
            }

            if (keyBuilder.getPartitionIdOrBuilder().hasNamespace()) {
                idKey.setNameSpace(keyBuilder.getPartitionIdOrBuilder().getNamespace());
            }
            if (key.getPathElementCount() > 1) {
                EntityV4.Key.PathElement entityGroup = key.getPathElement(0);
                OnestoreEntity.Path.Element elem = idKey.getMutablePath().addElement();
                elem.setType(entityGroup.getKind());
                if (entityGroup.hasName()) {
                    elem.setName(entityGroup.getName());
                } else {
                    elem.setId(entityGroup.getId());
                }
            }
            // Appended to every Reference: after the root element when there is one, or as the
            // only element otherwise.
            idKey.getMutablePath().addElement().setType("ignored");

            groupedKeys.put(idKey, keyBuilder);
        }
        return groupedKeys;
    }

    /**
     * Sends every request before any response is read. There is one request per distinct
     * Reference, with size equal to that Reference's count in the multiset; for example, a
     * Reference shared by three keys asks for 3 ids.
     */
    private Map<OnestoreEntity.Reference, InternDatastoreRpcService.ResponseFutureWrapper<DatastorePb.AllocateIdsResponse>> callAllocateIds(Multiset<OnestoreEntity.Reference> idKeys) {
        Map<OnestoreEntity.Reference, InternDatastoreRpcService.ResponseFutureWrapper<DatastorePb.AllocateIdsResponse>> ids = Maps.newHashMapWithExpectedSize(idKeys.elementSet().size());
        for (Multiset.Entry<OnestoreEntity.Reference> entry : idKeys.entrySet()) {
            DatastorePb.AllocateIdsRequest req = new DatastorePb.AllocateIdsRequest();
            req.setModelKey(entry.getElement());
            req.setSize(entry.getCount());
            ids.put(entry.getElement(), this.internDatastoreRpcService.call(INTERN_RPC_SPEC, req));
        }
        return ids;
    }

    public DatastoreServiceRpcProto.AllocateIdsResponse call(DatastoreRpcHandler.CallOptions callOptions, DatastoreServiceRpcProto.AllocateIdsRequest apiReq) throws DatastoreRpcException {
        DatastoreServiceRpcProto.AllocateIdsResponse.Builder resp = DatastoreServiceRpcProto.AllocateIdsResponse.newBuilder();
        for (EntityV4.Key key : apiReq.getKeyList()) {
            if (key.getPathElementCount() == 0) {
                throw new DatastoreRpcException("keys must not be empty");
            }
            EntityV4.Key.PathElement last = Iterables.getLast(key.getPathElementList());
            // An id of 0 with no name is the incomplete form. Any key that has an id or a name
            // rejects the whole request before anything is allocated.
            if (last.getId() != 0L || last.hasName()) {
                throw new DatastoreRpcException("keys must be incomplete");
            }
        }
        Multimap<OnestoreEntity.Reference, EntityV4.Key.Builder> groupedKeys = groupKeys(apiReq.getKeyList(), resp);

        Map<OnestoreEntity.Reference, InternDatastoreRpcService.ResponseFutureWrapper<DatastorePb.AllocateIdsResponse>> futures = callAllocateIds(groupedKeys.keys());
        for (Map.Entry<OnestoreEntity.Reference, Collection<EntityV4.Key.Builder>> entry : groupedKeys.asMap().entrySet()) {
            DatastorePb.AllocateIdsResponse idRange = futures.get(entry.getKey()).getResponse();
            // The returned range is inclusive: start 10 and end 12 gives 12 - 10 + 1 = 3 ids. That
            // is enough for a group of three keys, which then get 10, 11 and 12 in group order.
            if (idRange.getEnd() - idRange.getStart() + 1L < entry.getValue().size()) {
                throw new DatastoreRpcException("could not allocate sufficent ids");
            }
            long nextId = idRange.getStart();
            for (EntityV4.Key.Builder key : entry.getValue()) {
                EntityV4.Key.PathElement.Builder pathElementBuilder = key.getPathElementBuilder(key.getPathElementCount() - 1);
                pathElementBuilder.setId(nextId++);
            }
        }
        return resp.build();
    }

    /**
     * The error response holds only the header from makeErrorHeader and no keys.
     */
    public DatastoreServiceRpcProto.AllocateIdsResponse makeError(Codes.Code errorCode, String message) {
        return DatastoreServiceRpcProto.AllocateIdsResponse.newBuilder().setHeader(makeErrorHeader(errorCode, message)).build();
    }
}
