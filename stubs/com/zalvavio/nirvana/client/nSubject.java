// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.Serializable;

/**
 * A subject a realm knows a client by: "user@host" ("*" for either part matches any).
 */
public class nSubject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myName;

    public nSubject(String name)
    {
        myName = name;
    }

    /** "user@host". */
    public String getName()
    {
        return myName;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof nSubject && myName.equalsIgnoreCase(((nSubject) other).myName);
    }

    @Override
    public int hashCode()
    {
        return myName.toLowerCase().hashCode();
    }

    @Override
    public String toString()
    {
        return myName;
    }
}
