/*
 * Turns byte arrays pushed by a producer into one continuous InputStream for a reader. push
 * appends arrays to a queue and, once the shared byte limit is reached, waits until the reader
 * drains enough. The read methods take one array at a time from the queue as the working buffer
 * and walk through it with pos. All state changes run under the object's monitor, and waits are
 * timed at BLOCK_WAIT ms, so each side re-checks the queue and the closed flag every 100 ms even
 * without a notify.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * A class for pushing byte[]s into an input stream. Basically a stream equivalent of a queue.
 */
public class fByteArrayQueueInputStream extends InputStream
{

    static final String STREAM_CLOSED_ERROR = "Input Stream has been closed";
    static final int BLOCK_WAIT = 100;
    private final LinkedList<byte[]> myInputQueue = new LinkedList<byte[]>();
    /**
     * Static, so one limit covers every instance. The default Long.MAX_VALUE means push never
     * waits; setMaxSizeBytes changes it.
     */
    private static long inputQueueLimit = Long.MAX_VALUE;
    /**
     * Counts bytes in arrays still queued. An array leaves this total when switchToNextBuffer
     * makes it the working buffer.
     */
    private long inputQueueSizeBytes;
    private byte[] myWorkingBuffer = null;
    private int pos = 0;
    private boolean isClosed = false;

    public synchronized int getQueueSize()
    {
        return myInputQueue.size();
    }
    
    public synchronized void close() throws IOException
    {
        super.close();
        isClosed = true;
        myInputQueue.clear();
        inputQueueSizeBytes = 0L;
        // Wakes one thread waiting on the monitor, so it sees the closed flag without sitting out
        // its timed wait.
        notify();
    }

    public synchronized int read() throws IOException
    {
        setupBuffer();
        // setupBuffer leaves a non-null working buffer with at least one unread byte, or throws if
        // the stream is closed.
        byte value = myWorkingBuffer[pos++];
        if (myWorkingBuffer.length == pos)
        {
            myWorkingBuffer = null;
        }
        return value & 0xFF;
    }

    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public synchronized int read(byte[] buffer, int offset, int length) throws IOException
    {
        setupBuffer();
        if (buffer == null)
        {
            throw new NullPointerException();
        }
        if ((offset < 0) || (offset > buffer.length) || (length < 0) || ((offset + length) > buffer.length)
                || ((offset + length) < 0))
        {
            throw new IndexOutOfBoundsException();
        }

        // A read never crosses into the next array. With 3 bytes left in the working buffer and
        // length 10, only 3 bytes are copied and 3 is returned; the next call starts on the next
        // queued array.
        int count = length;
        int actualAvailable = myWorkingBuffer.length - pos;
        if (count > actualAvailable)
        {
            count = actualAvailable;
        }

        System.arraycopy(myWorkingBuffer, pos, buffer, offset, count);
        pos += count;
        if (myWorkingBuffer.length == pos)
        {
            // Once an array is fully read, it is handed back to fMemoryManager and pos is reset.
            fMemoryManager.getInstance().release(myWorkingBuffer);
            myWorkingBuffer = null;
            pos = 0;
        }
        return count;
    }


    public synchronized long skip(long n) throws IOException
    {
        setupBuffer();
        // If the skip reaches or passes the end of the working buffer, the rest is taken from
        // later arrays. Example: length 10, pos 4, n 8, next array of 5: remaining is 2, the next
        // array becomes current with pos 2, and 8 is returned. If the queue empties first, only
        // the bytes actually skipped are counted.
        if ((pos + n) >= myWorkingBuffer.length)
        {
            long remaining = n - (myWorkingBuffer.length - pos);
            if (remaining == 0)
            {
                switchToNextBuffer();
                return n;
            }
            while ((remaining > 0) && (switchToNextBuffer()))
            {
                if (remaining > myWorkingBuffer.length)
                {
                    remaining -= myWorkingBuffer.length;
                }
                else if (remaining != myWorkingBuffer.length)
                {
                    pos += remaining;
                    remaining = 0;
                    break;
                }
                else
                {
                    switchToNextBuffer();
                    remaining = 0;
                    break;
                }
            }
            return n - remaining;
        }
        else
        {
            if (n <= 0)
            {
                return 0;
            }

            pos += n;
            return n;
        }
    }

    public synchronized int available() throws IOException
    {
        checkClosed();
        if (myWorkingBuffer != null)
        {
            if (myWorkingBuffer.length > pos)
            {
                return myWorkingBuffer.length - pos;
            }
        }
        // When no unread bytes are buffered, this returns the number of queued arrays, not bytes,
        // so any non-zero value still means a read will not wait.
        return myInputQueue.size();
    }

    public boolean markSupported()
    {
        return false;
    }

    public void mark(int readLimit)
    {
    }

    public synchronized void reset()
    {
    }

    public synchronized void push(byte[] inputBuffer)
    {
        // Producers wait here while the queued bytes are at or over the limit. switchToNextBuffer
        // notifies them when a removal brings the total back under the limit.
        while (inputQueueSizeBytes >= inputQueueLimit)
        {
            try
            {
                this.wait(BLOCK_WAIT);
            }
            catch (InterruptedException e)
            {
            }
        }
        inputQueueSizeBytes += inputBuffer.length;
        myInputQueue.add(inputBuffer);
        notify();
    }

    private synchronized void setupBuffer() throws IOException
    {
        checkClosed();
        while ((myWorkingBuffer == null) || (myWorkingBuffer.length == 0))
        {
            // Re-checks the closed flag on each pass, so close ends the wait with an IOException.
            // Interrupts are ignored and the loop continues.
            while (myInputQueue.size() == 0)
            {
                checkClosed();
                try
                {
                    this.wait(BLOCK_WAIT);
                }
                catch (InterruptedException e)
                {
                }
            }
            switchToNextBuffer();
        }
    }
    
    private boolean switchToNextBuffer()
    {
        boolean switched = false;

        if (myInputQueue.size() != 0)
        {
            // Only notifies when this removal moves the total from at or above the limit to below
            // it, which is the only case where a blocked push can go on.
            boolean shouldNotify = (inputQueueSizeBytes >= inputQueueLimit);
            myWorkingBuffer = myInputQueue.removeFirst();
            inputQueueSizeBytes -= myWorkingBuffer.length;
            if (shouldNotify && (inputQueueSizeBytes < inputQueueLimit))
            {
                this.notify();
            }
            pos = 0;
            switched = true;
        }
        else
        {
            // With an empty queue the working buffer becomes null. setupBuffer then waits for data
            // on the next read.
            myWorkingBuffer = null;
        }
        return switched;
    }
    
    private void checkClosed() throws IOException
    {
        if (isClosed)
        {
            throw new IOException(STREAM_CLOSED_ERROR);
        }
    }
    public boolean isClosed()
    {
        return isClosed;
    }

    public static void setMaxSizeBytes(long maxBytes) 
    {
        inputQueueLimit = maxBytes;
    }

}
