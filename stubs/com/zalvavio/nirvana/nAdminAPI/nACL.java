// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * An access control list as the realm last reported it (a copy: changes go through the node's
 * addACLEntry, modACLEntry and removeACLEntry).
 */
public class nACL implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<nACLEntry> myEntries;

    public nACL(List<nACLEntry> entries)
    {
        myEntries = new ArrayList<>(entries);
    }

    public Enumeration<nACLEntry> getEntries()
    {
        return Collections.enumeration(myEntries);
    }

    /** The entry for the same group, or the same user and host, as entry; null when there is none. */
    public nACLEntry find(nACLEntry entry)
    {
        for (nACLEntry mine : myEntries)
        {
            if (mine.isFor(entry))
            {
                return mine;
            }
        }
        return null;
    }

    public int size()
    {
        return myEntries.size();
    }

    public nACLEntry get(int index)
    {
        return myEntries.get(index);
    }
}
