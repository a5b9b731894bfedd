package com.zalvavio.foundation.base;

/**
 * Implemented by objects that carry a delivery priority.
 */
public interface fPrioritized {

    /**
     * @return the priority of this object
     */
    int getPriority();
}
