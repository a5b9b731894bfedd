package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.drivers.nio.fBufferDriver;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

/**
 * The pooled process queue of a connection whose driver writes through a
 * non-blocking channel. When the connection changes driver, the events still
 * waiting here are handed to the queue that takes over.
 */
public class fProcessNIOQueue extends fProcessPooledQueue {

    /**
     * @param handler
     *            the handler to give the events to
     * @param queue
     *            the queue that holds the waiting events
     * @param lowWaterMark
     *            the queue size at which a suspended queue resumes
     * @param highWaterMark
     *            the queue size at which the queue is suspended
     * @param driver
     *            the non-blocking driver the handler writes to
     */
    public fProcessNIOQueue(fQueueHandler handler, fQueue<fBaseEvent> queue, int lowWaterMark, int highWaterMark, fBufferDriver driver) {
        super(handler, queue, lowWaterMark, highWaterMark);
    }

    /**
     * @return true while the drain task is queued or running
     */
    public synchronized boolean isWriting() {
        return isScheduled;
    }

    /**
     * Closes this queue and moves the events still waiting, in order, to the
     * given queue, which then processes them.
     */
    public void closeAndCopy(fProcessQueue queue) throws IOException {
        java.util.List<fBaseEvent> waiting = new java.util.ArrayList<>();
        synchronized (this) {
            fBaseEvent event;
            while ((event = myQueue.get()) != null) {
                waiting.add(event);
            }
            close();
        }
        synchronized (queue) {
            for (fBaseEvent event : waiting) {
                queue.push(event, false);
            }
            if (!waiting.isEmpty()) {
                queue.process();
            }
        }
    }
}
