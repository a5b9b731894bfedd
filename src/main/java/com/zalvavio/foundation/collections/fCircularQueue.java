package com.zalvavio.foundation.collections;

/**
 * <p>
 * A first in, first out queue held in a ring buffer. It does no locking of
 * its own: callers that share it synchronize on the queue.
 *
 * <p>
 * What happens when an item is put into a full ring is chosen at
 * construction: a growable queue doubles its ring; otherwise an overwriting
 * queue drops its oldest item to make room, and a plain bounded queue refuses
 * the new item.
 *
 * @param <T>
 *            the type of item queued
 */
public class fCircularQueue<T> {

    private Object[] myRing;
    private int myHead = 0; // index of the oldest item
    private int mySize = 0;
    private final boolean myOverwrite;
    private final boolean myGrowable;

    /**
     * @param size
     *            the number of items the ring holds at first
     * @param overwrite
     *            when full and not growable, drop the oldest item to queue a
     *            new one (otherwise the new item is refused)
     * @param growable
     *            when full, double the ring
     */
    public fCircularQueue(int size, boolean overwrite, boolean growable) {
        myRing = new Object[Math.max(1, size)];
        myOverwrite = overwrite;
        myGrowable = growable;
    }

    /**
     * Queues an item at the tail
     *
     * @param obj
     *            the item
     * @return true if queued, false if the queue is full and neither grows
     *         nor overwrites
     */
    public boolean put(T obj) {
        if (mySize == myRing.length) {
            if (myGrowable) {
                grow();
            } else if (myOverwrite) {
                get();
            } else {
                return false;
            }
        }
        myRing[(myHead + mySize) % myRing.length] = obj;
        mySize++;
        return true;
    }

    /**
     * Takes the item at the head
     *
     * @return the oldest item, or null if the queue is empty
     */
    @SuppressWarnings("unchecked")
    public T get() {
        if (mySize == 0) {
            return null;
        }
        T obj = (T) myRing[myHead];
        myRing[myHead] = null;
        myHead = (myHead + 1) % myRing.length;
        mySize--;
        return obj;
    }

    /**
     * @return the number of items queued
     */
    public int size() {
        return mySize;
    }

    /**
     * @param obj
     *            the item to look for
     * @return true if an equal item is queued
     */
    public boolean contains(Object obj) {
        for (int x = 0; x < mySize; x++) {
            Object item = myRing[(myHead + x) % myRing.length];
            if (obj == null ? item == null : obj.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every queued item
     */
    public void reset() {
        for (int x = 0; x < mySize; x++) {
            myRing[(myHead + x) % myRing.length] = null;
        }
        myHead = 0;
        mySize = 0;
    }

    private void grow() {
        Object[] ring = new Object[myRing.length * 2];
        int first = Math.min(mySize, myRing.length - myHead);
        System.arraycopy(myRing, myHead, ring, 0, first);
        System.arraycopy(myRing, 0, ring, first, mySize - first);
        myRing = ring;
        myHead = 0;
    }
}
