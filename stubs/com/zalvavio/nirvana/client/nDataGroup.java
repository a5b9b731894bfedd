// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.Ops;

/**
 * A data group on the realm: a named destination for events written straight to data streams.
 */
public class nDataGroup
{
    private final nSession mySession;
    private final String myName;

    nDataGroup(nSession session, String name)
    {
        mySession = session;
        myName = name;
    }

    public String getName()
    {
        return myName;
    }

    /** Nests the group in this one. */
    public void add(nDataGroup group) throws nBaseClientException
    {
        mySession.call(Ops.DATAGROUP_ADD, myName, group.getName());
    }

    @Override
    public String toString()
    {
        return myName;
    }
}
