/*
 * The reading end of an in-process pipe: a fixed-size ring buffer that a PipedOutputStream fills
 * and a reader drains. Unlike java.io.PipedInputStream it does not track the threads on either
 * side, so pool threads may write and read in turn. A reader waits while the pipe is empty and a
 * writer while it is full; once the writer closes, reads return what is left and then -1. Once the
 * reader closes, writes fail.
 */
package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The receiving end of an in-memory pipe.
 */
public class PipedInputStream extends InputStream
{
    /**
     * Longest single wait before the closed flags are looked at again.
     */
    private static final long sWait = 100;

    private final byte[] myBuffer;
    /** Index of the next byte to read. */
    private int myReadPos = 0;
    /** Bytes in the buffer. */
    private int myCount = 0;
    private boolean isClosed = false;
    private boolean isWriterClosed = false;

    /**
     * @param size the pipe's capacity in bytes.
     */
    public PipedInputStream(final int size)
    {
        myBuffer = new byte[size];
    }

    public synchronized int available() throws IOException
    {
        if (isClosed)
        {
            throw new IOException("Pipe closed");
        }
        return myCount;
    }

    public synchronized int read() throws IOException
    {
        if (!awaitData())
        {
            return -1;
        }
        final int b = myBuffer[myReadPos] & 0xFF;
        myReadPos = (myReadPos + 1) % myBuffer.length;
        myCount--;
        notifyAll();
        return b;
    }

    public synchronized int read(final byte[] b, final int off, final int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (!awaitData())
        {
            return -1;
        }
        int done = 0;
        while (done < len && myCount > 0)
        {
            // Copies up to the end of the ring, then wraps on the next round.
            final int chunk = Math.min(Math.min(len - done, myCount), myBuffer.length - myReadPos);
            System.arraycopy(myBuffer, myReadPos, b, off + done, chunk);
            myReadPos = (myReadPos + chunk) % myBuffer.length;
            myCount -= chunk;
            done += chunk;
        }
        notifyAll();
        return done;
    }

    /**
     * Ends reading; data still in the pipe is dropped and the writer fails from now on.
     */
    public synchronized void close()
    {
        isClosed = true;
        myCount = 0;
        notifyAll();
    }

    /**
     * Blocks while the pipe is empty and the writer open.
     * @return false at end of stream.
     */
    private boolean awaitData() throws IOException
    {
        while (myCount == 0)
        {
            if (isClosed)
            {
                throw new IOException("Pipe closed");
            }
            if (isWriterClosed)
            {
                return false;
            }
            waitForChange();
        }
        return true;
    }

    /**
     * Called by the writer: stores all len bytes, waiting for room as needed.
     */
    synchronized void receive(final byte[] b, final int off, final int len) throws IOException
    {
        int done = 0;
        while (done < len)
        {
            if (isClosed)
            {
                throw new IOException("Pipe closed");
            }
            if (isWriterClosed)
            {
                throw new IOException("Write end closed");
            }
            if (myCount == myBuffer.length)
            {
                notifyAll();
                waitForChange();
                continue;
            }
            final int writePos = (myReadPos + myCount) % myBuffer.length;
            final int room = Math.min(myBuffer.length - myCount, myBuffer.length - writePos);
            final int chunk = Math.min(room, len - done);
            System.arraycopy(b, off + done, myBuffer, writePos, chunk);
            myCount += chunk;
            done += chunk;
        }
        notifyAll();
    }

    /**
     * Called by the writer to wake a waiting reader.
     */
    synchronized void wakeReader()
    {
        notifyAll();
    }

    /**
     * Called by the writer when it closes.
     */
    synchronized void writerClosed()
    {
        isWriterClosed = true;
        notifyAll();
    }

    private void waitForChange() throws IOException
    {
        try
        {
            wait(sWait);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException("Interrupted while waiting on pipe");
        }
    }
}
