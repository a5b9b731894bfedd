package com.zalvavio.foundation.drivers.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a WebSocket client (RFC 6455): what is written between two flushes goes out as one
 * text frame, unmasked as a server's frames are. Closing sends a close frame.
 */
public class fWebSocketOutputStream extends OutputStream
{
    private static final int FIN_TEXT = 0x81;
    private static final int FIN_CLOSE = 0x88;

    private final OutputStream myOut;
    private final ByteArrayOutputStream myPending = new ByteArrayOutputStream();
    private boolean isClosed;

    public fWebSocketOutputStream(OutputStream out)
    {
        myOut = out;
    }

    @Override
    public synchronized void write(int b) throws IOException
    {
        checkOpen();
        myPending.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        checkOpen();
        myPending.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException
    {
        checkOpen();
        if (myPending.size() > 0)
        {
            writeFrameHeader(FIN_TEXT, myPending.size());
            myPending.writeTo(myOut);
            myPending.reset();
        }
        myOut.flush();
    }

    /**
     * Sends what is pending and a close frame, then closes the underlying stream. The connection
     * may already be gone, so failures to send are ignored.
     */
    @Override
    public synchronized void close() throws IOException
    {
        if (isClosed)
        {
            return;
        }
        try
        {
            flush();
            writeFrameHeader(FIN_CLOSE, 0);
            myOut.flush();
        }
        catch (IOException e)
        {
            // the client has gone
        }
        finally
        {
            isClosed = true;
            myOut.close();
        }
    }

    private void writeFrameHeader(int first, int length) throws IOException
    {
        myOut.write(first);
        if (length < 126)
        {
            myOut.write(length);
        }
        else if (length <= 0xFFFF)
        {
            myOut.write(126);
            myOut.write(length >>> 8);
            myOut.write(length);
        }
        else
        {
            myOut.write(127);
            for (int shift = 56; shift >= 0; shift -= 8)
            {
                myOut.write((int) ((long) length >>> shift));
            }
        }
    }

    private void checkOpen() throws IOException
    {
        if (isClosed)
        {
            throw new IOException("Stream closed");
        }
    }
}
