package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.collections.fCircularQueue;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A driver whose data moves in ByteBuffers over a non-blocking channel: inbound it is read
 * straight into a buffer (by fBufferInputStream), outbound buffers are queued on the channel and
 * handed back to the driver's output stream once sent.
 */
public interface fBufferDriver
{
    /**
     * Reads what the channel holds without waiting.
     *
     * @return the bytes read, 0 if none are waiting, -1 at the end of the stream
     */
    int read(ByteBuffer buffer) throws IOException;

    /**
     * @return the milliseconds a blocking read waits for data; 0 or less waits for ever
     */
    int getTimeOut();

    /**
     * Records that the connection has just been used.
     */
    void setLastRead();

    /**
     * Adds to the bytes received by the connection.
     */
    void updateReceived(int bytes);

    /**
     * @return the output stream that feeds the channel
     */
    fPipedOutputStream getNIOOutputStream();

    /**
     * Queues a filled buffer (flipped, ready for draining) for sending.
     *
     * @param flush true to start sending at once
     */
    void write(ByteBuffer buffer, boolean flush) throws IOException;

    /**
     * Queues, in order, every buffer the queue holds for sending, emptying the queue.
     *
     * @param flush true to start sending at once
     */
    void write(fCircularQueue buffers, boolean flush) throws IOException;
}
