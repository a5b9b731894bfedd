// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.Ops;

import java.util.function.Consumer;

/**
 * The thread behind an asynchronous subscription, queue reader or data stream: it waits on the
 * realm for the next events of one consumer and hands each to the listener, until stopped or the
 * session goes.
 */
final class Delivery implements Runnable
{
    private static final long WAIT_MS = 1000;

    private final nSession mySession;
    private final long myConsumerId;
    private final Consumer<nConsumeEvent> myListener;
    private final nConsumeEvent.Acknowledger myAcknowledger;
    private final Thread myThread;
    private volatile boolean isStopped;

    /** consumerId -1 reads the session's data stream instead of a consumer. */
    Delivery(nSession session, long consumerId, Consumer<nConsumeEvent> listener, nConsumeEvent.Acknowledger acknowledger, String name)
    {
        mySession = session;
        myConsumerId = consumerId;
        myListener = listener;
        myAcknowledger = acknowledger;
        myThread = new Thread(this, name);
        myThread.setDaemon(true);
        mySession.addDelivery(this);
        myThread.start();
    }

    @Override
    public void run()
    {
        while (!isStopped && !mySession.isClosed())
        {
            try
            {
                nConsumeEvent[] events = (nConsumeEvent[]) (myConsumerId < 0
                        ? mySession.callWaiting(Ops.DATASTREAM_POLL, WAIT_MS, WAIT_MS)
                        : mySession.callWaiting(Ops.CONSUMER_NEXT, WAIT_MS, myConsumerId, Integer.MAX_VALUE, WAIT_MS, null));
                for (nConsumeEvent event : events)
                {
                    if (isStopped)
                    {
                        break;
                    }
                    event.setAcknowledger(myAcknowledger);
                    myListener.accept(event);
                }
            }
            catch (nSessionNotConnectedException e)
            {
                return;
            }
            catch (Exception e)
            {
                if (!isStopped && !mySession.isClosed())
                {
                    System.err.println(myThread.getName() + ": " + e);
                    pause();
                }
            }
        }
    }

    private void pause()
    {
        try
        {
            Thread.sleep(WAIT_MS);
        }
        catch (InterruptedException e)
        {
            isStopped = true;
        }
    }

    /** Stops delivering (the consumer itself stays open on the realm). */
    void stop()
    {
        if (isStopped)
        {
            return;
        }
        isStopped = true;
        mySession.removeDelivery(this);
        if (Thread.currentThread() != myThread)
        {
            try
            {
                myThread.join(2 * WAIT_MS + 1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops without telling the realm (the session is closing). */
    void abandon()
    {
        isStopped = true;
    }
}
