package com.zalvavio.foundation.collections;

/**
 * A java.util.Vector that can also serve as the store of a SortedVector,
 * adding removal and extraction of blocks of elements.
 *
 * @param <T>
 *            the element type
 */
public class Vector<T> extends java.util.Vector<T> implements fVector<T> {

    private static final long serialVersionUID = 1L;

    public Vector() {
        super();
    }

    @Override
    public synchronized void removeBlock(int start, int end) {
        end = Math.min(size(), end + 1);
        if (start < end) {
            removeRange(start, end);
        }
    }

    @Override
    public synchronized Object[] extractBlock(int start, int end) {
        int count = Math.max(0, Math.min(end - start + 1, size() - start));
        Object[] block = new Object[count];
        System.arraycopy(elementData, start, block, 0, count);
        removeBlock(start, end);
        return block;
    }
}
