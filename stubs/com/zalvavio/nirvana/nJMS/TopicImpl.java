// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import javax.jms.Topic;

/** A JMS topic: a channel of the realm. */
public class TopicImpl extends DestinationImpl implements Topic
{
    private static final long serialVersionUID = 1L;

    public TopicImpl(String name)
    {
        super(name);
    }

    @Override
    public String getTopicName()
    {
        return name;
    }

    @Override
    boolean isQueue()
    {
        return false;
    }
}
