package com.zalvavio.foundation.collections;

/**
 * A bounded first in, first out ring that locks itself, so threads can share
 * it without synchronizing on it. A put into a full queue is refused.
 *
 * @param <T>
 *            the type of item queued
 */
public class fLockingCircularQueue<T> {

    private final fCircularQueue<T> myQueue;

    /**
     * @param size
     *            the most items the queue holds
     */
    public fLockingCircularQueue(int size) {
        myQueue = new fCircularQueue<T>(size, false, false);
    }

    /**
     * @param obj
     *            the item to queue
     * @return true if queued, false if the queue was full
     */
    public synchronized boolean put(T obj) {
        return myQueue.put(obj);
    }

    /**
     * @return the oldest item, or null if the queue is empty
     */
    public synchronized T pop() {
        return myQueue.get();
    }

    /**
     * Drops every queued item
     */
    public synchronized void reset() {
        myQueue.reset();
    }
}
