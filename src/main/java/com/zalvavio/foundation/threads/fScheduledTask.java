package com.zalvavio.foundation.threads;

/**
 * A task run by the {@link fThreadScheduler} after a delay, and again after
 * every delay that {@link #reSchedule()} returns.
 */
public abstract class fScheduledTask {

    private final fThreadPool myPool;

    /**
     * A task run on the scheduler's own pool.
     */
    public fScheduledTask() {
        this(null);
    }

    /**
     * @param pool
     *            the pool to run the task on, or null for the scheduler's own pool
     */
    public fScheduledTask(fThreadPool pool) {
        myPool = pool;
    }

    /**
     * Performs the scheduled work. Called on a pool thread.
     */
    public abstract void execute();

    /**
     * Called after each run.
     * 
     * @return the delay in ms before the next run, or a negative value to stop
     */
    public abstract long reSchedule();

    /**
     * @return the name used when the scheduler reports on the task
     */
    public String getName() {
        return getClass().getName();
    }

    fThreadPool getThreadPool() {
        return myPool;
    }
}
