// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.StoreStatus;

/**
 * A queue in the namespace.
 */
public class nQueueNode extends nLeafNode
{
    nQueueNode(String name, nNode parent, StoreStatus status)
    {
        super(name, parent, status);
    }
}
