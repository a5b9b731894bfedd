// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of a realm's configuration (e.g. "Server Protection", "Environment Config") with its
 * entries, as the realm had them when nRealmNode.getConfigGroup was called.
 */
public class nConfigGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myName;
    private final List<nConfigEntry> myEntries;

    public nConfigGroup(String name, List<nConfigEntry> entries)
    {
        myName = name;
        myEntries = new ArrayList<>(entries);
    }

    public String getName()
    {
        return myName;
    }

    /** The group's entries in the realm's order. */
    public List<nConfigEntry> getEntries()
    {
        return myEntries;
    }

    /** The entry of that name, or null when the group has none. */
    public nConfigEntry find(String name) throws nAdminIllegalArgumentException
    {
        if (name == null)
        {
            throw new nAdminIllegalArgumentException("No config entry name given");
        }
        for (nConfigEntry entry : myEntries)
        {
            if (entry.getName().equals(name))
            {
                return entry;
            }
        }
        return null;
    }
}
