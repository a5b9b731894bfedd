/*
 * HTTP/1.1 chunked transfer encoding over a response stream. Writes collect in a buffer; each flush
 * sends what was collected as one chunk (its length in hex, CRLF, the bytes, CRLF), and close sends
 * the last, empty chunk that ends the body.
 */
package com.zalvavio.foundation.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a response body in chunked transfer encoding.
 */
public class fChunkedOutputStream extends OutputStream
{
    private static final byte[] sCRLF = {'\r', '\n'};
    private static final byte[] sLastChunk = {'0', '\r', '\n', '\r', '\n'};

    private final OutputStream myOutputStream;
    private final ByteArrayOutputStream myChunk = new ByteArrayOutputStream();

    public fChunkedOutputStream(final OutputStream out)
    {
        myOutputStream = out;
    }

    public synchronized void write(final int b)
    {
        myChunk.write(b);
    }

    public synchronized void write(final byte[] b, final int off, final int len)
    {
        myChunk.write(b, off, len);
    }

    /**
     * Sends the collected bytes as one chunk; with nothing collected only flushes, since an empty
     * chunk would end the body.
     */
    public synchronized void flush() throws IOException
    {
        if (myChunk.size() > 0)
        {
            myOutputStream.write(Integer.toHexString(myChunk.size()).getBytes(StandardCharsets.US_ASCII));
            myOutputStream.write(sCRLF);
            myChunk.writeTo(myOutputStream);
            myOutputStream.write(sCRLF);
            myChunk.reset();
        }
        myOutputStream.flush();
    }

    /**
     * Sends what is left, then the last chunk, and closes the wrapped stream.
     */
    public synchronized void close() throws IOException
    {
        try
        {
            flush();
            myOutputStream.write(sLastChunk);
            myOutputStream.flush();
        }
        finally
        {
            myOutputStream.close();
        }
    }
}
