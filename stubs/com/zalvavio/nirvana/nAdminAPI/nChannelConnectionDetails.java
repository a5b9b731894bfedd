// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ConnectionInfo;

/**
 * A connection's consumer on a channel or queue: the store, the durable it reads (if any) and
 * its selector.
 */
public class nChannelConnectionDetails extends nConnectionDetails
{
    private final ConnectionInfo.Consumer myConsumer;

    nChannelConnectionDetails(ConnectionInfo connection, ConnectionInfo.Consumer consumer)
    {
        super(connection);
        myConsumer = consumer;
    }

    /** The channel or queue name. */
    public String getChannel()
    {
        return myConsumer.store;
    }

    /** The durable the consumer reads, or null for a plain subscriber or reader. */
    public String getNamedSubscriber()
    {
        return myConsumer.durable;
    }

    /** The consumer's selector ("" or null: every event). */
    public String getSelector()
    {
        return myConsumer.selector;
    }
}
