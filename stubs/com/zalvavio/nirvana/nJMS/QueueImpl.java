// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import javax.jms.Queue;

/** A JMS queue: a queue of the realm. */
public class QueueImpl extends DestinationImpl implements Queue
{
    private static final long serialVersionUID = 1L;

    public QueueImpl(String name)
    {
        super(name);
    }

    @Override
    public String getQueueName()
    {
        return name;
    }

    @Override
    boolean isQueue()
    {
        return true;
    }
}
