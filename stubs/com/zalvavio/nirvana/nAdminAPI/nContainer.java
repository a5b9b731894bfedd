// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.AdminOps;
import com.zalvavio.nirvana.client.nSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A level of the namespace: the stores "a/b" and "a/c" sit in the container "a".
 */
public class nContainer extends nNode
{
    final Map<String, nNode> myChildren = Collections.synchronizedMap(new LinkedHashMap<>());

    nContainer(String name, nNode parent)
    {
        super(name, parent);
    }

    /** The containers and stores directly in this container (a copy). */
    public Enumeration<nNode> getNodes()
    {
        synchronized (myChildren)
        {
            return Collections.enumeration(new ArrayList<>(myChildren.values()));
        }
    }

    /** Adds an entry to the container's ACL (refused when its subject has one) and to every store under it that has none for that subject. */
    public void addACLEntry(nChannelACLEntry entry) throws nBaseAdminException
    {
        AdminCalls.call(session(), AdminOps.ACL_ADD, AdminOps.SCOPE_CONTAINER, getAbsolutePath(), entry);
        for (nLeafNode leaf : leaves())
        {
            if (leaf.getACLs().find(entry) == null)
            {
                leaf.addACLEntry(entry);
            }
        }
    }

    /** Removes the entry for entry's subject from the container's ACL (refused when it has none) and from every store under it that has one. */
    public void removeACLEntry(nACLEntry entry) throws nBaseAdminException
    {
        AdminCalls.call(session(), AdminOps.ACL_REMOVE, AdminOps.SCOPE_CONTAINER, getAbsolutePath(), entry);
        for (nLeafNode leaf : leaves())
        {
            if (leaf.getACLs().find(entry) != null)
            {
                leaf.removeACLEntry(entry);
            }
        }
    }

    private List<nLeafNode> leaves()
    {
        List<nLeafNode> leaves = new ArrayList<>();
        RealmXmlExchange.collectLeaves(this, leaves);
        return leaves;
    }

    nSession session()
    {
        nRealmNode realm = getRealmNode();
        return realm == null ? null : realm.getSession();
    }
}
