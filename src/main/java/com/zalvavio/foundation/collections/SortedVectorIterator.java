package com.zalvavio.foundation.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the elements of a SortedVector in ascending order.
 *
 * @param <T>
 *            the element type
 */
public class SortedVectorIterator<T extends SortedObject> implements Iterator<T> {

    private final SortedVector<T> myVector;
    private int myIndex = 0;

    public SortedVectorIterator(SortedVector<T> vec) {
        myVector = vec;
    }

    @Override
    public boolean hasNext() {
        return myIndex < myVector.size();
    }

    @Override
    public T next() {
        if (myIndex >= myVector.size()) {
            throw new NoSuchElementException();
        }
        return myVector.elementAt(myIndex++);
    }
}
