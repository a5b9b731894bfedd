package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

/**
 * A process queue with a thread of its own that hands the events to the
 * handler. A push that asks for processing wakes the thread; the thread ends
 * when the queue is closed.
 */
public class fProcessThreadedQueue extends fProcessQueue {

    /** Set by a push that asks for processing, cleared when the thread takes it up */
    private boolean isRequested;

    /**
     * @param handler
     *            the handler to give the events to
     * @param queue
     *            the store of the queued events
     * @param lowWaterMark
     *            the queue size at which a suspended queue resumes
     * @param highWaterMark
     *            the queue size at which the queue is suspended (0 or less: never)
     * @param priority
     *            the priority of the queue's thread
     * @param name
     *            the name of the queue's thread
     */
    public fProcessThreadedQueue(fQueueHandler handler, fQueue<fBaseEvent> queue, int lowWaterMark, int highWaterMark, int priority, String name) {
        super(handler, queue, lowWaterMark, highWaterMark);
        ProcessThread thread = new ProcessThread();
        thread.setName(name);
        thread.setPriority(priority);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Wakes the queue's thread.
     */
    protected void process() throws IOException {
        isRequested = true;
        notifyAll();
    }

    /**
     * Waits until a push has asked for processing.
     * 
     * @return false once the queue is closed
     */
    private synchronized boolean awaitRequest() {
        while (!isClosed && !isRequested) {
            try {
                wait();
            } catch (InterruptedException e) {
                // check again
            }
        }
        isRequested = false;
        return !isClosed;
    }

    private final class ProcessThread extends fThread {

        public void run() {
            while (awaitRequest()) {
                fBaseEvent event;
                while ((event = take()) != null) {
                    try {
                        myHandler.processObject(event, size(), true);
                    } catch (IOException e) {
                        // with closeOnError set the handler has dealt with the failure
                    } catch (RuntimeException e) {
                        fConstants.logger.error(e);
                    } finally {
                        done();
                    }
                }
            }
        }
    }
}
