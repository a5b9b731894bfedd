// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server.store.consumer;

/**
 * The record of a channel's durable as the server keeps it in the channel's .nsb file: its name,
 * type (Named, Shared or Serial), the highest EID acknowledged (-1: none), its unique id, selector
 * and whether it outlives a restart of the realm.
 */
public class Consumer
{
    private final String myName;
    private final String myType;
    private final long myLastAck;
    private final long myUniqueId;
    private final String mySelector;
    private final boolean isPersistent;

    public Consumer(String name, String type, long lastAck, long uniqueId, String selector, boolean persistent)
    {
        myName = name;
        myType = type;
        myLastAck = lastAck;
        myUniqueId = uniqueId;
        mySelector = selector == null ? "" : selector;
        isPersistent = persistent;
    }

    public String getName()
    {
        return myName;
    }

    public String getTypeString()
    {
        return myType;
    }

    public long getLastAck()
    {
        return myLastAck;
    }

    public long getUniqueId()
    {
        return myUniqueId;
    }

    /** Shared and Serial durables spread their events over several consumers. */
    public boolean isShared()
    {
        return "Shared".equals(myType) || isSerial();
    }

    public String getSelector()
    {
        return mySelector;
    }

    public boolean isPersistent()
    {
        return isPersistent;
    }

    public boolean isSerial()
    {
        return "Serial".equals(myType);
    }
}
