package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

/**
 * A process queue whose events are handed to the handler on the shared write
 * pool. A push that asks for processing queues a drain task on the pool unless
 * one is already queued or running; each run of the task hands over the events
 * that were queued when it started and queues itself again if more arrived.
 */
public class fProcessPooledQueue extends fProcessQueue {

    private static fThreadPool sWritePool = null;

    private final DrainTask myTask = new DrainTask();
    /** True while the drain task is queued on the pool or running */
    protected boolean isScheduled;

    /**
     * Gets the pool shared by all pooled queues, creating it on first use.
     * 
     * @return the write pool
     */
    public static synchronized fThreadPool getWritePool() {
        if (sWritePool == null) {
            sWritePool = new fThreadPool("WritePool", 1, 10);
        }
        return sWritePool;
    }

    /**
     * @param handler
     *            the handler to give the events to
     * @param lowWaterMark
     *            the queue size at which a suspended queue resumes
     * @param highWaterMark
     *            the queue size at which the queue is suspended (0 or less: never)
     */
    public fProcessPooledQueue(fQueueHandler handler, int lowWaterMark, int highWaterMark) {
        super(handler, lowWaterMark, highWaterMark);
    }

    protected fProcessPooledQueue(fQueueHandler handler, fQueue<fBaseEvent> queue, int lowWaterMark, int highWaterMark) {
        super(handler, queue, lowWaterMark, highWaterMark);
    }

    /**
     * Queues the drain task unless it is already queued or running.
     */
    protected void process() throws IOException {
        if (!isScheduled) {
            isScheduled = true;
            getWritePool().addTask(myTask);
        }
    }

    private final class DrainTask implements fTask {
        private boolean more;

        public void execute() {
            try {
                long count = length();
                fBaseEvent event;
                while (count-- > 0 && (event = take()) != null) {
                    try {
                        myHandler.processObject(event, size(), true);
                    } catch (IOException e) {
                        // with closeOnError set the handler has dealt with the failure
                    } finally {
                        done();
                    }
                }
            } finally {
                synchronized (fProcessPooledQueue.this) {
                    more = !isClosed && myQueue.size() > 0;
                    isScheduled = more;
                }
            }
        }

        public boolean reQueue() {
            return more;
        }
    }
}
