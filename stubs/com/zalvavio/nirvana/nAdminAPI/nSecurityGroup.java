// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nSubject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named security group of the realm and its members, as the realm last reported them.
 */
public class nSecurityGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myName;
    private final List<nSubject> myMembers;

    public nSecurityGroup(String name, Collection<nSubject> members)
    {
        myName = name;
        myMembers = new ArrayList<>(members);
    }

    public String getName()
    {
        return myName;
    }

    /** The member subjects ("user@host"). */
    public Collection<nSubject> getMembers()
    {
        return new ArrayList<>(myMembers);
    }

    @Override
    public String toString()
    {
        return myName;
    }
}
