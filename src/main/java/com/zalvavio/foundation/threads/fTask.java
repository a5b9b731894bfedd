package com.zalvavio.foundation.threads;

/**
 * A unit of work run by an {@link fThreadPool}.
 */
public interface fTask {

    /**
     * Performs the work. Called on a pool thread.
     */
    void execute();

    /**
     * Called by the pool after every {@link #execute()}, even one that threw.
     * 
     * @return true to have the pool queue the task again
     */
    boolean reQueue();
}
