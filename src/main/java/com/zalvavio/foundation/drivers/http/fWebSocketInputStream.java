package com.zalvavio.foundation.drivers.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads WebSocket frames (RFC 6455) from a client and gives back their payload as one stream of
 * bytes: data frames are unmasked and joined, control frames go to the protocol handler. After a
 * close frame, or the end of the underlying stream, reads return -1 once the payload is used up.
 */
public class fWebSocketInputStream extends InputStream
{
    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private final InputStream myIn;
    private final fWebSocketProtocol myProtocol;

    /** bytes read from the client not yet decoded (at most a partial frame after decoding) */
    private byte[] myRaw = new byte[1024];
    private int myRawLength;

    /** decoded payload not yet read */
    private byte[] myData = new byte[1024];
    private int myDataStart;
    private int myDataEnd;

    private boolean isEnd;
    private boolean isClosed;

    public fWebSocketInputStream(InputStream in, fWebSocketProtocol protocol)
    {
        myIn = in;
        myProtocol = protocol;
    }

    /**
     * Reads what the underlying stream has ready (at least one byte) and decodes the complete
     * frames among it.
     *
     * @throws IOException if the underlying stream fails or has ended, or a frame is invalid
     */
    public synchronized void readFromUnderlyingStream() throws IOException
    {
        if (isEnd)
        {
            throw new IOException("WebSocket stream has ended");
        }
        int wanted = Math.max(1, myIn.available());
        if (myRaw.length - myRawLength < wanted)
        {
            myRaw = Arrays.copyOf(myRaw, Math.max(myRaw.length * 2, myRawLength + wanted));
        }
        int read = myIn.read(myRaw, myRawLength, wanted);
        if (read < 0)
        {
            isEnd = true;
            throw new IOException("WebSocket connection closed by the client");
        }
        myRawLength += read;
        decodeFrames();
    }

    private void decodeFrames() throws IOException
    {
        while (!isEnd && myRawLength >= 2)
        {
            int opcode = myRaw[0] & 0x0F;
            boolean masked = (myRaw[1] & 0x80) != 0;
            long length = myRaw[1] & 0x7F;
            int pos = 2;
            if (length == 126)
            {
                if (myRawLength < 4)
                {
                    return;
                }
                length = ((myRaw[2] & 0xFF) << 8) | (myRaw[3] & 0xFF);
                pos = 4;
            }
            else if (length == 127)
            {
                if (myRawLength < 10)
                {
                    return;
                }
                length = 0;
                for (int i = 2; i < 10; i++)
                {
                    length = (length << 8) | (myRaw[i] & 0xFF);
                }
                pos = 10;
            }
            if (length < 0 || length > Integer.MAX_VALUE - 16)
            {
                throw new IOException("WebSocket frame too large: " + length);
            }
            int maskPos = pos;
            if (masked)
            {
                pos += 4;
            }
            int end = pos + (int) length;
            if (myRawLength < end)
            {
                return; // wait for the rest of the frame
            }
            if (masked)
            {
                for (int i = pos; i < end; i++)
                {
                    myRaw[i] ^= myRaw[maskPos + ((i - pos) & 3)];
                }
            }
            switch (opcode)
            {
                case OP_CONTINUATION:
                case OP_TEXT:
                case OP_BINARY:
                    append(myRaw, pos, end - pos);
                    break;
                case OP_CLOSE:
                    isEnd = true;
                    myProtocol.closeReceived();
                    break;
                case OP_PING:
                    myProtocol.pingReceived();
                    break;
                case OP_PONG:
                    myProtocol.pongReceived();
                    break;
                default:
                    throw new IOException("Unknown WebSocket opcode " + opcode);
            }
            System.arraycopy(myRaw, end, myRaw, 0, myRawLength - end);
            myRawLength -= end;
        }
    }

    private void append(byte[] b, int off, int len)
    {
        if (myDataStart > 0 && myData.length - myDataEnd < len)
        {
            System.arraycopy(myData, myDataStart, myData, 0, myDataEnd - myDataStart);
            myDataEnd -= myDataStart;
            myDataStart = 0;
        }
        if (myData.length - myDataEnd < len)
        {
            myData = Arrays.copyOf(myData, Math.max(myData.length * 2, myDataEnd + len));
        }
        System.arraycopy(b, off, myData, myDataEnd, len);
        myDataEnd += len;
    }

    @Override
    public synchronized int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    /**
     * Blocks until payload is decoded, reading frames from the underlying stream as needed.
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        while (myDataStart == myDataEnd)
        {
            if (isClosed)
            {
                throw new IOException("Stream closed");
            }
            if (isEnd)
            {
                return -1;
            }
            try
            {
                readFromUnderlyingStream();
            }
            catch (IOException e)
            {
                if (isEnd && myDataStart == myDataEnd)
                {
                    return -1;
                }
                throw e;
            }
        }
        int count = Math.min(len, myDataEnd - myDataStart);
        System.arraycopy(myData, myDataStart, b, off, count);
        myDataStart += count;
        return count;
    }

    @Override
    public synchronized int available()
    {
        return myDataEnd - myDataStart;
    }

    @Override
    public synchronized void close() throws IOException
    {
        isClosed = true;
        myIn.close();
    }
}
