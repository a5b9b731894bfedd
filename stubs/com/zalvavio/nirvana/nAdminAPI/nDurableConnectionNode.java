// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ConnectionInfo;

/**
 * A connection's consumer of a durable.
 */
public class nDurableConnectionNode extends nConnectionNode
{
    nDurableConnectionNode(String connectionId, ConnectionInfo.Consumer consumer)
    {
        super(connectionId, consumer);
    }
}
