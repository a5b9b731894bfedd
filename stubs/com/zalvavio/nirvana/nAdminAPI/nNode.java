// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.util.Observable;

/**
 * A node of a realm's namespace: the realm, a container (a level of a store path), a channel or
 * queue, or a durable. Observers are told when the node's statistics change.
 */
@SuppressWarnings("deprecation")
public abstract class nNode extends Observable
{
    private final String myName;
    private final nNode myParent;

    nNode(String name, nNode parent)
    {
        myName = name;
        myParent = parent;
    }

    public String getName()
    {
        return myName;
    }

    /** The node this one sits in; null for the realm. */
    public nNode getParent()
    {
        return myParent;
    }

    /**
     * The node's path in the realm: a store's full name ("a/b/c"), a durable's channel name plus
     * its own name; the realm itself is "/".
     */
    public String getAbsolutePath()
    {
        if (myParent == null)
        {
            return "/";
        }
        String parent = myParent.getAbsolutePath();
        return parent.equals("/") ? myName : parent + "/" + myName;
    }

    /** The realm node this node belongs to; null for a node of a remote realm. */
    nRealmNode getRealmNode()
    {
        nNode node = this;
        while (node.myParent != null)
        {
            node = node.myParent;
        }
        return node instanceof nRealmNode ? (nRealmNode) node : null;
    }

    /** Tells the observers that the node has changed. */
    void changed()
    {
        setChanged();
        notifyObservers();
    }

    @Override
    public String toString()
    {
        return getAbsolutePath();
    }
}
