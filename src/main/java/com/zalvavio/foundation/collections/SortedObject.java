package com.zalvavio.foundation.collections;

/**
 * An element of a SortedVector. Elements order themselves against other
 * elements (or lookup keys) and against a numeric lookup id.
 */
public interface SortedObject {

    /**
     * @param obj
     *            another element, or a lookup key
     * @return true if this element sorts before obj
     */
    boolean lessThan(Object obj);

    /**
     * @param id
     *            a lookup id
     * @return true if this element sorts before the id
     */
    boolean lessThan(long id);

    /**
     * @param id
     *            a lookup id
     * @return true if this element matches the id
     */
    boolean equals(long id);
}
