// Stand-in for the realm's event classes: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

/**
 * The base of the realm's own events: an event id and a key; subclasses add their content and
 * write it with writeExternal.
 */
public abstract class nEvent implements fBaseEvent
{
    private final int myId;
    private long myKey;

    protected nEvent(int id)
    {
        myId = id;
    }

    @Override
    public int getId()
    {
        return myId;
    }

    @Override
    public int getId(ReleaseIdentifiers release)
    {
        return myId;
    }

    @Override
    public long getKey()
    {
        return myKey;
    }

    @Override
    public void setKey(long key)
    {
        myKey = key;
    }

    @Override
    public int getSize()
    {
        return 0;
    }

    @Override
    public fEventDictionary getDictionary()
    {
        return null;
    }

    @Override
    public void setDictionary(fEventDictionary dictionary)
    {
    }

    @Override
    public fEventDictionary getHeaderDictionary()
    {
        return null;
    }

    @Override
    public long getTTL()
    {
        return 0;
    }

    @Override
    public boolean isPersistant()
    {
        return false;
    }

    @Override
    public fBaseEvent getClone()
    {
        return this;
    }

    @Override
    public byte[] getData()
    {
        return null;
    }

    @Override
    public String getIndentifier()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void processLoopback()
    {
    }

    @Override
    public boolean isSynchronous()
    {
        return false;
    }

    @Override
    public void resetCache()
    {
    }

    @Override
    public long getHeapUsageEstimate()
    {
        return 32L + getSize();
    }

    @Override
    public boolean isFilterableEvent()
    {
        return false;
    }

    @Override
    public boolean isDeleted()
    {
        return false;
    }

    @Override
    public boolean isSupported(ReleaseIdentifiers release)
    {
        return true;
    }

    @Override
    public boolean isProducerEvent()
    {
        return false;
    }

    @Override
    public int getPriority()
    {
        return 0;
    }
}
