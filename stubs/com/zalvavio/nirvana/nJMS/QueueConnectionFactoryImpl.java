// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/** A connection factory bound as a JMS QueueConnectionFactory (its connections are the general kind). */
public class QueueConnectionFactoryImpl extends ConnectionFactoryImpl implements QueueConnectionFactory
{
    private static final long serialVersionUID = 1L;

    public QueueConnectionFactoryImpl(String url)
    {
        super(url);
    }

    @Override
    public QueueConnection createQueueConnection()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueueConnection createQueueConnection(String userName, String password)
    {
        throw new UnsupportedOperationException();
    }
}
