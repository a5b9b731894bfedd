package com.zalvavio.foundation.drivers.jdk;

/**
 * Raw memory access: copies between Java arrays and off-heap memory.
 */
public interface fUnSafe
{
    /**
     * @return the offset of element 0 within an array of the given class
     */
    long arrayBaseOffset(Class<?> arrayClass);

    /**
     * Copies bytes; a null object makes its offset an absolute memory address.
     */
    void copyMemory(Object source, long sourceOffset, Object destination, long destinationOffset, long bytes);
}
