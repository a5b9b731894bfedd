package com.zalvavio.foundation.drivers.jdk;

import java.nio.ByteBuffer;

/**
 * Hands out the network buffers of the NIO drivers and takes them back for reuse.
 */
public interface fBufferManagement
{
    /**
     * @return an empty buffer of {@link #getBufferSize()} bytes, ready for filling
     */
    ByteBuffer allocate();

    /**
     * Gives back a buffer obtained from {@link #allocate()}; the caller must not use it again.
     */
    void release(ByteBuffer buffer);

    int getBufferSize();

    /**
     * Changes the size of the buffers handed out from now on.
     */
    void setBufferSize(int size);

    void setBufferCount(int count);

    /**
     * @return the number of buffers created
     */
    long buffersCreated();

    /**
     * @return the number of allocations served by a released buffer
     */
    long buffersReused();

    /**
     * Drops the buffers kept for reuse.
     */
    void close();
}
