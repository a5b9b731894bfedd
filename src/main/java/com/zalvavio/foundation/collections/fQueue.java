package com.zalvavio.foundation.collections;

/**
 * A first in, first out store of pending items, as used behind the connection
 * write queues. Implementations are fCircularBuffer (plain arrival order) and
 * fConcurrentLinkedPriorityQueue (highest priority first).
 *
 * @param <T>
 *            the type of item queued
 */
public interface fQueue<T> {

    /**
     * Queues an item
     *
     * @param obj
     *            the item to queue
     * @return true if the item was queued, false if the queue had no room
     */
    boolean put(T obj);

    /**
     * Takes the next item off the queue
     *
     * @return the next item, or null if the queue is empty
     */
    T get();

    /**
     * @return the number of items queued
     */
    int size();

    /**
     * Drops every queued item
     */
    void reset();
}
