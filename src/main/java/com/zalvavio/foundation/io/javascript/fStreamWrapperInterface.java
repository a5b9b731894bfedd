/*
 * Base of the output streams that carry messages to browser clients. The writer above calls
 * markStartOfMessage before each message, so a subclass can frame the messages of one batch, for
 * example as a JSON array ('[' first, ',' between); flush ends the batch and sends it.
 * flushImmediately asks for the pending batch to go out without waiting for more.
 */
package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Message-framing output stream for HTTP and WebSocket clients.
 */
public abstract class fStreamWrapperInterface extends OutputStream
{
    protected final OutputStream myOutputStream;
    protected boolean isClosed = false;
    /**
     * True while a batch has been opened by markStartOfMessage and not yet ended.
     */
    protected boolean isQueued = false;
    /**
     * Bytes written through this stream, framing included.
     */
    protected long bytesSent = 0;

    protected fStreamWrapperInterface(final OutputStream out)
    {
        myOutputStream = out;
    }

    /**
     * Called before each message is written.
     */
    public abstract void markStartOfMessage() throws IOException;

    /**
     * Asks for the pending batch to be sent at the next flush without further delay.
     */
    public abstract void flushImmediately();

    public void write(final int b) throws IOException
    {
        checkOpen();
        myOutputStream.write(b);
        bytesSent++;
    }

    public void write(final byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        checkOpen();
        myOutputStream.write(b, off, len);
        bytesSent += len;
    }

    public void flush() throws IOException
    {
        checkOpen();
        myOutputStream.flush();
    }

    public void close() throws IOException
    {
        if (isClosed)
        {
            return;
        }
        isClosed = true;
        myOutputStream.close();
    }

    /**
     * Opens a JSON array of messages.
     */
    protected void writeArrayStart() throws IOException
    {
        write('[');
    }

    /**
     * Separates two elements of the array.
     */
    protected void writeArraySeparator() throws IOException
    {
        write(',');
    }

    private void checkOpen() throws IOException
    {
        if (isClosed)
        {
            throw new IOException("Stream closed");
        }
    }
}
