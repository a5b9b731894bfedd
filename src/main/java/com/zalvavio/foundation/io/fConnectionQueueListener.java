package com.zalvavio.foundation.io;

/**
 * Told by an fConnection how its outbound queue behaves while writers wait on it. The counts are
 * the connection's events sent and received so far.
 */
public interface fConnectionQueueListener
{
    /**
     * The queue filled to its high water mark and a writer is waiting.
     */
    void reachedHWM(int highWaterMark, long queueLength);

    /**
     * A writer has been blocked on the full queue for longer than the block limit.
     */
    void reachedQueueBlockLimit(long blockedFor, long queueLength, long eventsSent, long eventsReceived);

    /**
     * Getting at the queue took longer than the access wait limit.
     */
    void reachedAccessWaitLimit(long waitTime, long queueLength, long eventsSent, long eventsReceived);

    /**
     * A whole write, waiting included, took longer than the push wait limit (or the clock went
     * back, giving a negative time).
     */
    void reachedPushWaitLimit(long pushTime, long queueLength, long eventsSent, long eventsReceived);

    /**
     * A write handler sent again on a queue that had been reported blocked.
     */
    void queueUnBlocked(long blockedFor, long queueLength, long eventsSent, long eventsReceived);
}
