// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/** A zone of realms, known by its name; equal by name. */
public class nZone
{
    private final String myName;

    nZone(String name)
    {
        myName = name;
    }

    String getName()
    {
        return myName;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof nZone && myName.equals(((nZone) other).myName);
    }

    @Override
    public int hashCode()
    {
        return myName.hashCode();
    }
}
