package com.zalvavio.foundation.collections;

/**
 * Told of each change SortedVector.merge makes while bringing one vector in
 * line with another.
 */
public interface MergeManager {

    /**
     * @param obj
     *            an element that was missing and has been added
     */
    void added(SortedObject obj);

    /**
     * @param obj
     *            an element no longer present in the source, now removed
     */
    void deleted(SortedObject obj);

    /**
     * @param existing
     *            the element kept by this vector
     * @param source
     *            the equal element of the source
     */
    void merge(SortedObject existing, SortedObject source);
}
