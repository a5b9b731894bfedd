// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.DurableStatus;

/**
 * A durable of a channel, as it stood when it was looked up.
 */
public class nDurable
{
    private final nSession mySession;
    private final DurableStatus myStatus;

    /** The durable the realm described in status, reached through session (also used by the admin API). */
    public nDurable(nSession session, DurableStatus status)
    {
        mySession = session;
        myStatus = status;
    }

    public String getName()
    {
        return myStatus.name;
    }

    public boolean isShared()
    {
        return "Shared".equals(myStatus.type);
    }

    public boolean isSerial()
    {
        return "Serial".equals(myStatus.type);
    }

    /** The highest EID the durable has had acknowledged; -1 when none. */
    public long getEID()
    {
        return myStatus.lastEID;
    }

    /** Events of the channel not yet acknowledged by the durable. */
    public long getOutstandingEvents()
    {
        return myStatus.outstanding;
    }

    /** The selector of the durable's subscription, or null. */
    public String getSelector()
    {
        return myStatus.selector;
    }

    /** Browses the durable's outstanding events without consuming them. */
    public nDurableViewer createViewer()
    {
        return new nDurableViewer(mySession, myStatus.channel, getName());
    }
}
