package com.zalvavio.foundation.collections;

/**
 * Called by a SortedVector when an element equal to an existing one is added.
 * The new element is not inserted; the handler folds it into the existing one.
 */
public interface fDuplicateHandler {

    /**
     * @param existing
     *            the element already held by the vector
     * @param duplicate
     *            the element being added
     */
    void merge(SortedObject existing, SortedObject duplicate);
}
