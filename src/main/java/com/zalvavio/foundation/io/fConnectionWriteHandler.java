/*
 * Base of the write handlers an fConnection picks in createWriteHandler. The connection's process
 * queue hands each event to processObject together with the number of events still queued, and
 * the subclass decides when to flush the connection's output stream.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.threads.fQueueHandler;

import java.io.IOException;

/**
 * Writes queued events to a connection's output stream.
 */
public abstract class fConnectionWriteHandler implements fQueueHandler
{
    /**
     * The connection whose events this handler writes.
     */
    protected final fConnection myConnection;

    fConnectionWriteHandler(final fConnection connection)
    {
        this.myConnection = connection;
    }

    /**
     * Writes one event.
     * @param obj the event, or null to only flush.
     * @param outQueue the number of events queued, this one included.
     * @param closeOnError true to close the connection on failure instead of throwing.
     * @throws IOException when the write fails and closeOnError is false.
     */
    public abstract void processObject(fBaseEvent obj, long outQueue, boolean closeOnError) throws IOException;

    /**
     * @return true when each write reaches the stream without waiting for the queue to drain.
     */
    public abstract boolean directWriteEnabled();

    /**
     * Releases what the handler holds; called when the connection closes. Handlers that flush on
     * the caller's thread hold nothing.
     */
    public void close()
    {
    }
}
