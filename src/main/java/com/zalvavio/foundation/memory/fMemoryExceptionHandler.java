package com.zalvavio.foundation.memory;

/**
 * Told when memory for a buffer could not be allocated on its behalf.
 */
public interface fMemoryExceptionHandler {

    /**
     * @param t the error raised by the allocation, usually an OutOfMemoryError
     */
    void handleMemoryException(Throwable t);
}
