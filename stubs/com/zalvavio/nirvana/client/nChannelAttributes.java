// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nConstants;

import java.io.Serializable;

/**
 * The settings of a channel or queue: name, store type (nConstants.CHAN_*), time to live,
 * capacity, engines, publish keys, dead event store and storage properties. Attributes the realm
 * returns also say whether the store is a channel (mode 100) or a queue (mode 101).
 */
public class nChannelAttributes implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int CHANNEL_MODE = 100;
    public static final int QUEUE_MODE = 101;

    private String myName;
    private int myMode = CHANNEL_MODE;
    private int myType = nConstants.CHAN_SIMPLE;
    private long myTTL;
    private int myMaxEvents;
    private boolean isJMSEngine;
    private boolean isMergeEngine;
    private boolean isAutoDelete;
    private boolean isDurable = true;
    private nChannelPublishKeys[] myPublishKeys = new nChannelPublishKeys[0];
    private String myDeadEventStore;
    private boolean isDeadEventStoreQueue;
    private byte[][] myProtobufDescriptors = new byte[0][];
    private final nStoreProperties myProperties = new nStoreProperties();
    private long myUniqueId;

    public nChannelAttributes()
    {
    }

    public nChannelAttributes(String name) throws nIllegalArgumentException
    {
        setName(name);
    }

    /** Names are kept without a leading '/'; "a/b" and "/a/b" name the same store. */
    public void setName(String name) throws nIllegalArgumentException
    {
        if (name == null || name.trim().isEmpty() || name.replaceAll("^/+", "").isEmpty())
        {
            throw new nIllegalArgumentException("A channel name must not be empty");
        }
        myName = name.trim().replaceAll("^/+", "");
    }

    public String getName()
    {
        return myName;
    }

    /** 100 for a channel, 101 for a queue. */
    public int getChannelMode()
    {
        return myMode;
    }

    void setChannelMode(boolean queue)
    {
        myMode = queue ? QUEUE_MODE : CHANNEL_MODE;
    }

    /** The store type, an index into nConstants.CHAN_TYPES. */
    public int getType()
    {
        return myType;
    }

    public void setType(int type) throws nIllegalArgumentException
    {
        if (type < 1 || type >= nConstants.CHAN_TYPES.length)
        {
            throw new nIllegalArgumentException("Unknown store type " + type);
        }
        myType = type;
    }

    /** Time to live of the events in ms; 0 keeps them until purged. */
    public long getTTL()
    {
        return myTTL;
    }

    public void setTTL(long ttl) throws nIllegalArgumentException
    {
        if (ttl < 0)
        {
            throw new nIllegalArgumentException("The time to live must not be negative");
        }
        myTTL = ttl;
    }

    /** Capacity in events; 0 is unlimited. */
    public int getMaxEvents()
    {
        return myMaxEvents;
    }

    public void setMaxEvents(int maxEvents) throws nIllegalArgumentException
    {
        if (maxEvents < 0)
        {
            throw new nIllegalArgumentException("The capacity must not be negative");
        }
        myMaxEvents = maxEvents;
    }

    public boolean isJMSEngine()
    {
        return isJMSEngine;
    }

    public void useJMSEngine(boolean value) throws nIllegalArgumentException
    {
        if (value && isMergeEngine)
        {
            throw new nIllegalArgumentException("A store uses the JMS engine or the merge engine, not both");
        }
        isJMSEngine = value;
    }

    public boolean isMergeEngine()
    {
        return isMergeEngine;
    }

    public void useMergeEngine(boolean value) throws nIllegalArgumentException
    {
        if (value && isJMSEngine)
        {
            throw new nIllegalArgumentException("A store uses the JMS engine or the merge engine, not both");
        }
        isMergeEngine = value;
    }

    /** Whether the store goes when the session that created it goes. */
    public boolean isAutoDelete()
    {
        return isAutoDelete;
    }

    public void setAutoDelete(boolean value) throws nIllegalArgumentException
    {
        isAutoDelete = value;
    }

    /** Whether the store is restored when the realm restarts. */
    public boolean isDurable()
    {
        return isDurable;
    }

    public void setDurable(boolean value) throws nIllegalArgumentException
    {
        isDurable = value;
    }

    /** Keys whose last events (per key value) the store keeps; older ones are dropped. */
    public nChannelPublishKeys[] getPublishKeys()
    {
        return myPublishKeys.clone();
    }

    public void setPublishKeys(nChannelPublishKeys[] keys) throws nIllegalArgumentException
    {
        myPublishKeys = keys == null ? new nChannelPublishKeys[0] : keys.clone();
    }

    public nStoreProperties getProperties()
    {
        return myProperties;
    }

    /** Events the store drops (time to live, capacity) go to this channel. */
    public void setDeadEventHandler(nChannel channel) throws nIllegalArgumentException
    {
        myDeadEventStore = channel.getName();
        isDeadEventStoreQueue = false;
    }

    /** Events the store drops (time to live, capacity) go to this queue. */
    public void setDeadEventHandler(nQueue queue) throws nIllegalArgumentException
    {
        myDeadEventStore = queue.getName();
        isDeadEventStoreQueue = true;
    }

    /** The dead event store's name, or null. */
    public String getDeadEventStore()
    {
        return myDeadEventStore;
    }

    public boolean isDeadEventStoreQueue()
    {
        return isDeadEventStoreQueue;
    }

    /** The id the realm gave the store when it was created (0 for attributes not from a realm). */
    public long getUniqueId()
    {
        return myUniqueId;
    }

    /** Set by the realm (the stand-in server) on the attributes of the stores it holds. */
    public void setUniqueId(long id)
    {
        myUniqueId = id;
    }

    /** The protobuf descriptors (FileDescriptorSet bytes) registered for the store. */
    public byte[][] getProtobufDescriptors()
    {
        return myProtobufDescriptors.clone();
    }

    /** The same as getProtobufDescriptors. */
    public byte[][] getProtobufDescriptorSets()
    {
        return getProtobufDescriptors();
    }

    @Override
    public String toString()
    {
        return (myMode == QUEUE_MODE ? "queue " : "channel ") + myName + " (" + nConstants.CHAN_TYPES[myType] + ")";
    }
}
