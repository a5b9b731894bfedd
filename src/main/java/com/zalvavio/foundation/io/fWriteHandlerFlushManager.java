/*
 * Hands out the shared flusher threads to flush write handlers, round robin, so the handlers of a
 * process are spread over a few threads: one per two processors, at least one and at most four.
 * Flushers are started on first use.
 */
package com.zalvavio.foundation.io;

/**
 * Owns the fWriteHandlerFlushers.
 */
public final class fWriteHandlerFlushManager
{
    private static final fWriteHandlerFlushManager sInstance = new fWriteHandlerFlushManager();

    private final fWriteHandlerFlusher[] myFlushers;
    private int myNext = 0;

    private fWriteHandlerFlushManager()
    {
        final int count = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        myFlushers = new fWriteHandlerFlusher[count];
    }

    public static fWriteHandlerFlushManager getInstance()
    {
        return sInstance;
    }

    /**
     * @return the next flusher in turn.
     */
    public synchronized fWriteHandlerFlusher allocateFlusher()
    {
        final int idx = myNext;
        myNext = (myNext + 1) % myFlushers.length;
        if (myFlushers[idx] == null)
        {
            myFlushers[idx] = new fWriteHandlerFlusher("WriteHandlerFlusher:" + idx);
        }
        return myFlushers[idx];
    }
}
