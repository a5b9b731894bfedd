package com.zalvavio.foundation.collections;

/**
 * An fCircularQueue used as the event store of a connection write queue:
 * items leave in the order they arrived.
 *
 * @param <T>
 *            the type of item queued
 */
public class fCircularBuffer<T> extends fCircularQueue<T> implements fQueue<T> {

    /**
     * @param size
     *            the number of items the ring holds at first
     * @param overwrite
     *            when full and not growable, drop the oldest item
     * @param growable
     *            when full, double the ring
     */
    public fCircularBuffer(int size, boolean overwrite, boolean growable) {
        super(size, overwrite, growable);
    }
}
