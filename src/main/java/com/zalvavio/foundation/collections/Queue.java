package com.zalvavio.foundation.collections;

/**
 * An untyped first in, first out queue that grows as needed. pop returns null
 * once the queue is empty. Callers that share it synchronize on the queue.
 */
public class Queue extends fCircularQueue<Object> {

    /**
     * @param size
     *            the number of items held before the queue first grows
     */
    public Queue(int size) {
        super(size, false, true);
    }

    /**
     * @return the oldest item, or null if the queue is empty
     */
    public Object pop() {
        return get();
    }
}
