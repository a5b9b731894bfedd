// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * What a durable (a named, server-side subscription position on a channel) is created with.
 */
public class nDurableAttributes
{
    /**
     * Named: one consumer at a time, acknowledging up to an EID acknowledges everything before it.
     * Shared: several consumers share the events, each acknowledged on its own. Serial: shared,
     * but an event is handed out only when the ones before it are acknowledged.
     */
    public enum nDurableType
    {
        Named, Shared, Serial
    }

    private final nDurableType myType;
    private final String myName;
    private long myStartEID;

    private nDurableAttributes(nDurableType type, String name)
    {
        myType = type;
        myName = name;
    }

    public static nDurableAttributes create(nDurableType type, String name) throws nIllegalArgumentException
    {
        if (type == null)
        {
            throw new nIllegalArgumentException("A durable needs a type (Named, Shared or Serial)");
        }
        if (name == null || name.trim().isEmpty())
        {
            throw new nIllegalArgumentException("A durable needs a name");
        }
        return new nDurableAttributes(type, name);
    }

    /** The first EID the durable counts; -1 starts after the channel's last event. Default 0. */
    public void setStartEID(long eid)
    {
        myStartEID = eid;
    }

    public nDurableType getType()
    {
        return myType;
    }

    public String getName()
    {
        return myName;
    }

    public long getStartEID()
    {
        return myStartEID;
    }
}
