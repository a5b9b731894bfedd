package com.zalvavio.foundation.collections;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an fVector by index, in order.
 *
 * @param <T>
 *            the element type
 */
public class fVectorEnumeration<T> implements Enumeration<T> {

    private final fVector<T> myVector;
    private int myIndex = 0;

    public fVectorEnumeration(fVector<T> vec) {
        myVector = vec;
    }

    @Override
    public boolean hasMoreElements() {
        return myIndex < myVector.size();
    }

    @Override
    public T nextElement() {
        if (myIndex >= myVector.size()) {
            throw new NoSuchElementException();
        }
        return myVector.elementAt(myIndex++);
    }
}
