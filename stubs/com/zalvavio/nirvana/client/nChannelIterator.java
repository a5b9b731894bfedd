// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.Ops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a channel (or a durable's outstanding events) one call at a time, each call waiting up to
 * a timeout for the next event.
 */
public class nChannelIterator
{
    private final nChannel myChannel;
    private final long myConsumerId;
    private final nConsumeEvent.Acknowledger myAcknowledger;
    private boolean isClosed;

    nChannelIterator(nChannel channel, long consumerId, nConsumeEvent.Acknowledger acknowledger)
    {
        myChannel = channel;
        myConsumerId = consumerId;
        myAcknowledger = acknowledger;
    }

    /** The next event, or null when none arrived within timeoutMs. */
    public nConsumeEvent getNext(long timeoutMs) throws nBaseClientException
    {
        List<nConsumeEvent> events = getNextEvents(1, timeoutMs);
        return events.isEmpty() ? null : events.get(0);
    }

    /** Up to max events; empty when none arrived within timeoutMs. */
    public List<nConsumeEvent> getNextEvents(int max, long timeoutMs) throws nBaseClientException
    {
        if (isClosed)
        {
            throw new nIllegalStateException("The iterator is closed");
        }
        nConsumeEvent[] events = (nConsumeEvent[]) myChannel.session().callWaiting(Ops.CONSUMER_NEXT, timeoutMs,
                myConsumerId, Math.max(1, max), timeoutMs, null);
        for (nConsumeEvent event : events)
        {
            event.setAcknowledger(myAcknowledger);
        }
        return new ArrayList<>(Arrays.asList(events));
    }

    /** Ends the iteration; for a durable, unacknowledged events go back to be delivered again. */
    public void close() throws nBaseClientException
    {
        if (!isClosed)
        {
            isClosed = true;
            if (!myChannel.session().isClosed())
            {
                myChannel.session().call(Ops.CONSUMER_CLOSE, myConsumerId);
            }
        }
    }
}
