package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The output stream of an NIO driver. Written bytes are collected in pooled buffers; a full
 * buffer, or the current one on flush, is handed to the driver for sending without waiting for
 * the socket. The driver hands each buffer back once it is sent ({@link #sendComplete}), and the
 * stream then releases it; when nothing is left outstanding the registered callback is told it
 * may write again.
 * <p>
 * So that a slow reader cannot make the outstanding data grow without bound, a writer other than
 * the channel's selector thread waits while {@link #sMaxOutstanding} buffers are outstanding.
 * </p>
 */
public class fPipedOutputStream extends OutputStream
{
    /** Buffers that may be outstanding before a writer waits. */
    static final int sMaxOutstanding = 1024;
    /** Milliseconds a graceful close waits for outstanding buffers to be sent. */
    private static final long sCloseWait = 10000;

    private final fChannelDriver myDriver;
    private final fBufferManagement myBufferManager;
    private ByteBuffer myCurrent;
    private int myOutstanding = 0;
    private fWriteReadyCallback myCallback;
    private boolean isClosing = false;
    private boolean isClosed = false;

    public fPipedOutputStream(fChannelDriver driver, fBufferManagement bufferManager)
    {
        myDriver = driver;
        myBufferManager = bufferManager;
    }

    /**
     * @param callback told when all data written so far has been sent; null for none
     */
    public synchronized void registerCallback(fWriteReadyCallback callback)
    {
        myCallback = callback;
    }

    @Override
    public void write(int value) throws IOException
    {
        write(new byte[] { (byte) value }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] data, int offset, int length) throws IOException
    {
        if (offset < 0 || length < 0 || offset + length > data.length)
        {
            throw new IndexOutOfBoundsException("offset=" + offset + " length=" + length + " size=" + data.length);
        }
        while (length > 0)
        {
            checkOpen();
            if (myCurrent == null)
            {
                myCurrent = myBufferManager.allocate();
            }
            int count = Math.min(length, myCurrent.remaining());
            myCurrent.put(data, offset, count);
            offset += count;
            length -= count;
            if (!myCurrent.hasRemaining())
            {
                send();
            }
        }
    }

    /**
     * Hands the data collected so far to the driver for sending.
     */
    @Override
    public synchronized void flush() throws IOException
    {
        if (isClosed)
        {
            return;
        }
        if (myCurrent != null && myCurrent.position() > 0)
        {
            send();
        }
    }

    private void checkOpen() throws IOException
    {
        if (isClosed || isClosing)
        {
            throw new IOException("Stream closed");
        }
    }

    private void send() throws IOException
    {
        if (!myDriver.myMonitor.isThread(Thread.currentThread()))
        {
            while (myOutstanding >= sMaxOutstanding && !isClosed)
            {
                try
                {
                    wait(100);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting to send");
                }
            }
            if (isClosed)
            {
                throw new IOException("Stream closed");
            }
        }
        ByteBuffer buffer = myCurrent;
        myCurrent = null;
        buffer.flip();
        myOutstanding++;
        myDriver.write(buffer, true);
    }

    /**
     * The driver is done with a buffer given to it: it is released, and the callback is told
     * when nothing is outstanding any more.
     */
    public void sendComplete(ByteBuffer buffer)
    {
        fWriteReadyCallback callback = null;
        synchronized (this)
        {
            myBufferManager.release(buffer);
            myOutstanding--;
            if (myOutstanding == 0)
            {
                callback = myCallback;
            }
            notifyAll();
        }
        if (callback != null)
        {
            callback.writeReady();
        }
    }

    /**
     * Starts a graceful close: no more data is accepted, the data held may still be flushed, and
     * {@link #close()} then waits for it to be sent.
     */
    public synchronized void clearForClose()
    {
        isClosing = true;
        notifyAll();
    }

    /**
     * Closes the stream. After {@link #clearForClose()} it first waits, for a while, for the
     * outstanding data to be sent (unless called on the channel's selector thread, which does the
     * sending). Unflushed data is dropped.
     */
    @Override
    public synchronized void close()
    {
        if (isClosed)
        {
            return;
        }
        if (isClosing && !myDriver.myMonitor.isThread(Thread.currentThread()))
        {
            long end = System.currentTimeMillis() + sCloseWait;
            long left;
            while (myOutstanding > 0 && (left = end - System.currentTimeMillis()) > 0)
            {
                try
                {
                    wait(left);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        isClosed = true;
        if (myCurrent != null)
        {
            myBufferManager.release(myCurrent);
            myCurrent = null;
        }
        notifyAll();
    }
}
