package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

/**
 * Receives the events a process queue hands out, one at a time and in queue
 * order.
 */
public interface fQueueHandler {

    /**
     * Processes one event.
     * 
     * @param obj
     *            the event
     * @param outQueue
     *            the number of events queued, this one included
     * @param closeOnError
     *            true when a failure cannot be given back to the writer (the
     *            event is processed on another thread), so the handler deals
     *            with it itself; false to throw it
     * @throws IOException
     *             when processing fails and closeOnError is false
     */
    void processObject(fBaseEvent obj, long outQueue, boolean closeOnError) throws IOException;
}
