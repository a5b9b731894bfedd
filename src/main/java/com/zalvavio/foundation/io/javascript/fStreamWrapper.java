/*
 * Streaming framing: the messages written between two flushes go out as one JSON array, wrapped in
 * the batch prefix and suffix of the transport (none for WebSocket, where the stream below makes
 * each flush one frame). Every flush sends at once, so flushImmediately has nothing to add.
 */
package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Frames each flushed batch of messages as a JSON array.
 */
public class fStreamWrapper extends fStreamWrapperInterface
{
    private final byte[] myBatchStart;
    private final byte[] myBatchEnd;

    public fStreamWrapper(final OutputStream out)
    {
        this(out, "", "");
    }

    /**
     * @param batchStart written before the '[' that opens a batch.
     * @param batchEnd written after the ']' that ends it.
     */
    protected fStreamWrapper(final OutputStream out, final String batchStart, final String batchEnd)
    {
        super(out);
        myBatchStart = batchStart.getBytes(StandardCharsets.UTF_8);
        myBatchEnd = batchEnd.getBytes(StandardCharsets.UTF_8);
    }

    public synchronized void markStartOfMessage() throws IOException
    {
        if (isQueued)
        {
            writeArraySeparator();
        }
        else
        {
            isQueued = true;
            write(myBatchStart);
            writeArrayStart();
        }
    }

    /**
     * Ends the open batch, if any, and sends it.
     */
    public synchronized void flush() throws IOException
    {
        if (isQueued)
        {
            isQueued = false;
            write(']');
            write(myBatchEnd);
        }
        super.flush();
    }

    /**
     * Every flush is sent at once already.
     */
    public void flushImmediately()
    {
    }
}
