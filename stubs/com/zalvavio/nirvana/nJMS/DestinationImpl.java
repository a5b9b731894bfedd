// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import java.io.Serializable;

import javax.jms.Destination;

/**
 * A JMS destination: a store of the realm. The destination name's dots are the store name's
 * slashes (the admin tools create "a.b" as the store a/b).
 */
abstract class DestinationImpl implements Destination, Serializable
{
    private static final long serialVersionUID = 1L;

    final String name;

    DestinationImpl(String name)
    {
        this.name = name;
    }

    /** The name of the realm store behind the destination. */
    String storeName()
    {
        return name.replace('.', '/');
    }

    abstract boolean isQueue();

    @Override
    public String toString()
    {
        return name;
    }
}
