/*
 * The two number encodings shared by fEventOutputStream and fEventInputStream. Native values are
 * fixed-width and big-endian (most significant byte first). Compressed values are zig-zag mapped
 * (so small negative numbers stay short) and then written in 7-bit groups, least significant group
 * first, with the top bit of each byte set while more bytes follow: an int takes 1 to 5 bytes, a
 * long 1 to 10.
 */
package com.zalvavio.foundation.io;

import java.io.IOException;

/**
 * Encoding and decoding of native and compressed numbers for the event streams.
 */
public final class fEventStreamConstants
{
    /**
     * Most bytes a compressed value can take: 64 bits in 7-bit groups.
     */
    public static final int sMaxCompressedSize = 10;

    private fEventStreamConstants()
    {
    }

    /**
     * Encodes a value in the compressed form.
     * @param value the value; ints are passed sign-extended, and then take at most 5 bytes.
     * @param buffer receives the encoded bytes from index 0; must hold the result.
     * @return the number of bytes written to buffer.
     */
    public static int encodeCompressed(final long value, final byte[] buffer)
    {
        // Zig-zag: 0,-1,1,-2,2... become 0,1,2,3,4..., so the sign costs a single bit.
        long zigzag = (value << 1) ^ (value >> 63);
        int len = 0;
        while ((zigzag & ~0x7FL) != 0)
        {
            buffer[len++] = (byte) ((zigzag & 0x7F) | 0x80);
            zigzag >>>= 7;
        }
        buffer[len++] = (byte) zigzag;
        return len;
    }

    /**
     * Reads one compressed value from the stream, one byte at a time.
     * @param tmp one-byte scratch buffer.
     * @param in the stream to read from; its byte count and pushback apply.
     * @return the decoded value; callers narrow it to int, short or float bits.
     * @throws IOException if the stream fails or the value runs past 10 bytes.
     */
    public static long decodeCompressed(final byte[] tmp, final fEventInputStream in) throws IOException
    {
        long zigzag = 0;
        int shift = 0;
        while (true)
        {
            in.readComplete(tmp, 1);
            final int b = tmp[0];
            zigzag |= ((long) (b & 0x7F)) << shift;
            if ((b & 0x80) == 0)
            {
                break;
            }
            shift += 7;
            if (shift > 63)
            {
                throw new IOException("IO : Malformed compressed value");
            }
        }
        return (zigzag >>> 1) ^ -(zigzag & 1);
    }

    /**
     * Writes the low len bytes of value big-endian into buffer[0..len).
     */
    public static void encodeNative(final long value, final int len, final byte[] buffer)
    {
        for (int x = 0; x < len; x++)
        {
            buffer[x] = (byte) (value >>> ((len - 1 - x) * 8));
        }
    }

    /**
     * Reads len big-endian bytes from buffer[0..len). The result is not sign-extended: callers
     * cast it to the width they wrote (short, int), which restores the sign.
     */
    public static long decodeNative(final int len, final byte[] buffer)
    {
        long value = 0;
        for (int x = 0; x < len; x++)
        {
            value = (value << 8) | (buffer[x] & 0xFF);
        }
        return value;
    }
}
