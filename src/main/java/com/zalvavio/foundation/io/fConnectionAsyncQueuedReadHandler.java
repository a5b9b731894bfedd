/*
 * Like fConnectionAsyncReadHandler, but the read pool only reads: events go on a queue that a
 * separate task on the common pool delivers to the connection's handler, in order and one at a
 * time, so a slow handler does not hold up reading.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Asynchronous read handler that delivers events through a queue.
 */
public class fConnectionAsyncQueuedReadHandler extends fConnectionAsyncReadHandler
{
    private final ConcurrentLinkedQueue<fBaseEvent> myEvents = new ConcurrentLinkedQueue<fBaseEvent>();
    private final Deliverer myDeliverer = new Deliverer();
    /**
     * True while the deliverer is queued or running; guarded by myDeliverer.
     */
    private boolean isDelivering = false;

    public fConnectionAsyncQueuedReadHandler(final fConnection connection)
    {
        super(connection);
    }

    protected void deliver(final fBaseEvent event)
    {
        myEvents.add(event);
        synchronized (myDeliverer)
        {
            if (isDelivering)
            {
                return;
            }
            isDelivering = true;
        }
        fThreadPool.getCommonThreadPool().addTask(myDeliverer);
    }

    /**
     * Drains the queue; stays queued (reQueue) while events keep arriving.
     */
    private final class Deliverer implements fTask
    {
        public void execute()
        {
            fBaseEvent event;
            while ((event = myEvents.poll()) != null)
            {
                try
                {
                    myConnection.myHandler.readEventHandler(event);
                }
                catch (Throwable t)
                {
                    failed(t);
                    myEvents.clear();
                }
            }
        }

        public boolean reQueue()
        {
            synchronized (this)
            {
                // An event added after the drain but before this check is picked up here, since
                // deliver saw isDelivering still true and did not queue the task itself.
                isDelivering = !myEvents.isEmpty();
                return isDelivering;
            }
        }
    }
}
