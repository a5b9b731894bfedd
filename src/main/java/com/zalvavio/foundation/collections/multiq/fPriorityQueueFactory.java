package com.zalvavio.foundation.collections.multiq;

/**
 * Settings of the prioritised connection queues.
 */
public final class fPriorityQueueFactory {

    /**
     * The number of priority levels of a prioritised queue: event priorities 0
     * (lowest) to 9 (highest)
     */
    public static int sPriorityQueueNumber = 10;

    private fPriorityQueueFactory() {
    }
}
