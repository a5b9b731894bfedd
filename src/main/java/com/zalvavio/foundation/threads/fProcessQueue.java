package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

/**
 * Queues events for an {@link fQueueHandler}, with flow control: once the
 * number of queued events reaches the high water mark the queue is suspended,
 * and it resumes when the queue has drained down to the low water mark. Writers
 * check {@link #isSuspended()} and may wait on the queue object, which is
 * notified when it resumes or closes.
 * <p>
 * This class processes the events on the writer's thread: a push that asks
 * for processing hands every queued event to the handler before it returns,
 * and a handler failure is thrown to the writer. Subclasses process on other
 * threads.
 * </p>
 */
public class fProcessQueue {

    protected final fQueueHandler myHandler;
    protected final fQueue<fBaseEvent> myQueue;
    private int myLowWaterMark;
    private int myHighWaterMark;
    private boolean isSuspended;
    protected boolean isClosed;
    /** Events taken off the queue whose processing has not finished */
    protected int myInProgress;

    /**
     * @param handler
     *            the handler to give the events to
     * @param lowWaterMark
     *            the queue size at which a suspended queue resumes
     * @param highWaterMark
     *            the queue size at which the queue is suspended (0 or less: never)
     */
    public fProcessQueue(fQueueHandler handler, int lowWaterMark, int highWaterMark) {
        this(handler, new fCircularBuffer<fBaseEvent>(highWaterMark, false, true), lowWaterMark, highWaterMark);
    }

    protected fProcessQueue(fQueueHandler handler, fQueue<fBaseEvent> queue, int lowWaterMark, int highWaterMark) {
        myHandler = handler;
        myQueue = queue;
        myLowWaterMark = lowWaterMark;
        myHighWaterMark = highWaterMark;
    }

    /**
     * Queues an event and has the queued events processed.
     * 
     * @param event
     *            the event
     * @throws IOException
     *             if processing on the writer's thread fails
     */
    public void push(fBaseEvent event) throws IOException {
        push(event, true);
    }

    /**
     * Queues an event.
     * 
     * @param event
     *            the event
     * @param process
     *            true to have the queued events processed now; false leaves
     *            the event queued until the next push that asks for processing
     * @throws IOException
     *             if processing on the writer's thread fails
     */
    public synchronized void push(fBaseEvent event, boolean process) throws IOException {
        if (isClosed) {
            return;
        }
        myQueue.put(event);
        if (myHighWaterMark > 0 && myQueue.size() >= myHighWaterMark) {
            isSuspended = true;
        }
        if (process) {
            process();
        }
    }

    /**
     * Has the queued events processed; called with the queue locked. This
     * class hands them all to the handler here.
     */
    protected void process() throws IOException {
        fBaseEvent event;
        while ((event = take()) != null) {
            try {
                myHandler.processObject(event, myQueue.size() + 1L, false);
            } finally {
                done();
            }
        }
    }

    /**
     * Takes the next event off the queue, counting it as in progress and
     * resuming the queue once it has drained to the low water mark.
     * 
     * @return the event, or null if the queue is empty or closed
     */
    protected synchronized fBaseEvent take() {
        if (isClosed) {
            return null;
        }
        fBaseEvent event = myQueue.get();
        if (event != null) {
            myInProgress++;
            if (isSuspended && myQueue.size() <= myLowWaterMark) {
                isSuspended = false;
                notifyAll();
            }
        }
        return event;
    }

    /**
     * Marks the processing of an event taken with {@link #take()} as over.
     */
    protected synchronized void done() {
        myInProgress--;
    }

    /**
     * Closes the queue: queued events are dropped, later pushes are ignored
     * and waiting writers are woken.
     */
    public synchronized void close() {
        isClosed = true;
        isSuspended = false;
        myQueue.reset();
        notifyAll();
    }

    /**
     * @return true while writers should hold back
     */
    public synchronized boolean isSuspended() {
        return isSuspended;
    }

    /**
     * @return the number of events queued and being processed
     */
    public synchronized long size() {
        return myQueue.size() + myInProgress;
    }

    /**
     * @return the number of events queued
     */
    public synchronized long length() {
        return myQueue.size();
    }

    public synchronized int getHighWaterMark() {
        return myHighWaterMark;
    }

    public synchronized void setHighWaterMark(int highWaterMark) {
        myHighWaterMark = highWaterMark;
    }

    public synchronized int getLowWaterMark() {
        return myLowWaterMark;
    }

    public synchronized void setLowWaterMark(int lowWaterMark) {
        myLowWaterMark = lowWaterMark;
    }
}
