package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.fQueue;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * An unbounded, thread safe fQueue with one lock-free queue per priority
 * level. get returns the oldest item of the highest priority that has items,
 * so items of one priority keep their order.
 *
 * <p>
 * An item's level is its getPriority(), held to the range 0 to levels-1.
 *
 * @param <T>
 *            the type of item queued
 */
public class fConcurrentLinkedPriorityQueue<T extends fPrioritized> implements fQueue<T> {

    private final ConcurrentLinkedQueue<T>[] myLevels;
    private final AtomicInteger mySize = new AtomicInteger();

    /**
     * @param levels
     *            the number of priority levels
     */
    @SuppressWarnings("unchecked")
    public fConcurrentLinkedPriorityQueue(int levels) {
        myLevels = new ConcurrentLinkedQueue[Math.max(1, levels)];
        for (int x = 0; x < myLevels.length; x++) {
            myLevels[x] = new ConcurrentLinkedQueue<T>();
        }
    }

    @Override
    public boolean put(T obj) {
        int level = Math.max(0, Math.min(myLevels.length - 1, obj.getPriority()));
        myLevels[level].offer(obj);
        mySize.incrementAndGet();
        return true;
    }

    @Override
    public T get() {
        for (int x = myLevels.length - 1; x >= 0; x--) {
            T obj = myLevels[x].poll();
            if (obj != null) {
                mySize.decrementAndGet();
                return obj;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mySize.get();
    }

    @Override
    public void reset() {
        for (ConcurrentLinkedQueue<T> level : myLevels) {
            while (level.poll() != null) {
                mySize.decrementAndGet();
            }
        }
    }
}
