// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.DurableStatus;
import com.zalvavio.nirvana.base.wire.StoreRef;
import com.zalvavio.nirvana.base.wire.StoreStatus;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A channel in the namespace, with its durables and outgoing joins.
 */
public class nTopicNode extends nLeafNode
{
    private final nRealmNode myRealm;
    private final Map<String, nDurableNode> myDurables = new ConcurrentHashMap<>();

    nTopicNode(String name, nNode parent, StoreStatus status, nRealmNode realm)
    {
        super(name, parent, status);
        myRealm = realm;
        updateDurables(status, new java.util.HashSet<>());
    }

    @Override
    boolean update(StoreStatus status, java.util.Set<nNode> changedDurables)
    {
        boolean changed = super.update(status, changedDurables);
        updateDurables(status, changedDurables);
        return changed;
    }

    private void updateDurables(StoreStatus status, java.util.Set<nNode> changedDurables)
    {
        List<String> names = new ArrayList<>();
        for (DurableStatus durable : status.durables)
        {
            names.add(durable.name);
            nDurableNode node = myDurables.get(durable.name);
            if (node == null)
            {
                myDurables.put(durable.name, new nDurableNode(this, durable, myRealm.getSession()));
            }
            else if (node.update(durable))
            {
                changedDurables.add(node);
            }
        }
        myDurables.keySet().retainAll(names);
    }

    /** The durable of that name, or null. */
    public nDurableNode getDurable(String name)
    {
        return myDurables.get(name);
    }

    public List<nDurableNode> getDurableList()
    {
        return new ArrayList<>(myDurables.values());
    }

    /** The channel's outgoing joins. */
    public Enumeration<nJoinDetails> getOutboundJoins()
    {
        List<nJoinDetails> joins = new ArrayList<>();
        nSession session = myRealm.getSession();
        for (nJoinInformation join : myStatus.joins)
        {
            if (join.getDestination() == null)
            {
                continue;
            }
            String destination = join.getDestination();
            String realm = session.getServerRealmName();
            int at = destination.lastIndexOf('@');
            if (at >= 0)
            {
                realm = destination.substring(at + 1);
                destination = destination.substring(0, at);
            }
            nLeafNode node = realm.equals(session.getServerRealmName()) ? myRealm.leaf(destination) : null;
            if (node == null)
            {
                try
                {
                    StoreStatus remote = new StoreStatus(new StoreRef(new nChannelAttributes(destination), false));
                    remote.durables = new DurableStatus[0];
                    remote.joins = new nJoinInformation[0];
                    node = new nLeafNode(destination, null, remote);
                }
                catch (nIllegalArgumentException e)
                {
                    continue;
                }
            }
            joins.add(new nJoinDetails(node, realm));
        }
        return Collections.enumeration(joins);
    }
}
