/*
 * The writing end of an in-process pipe (see PipedInputStream). Writes block while the pipe is
 * full; flush wakes the reader; close lets the reader drain what is left and then see the end.
 */
package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a PipedInputStream.
 */
public class PipedOutputStream extends OutputStream
{
    private final PipedInputStream mySink;
    private final byte[] myOneByte = new byte[1];

    public PipedOutputStream(final PipedInputStream sink)
    {
        mySink = sink;
    }

    public void write(final int b) throws IOException
    {
        synchronized (myOneByte)
        {
            myOneByte[0] = (byte) b;
            mySink.receive(myOneByte, 0, 1);
        }
    }

    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        mySink.receive(b, off, len);
    }

    public void flush()
    {
        mySink.wakeReader();
    }

    public void close()
    {
        mySink.writerClosed();
    }
}
