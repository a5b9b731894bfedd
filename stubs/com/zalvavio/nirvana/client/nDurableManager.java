// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.DurableStatus;
import com.zalvavio.nirvana.base.wire.Ops;

/**
 * The durables of one channel: look up, list, add and delete.
 */
public class nDurableManager
{
    private final nChannel myChannel;

    nDurableManager(nChannel channel)
    {
        myChannel = channel;
    }

    /** The durable of that name; nNameDoesNotExistException when there is none. */
    public nDurable get(String name) throws nBaseClientException
    {
        return new nDurable(myChannel.session(), (DurableStatus) myChannel.session().call(Ops.DURABLE_GET, myChannel.getName(), name));
    }

    public nDurable[] getAll() throws nBaseClientException
    {
        DurableStatus[] all = (DurableStatus[]) myChannel.session().call(Ops.DURABLE_LIST, myChannel.getName());
        nDurable[] durables = new nDurable[all.length];
        for (int i = 0; i < all.length; i++)
        {
            durables[i] = new nDurable(myChannel.session(), all[i]);
        }
        return durables;
    }

    /** Creates the durable; nNameAlreadyBoundException when the name is taken. */
    public nDurable add(nDurableAttributes attributes) throws nBaseClientException
    {
        return new nDurable(myChannel.session(), (DurableStatus) myChannel.session().call(Ops.DURABLE_ADD, myChannel.getName(),
                attributes.getName(), attributes.getType().name(), attributes.getStartEID()));
    }

    public void delete(nDurable durable) throws nBaseClientException
    {
        myChannel.session().call(Ops.DURABLE_DELETE, myChannel.getName(), durable.getName());
    }
}
