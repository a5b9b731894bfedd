// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/** A connection factory bound as a JMS TopicConnectionFactory (its connections are the general kind). */
public class TopicConnectionFactoryImpl extends ConnectionFactoryImpl implements TopicConnectionFactory
{
    private static final long serialVersionUID = 1L;

    public TopicConnectionFactoryImpl(String url)
    {
        super(url);
    }

    @Override
    public TopicConnection createTopicConnection()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public TopicConnection createTopicConnection(String userName, String password)
    {
        throw new UnsupportedOperationException();
    }
}
