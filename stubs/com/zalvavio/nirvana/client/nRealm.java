// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.Serializable;
import java.util.Vector;

/**
 * A realm by name and the addresses it can be reached at; what a realm remembers of the remote
 * realms it has been told about (nSession.addRealm).
 */
public class nRealm implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myName;
    private final Vector<String> myConnections;

    public nRealm(String name, Vector<String> connections)
    {
        myName = name;
        myConnections = new Vector<>(connections);
    }

    public String getName()
    {
        return myName;
    }

    /** The realm's addresses (rnames). */
    public Vector<String> getConnections()
    {
        return new Vector<>(myConnections);
    }
}
