// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.Ops;

/**
 * Walks a durable's outstanding events in EID order without consuming or acknowledging them.
 */
public class nDurableViewer
{
    private static final int BATCH = 100;

    private final nSession mySession;
    private final String myChannel;
    private final String myDurable;
    private nConsumeEvent[] myBatch = new nConsumeEvent[0];
    private int myNext;
    private long myLastEID = -1;
    private boolean isDone;

    nDurableViewer(nSession session, String channel, String durable)
    {
        mySession = session;
        myChannel = channel;
        myDurable = durable;
    }

    /** The next outstanding event, or null at the end. */
    public nConsumeEvent next() throws nBaseClientException
    {
        if (myNext == myBatch.length && !isDone)
        {
            myBatch = (nConsumeEvent[]) mySession.call(Ops.DURABLE_VIEW, myChannel, myDurable, myLastEID, BATCH);
            myNext = 0;
            isDone = myBatch.length < BATCH;
        }
        if (myNext == myBatch.length)
        {
            return null;
        }
        nConsumeEvent event = myBatch[myNext++];
        myLastEID = event.getEventID();
        return event;
    }
}
