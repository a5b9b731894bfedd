package com.zalvavio.foundation.collections;

/**
 * The indexed store underneath a SortedVector.
 *
 * @param <T>
 *            the element type
 */
public interface fVector<T> {

    int size();

    T elementAt(int idx);

    T lastElement();

    void addElement(T obj);

    void insertElementAt(T obj, int idx);

    T remove(int idx);

    /**
     * Removes the elements from start to end inclusive (fewer if the last element is reached)
     */
    void removeBlock(int start, int end);

    void removeAllElements();

    /**
     * Removes the elements from start to end inclusive and returns them
     */
    Object[] extractBlock(int start, int end);

    int indexOf(Object obj);

    void trimToSize();
}
