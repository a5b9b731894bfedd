// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.AdminOps;
import com.zalvavio.nirvana.base.wire.StoreStatus;
import com.zalvavio.nirvana.client.nChannelAttributes;

/**
 * A channel or queue in the namespace, with the statistics the realm last reported for it.
 */
public class nLeafNode extends nNode
{
    volatile StoreStatus myStatus;
    /** Events published and consumed per second between the realm's last two reports. */
    private volatile float myPublishRate, myConsumedRate;
    private volatile long myUpdated = System.currentTimeMillis();

    nLeafNode(String name, nNode parent, StoreStatus status)
    {
        super(name, parent);
        myStatus = status;
    }

    /** Takes the realm's latest report; true when anything changed. Changed durables go to changedDurables. */
    boolean update(StoreStatus status, java.util.Set<nNode> changedDurables)
    {
        StoreStatus old = myStatus;
        myStatus = status;
        long now = System.currentTimeMillis();
        float seconds = (now - myUpdated) / 1000f;
        if (seconds > 0)
        {
            myPublishRate = Math.max(0, status.totalPublished - old.totalPublished) / seconds;
            myConsumedRate = Math.max(0, status.totalConsumed - old.totalConsumed) / seconds;
        }
        myUpdated = now;
        return old.totalPublished != status.totalPublished || old.totalConsumed != status.totalConsumed
                || old.lastEID != status.lastEID || old.currentConnections != status.currentConnections
                || old.totalConnections != status.totalConnections || old.usedSpace != status.usedSpace
                || old.events != status.events || old.memoryUsage != status.memoryUsage || old.percentFree != status.percentFree;
    }

    public nChannelAttributes getAttributes()
    {
        return myStatus.store.attributes;
    }

    /** True for a channel, false for a queue. */
    public boolean isChannel()
    {
        return !myStatus.store.queue;
    }

    /** The store's access control list as the realm has it now. */
    public nACL getACLs() throws nBaseAdminException
    {
        return (nACL) AdminCalls.call(session(), AdminOps.ACL_GET, AdminOps.SCOPE_STORE, storeName());
    }

    /** Adds an entry to the store's ACL; refused when its subject has one. */
    public void addACLEntry(nChannelACLEntry entry) throws nBaseAdminException
    {
        AdminCalls.call(session(), AdminOps.ACL_ADD, AdminOps.SCOPE_STORE, storeName(), entry);
    }

    /** Removes the entry for entry's subject; refused when it has none. */
    public void removeACLEntry(nACLEntry entry) throws nBaseAdminException
    {
        AdminCalls.call(session(), AdminOps.ACL_REMOVE, AdminOps.SCOPE_STORE, storeName(), entry);
    }

    /** Replaces the entry for entry's subject with entry; refused when it has none. */
    public void modACLEntry(nChannelACLEntry entry) throws nBaseAdminException
    {
        AdminCalls.call(session(), AdminOps.ACL_MOD, AdminOps.SCOPE_STORE, storeName(), entry);
    }

    private String storeName()
    {
        return myStatus.store.attributes.getName();
    }

    private com.zalvavio.nirvana.client.nSession session()
    {
        nRealmNode realm = getRealmNode();
        return realm == null ? null : realm.getSession();
    }

    /** Events published per second between the realm's last two reports. */
    public float getPublishRate()
    {
        return myPublishRate;
    }

    /** Events delivered to consumers per second between the realm's last two reports. */
    public float getConsumedRate()
    {
        return myConsumedRate;
    }

    /** The listener is told of the store's consumers now, then of those that come and go. */
    public void addListener(nConnectionListener listener) throws nBaseAdminException
    {
        nRealmNode realm = getRealmNode();
        if (realm == null)
        {
            throw new nBaseAdminException("The store " + storeName() + " is not in a connected realm");
        }
        realm.connectionWatch().add(storeName(), listener);
    }

    /** Events published to the store since the realm started. */
    public long getTotalPublished()
    {
        return myStatus.totalPublished;
    }

    /** Events delivered to consumers since the realm started. */
    public long getTotalConsumed()
    {
        return myStatus.totalConsumed;
    }

    /** EID of the last event stored, -1 when none. */
    public long getLastEID()
    {
        return myStatus.lastEID;
    }

    /** Consumers (iterators, subscribers, readers) open on the store now. */
    public long getCurrentNoOfConnections()
    {
        return myStatus.currentConnections;
    }

    /** Consumers opened on the store since the realm started. */
    public long getTotalNoOfConnections()
    {
        return myStatus.totalConnections;
    }

    /** Bytes the store takes on disk (in memory for a memory-only store). */
    public long getUsedSpace()
    {
        return myStatus.usedSpace;
    }

    public long getCurrentNumberOfEvents()
    {
        return myStatus.events;
    }

    /** Bytes of events the store holds in memory. */
    public long getMemoryUsage()
    {
        return myStatus.memoryUsage;
    }

    /** Share of the store's file that is free (reclaimable by maintenance), in percent. */
    public long getPercentageFreeInStore()
    {
        return myStatus.percentFree;
    }

    /** 1 when the store serves reads from memory (caching on, or a memory-only store), else 0. */
    public float getCacheHitRatio()
    {
        return myStatus.cacheHitRatio;
    }
}
