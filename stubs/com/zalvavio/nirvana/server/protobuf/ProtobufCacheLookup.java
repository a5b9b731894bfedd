// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server.protobuf;

import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.nirvana.client.nChannelAttributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The protobuf descriptors known per channel: a cache of message types made from a channel's
 * FileDescriptorSets, found again by the channel's id (nProtobufDataConverter uses it to decode
 * the channel's events).
 */
public final class ProtobufCacheLookup
{
    private static final ProtobufCacheLookup sInstance = new ProtobufCacheLookup();

    private final Map<Long, fProtobufCache> myCaches = new ConcurrentHashMap<>();

    private ProtobufCacheLookup()
    {
    }

    public static ProtobufCacheLookup getInstance()
    {
        return sInstance;
    }

    /**
     * Makes the channel's cache from the descriptor sets (or, when none are given, from the
     * channel attributes' own) and keeps it for the channel id, replacing one kept before.
     *
     * @param owner who asked for it
     * @throws IllegalArgumentException if a descriptor set cannot be parsed
     */
    public fProtobufCache createChannelLevelProtobufCacheWithDescriptor(long channelId, nChannelAttributes attributes,
            byte[][] descriptorSets, String owner)
    {
        byte[][] sets = descriptorSets == null && attributes != null ? attributes.getProtobufDescriptorSets() : descriptorSets;
        fProtobufCache cache = new fProtobufCache(sets);
        myCaches.put(channelId, cache);
        return cache;
    }

    /** The cache kept for the channel id, or null. */
    public fProtobufCache getCache(long channelId)
    {
        return myCaches.get(channelId);
    }
}
