// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.io.Serializable;

/**
 * One entry of a realm's configuration group: its name and its value as the realm had it when the
 * group was asked for.
 */
public class nConfigEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myName;
    private final String myValue;

    public nConfigEntry(String name, String value)
    {
        myName = name;
        myValue = value;
    }

    public String getName()
    {
        return myName;
    }

    public String getValue()
    {
        return myValue;
    }
}
