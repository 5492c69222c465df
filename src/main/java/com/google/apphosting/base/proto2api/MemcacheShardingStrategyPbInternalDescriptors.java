package com.google.apphosting.base.proto2api;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;

public class MemcacheShardingStrategyPbInternalDescriptors {
    public static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {"\n0apphosting/base/memcache_sharding_strategy.proto\u0012\napphosting\"O\n\u0018MemcacheShardingStrategy\"3\n\u0004Enum\u0012\u0014\n\u0010NAMESPACE_OR_KEY\u0010\u0000\u0012\u0015\n\u0011NAMESPACE_AND_KEY\u0010\u0001B@\n\u001acom.google.apphosting.base\u0010\u0002 \u0001(\u00018\u0000B\u001aMemcacheShardingStrategyPb"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                MemcacheShardingStrategyPbInternalDescriptors.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, MemcacheShardingStrategyPbInternalDescriptors.class, new String[0], new String[0], assigner);
    }
}
