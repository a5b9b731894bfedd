package com.zalvavio.foundation.drivers.http;

/**
 * A 64 bit hash of a run of bytes (FNV-1a), used to turn session cookies into map keys.
 */
public final class ByteArrayHash
{
    private static final long sOffsetBasis = 0xcbf29ce484222325L;
    private static final long sPrime = 0x100000001b3L;

    private ByteArrayHash()
    {
    }

    public static long hash(byte[] data)
    {
        return hash(data, 0, data.length);
    }

    public static long hash(byte[] data, int offset, int length)
    {
        long hash = sOffsetBasis;
        for (int i = offset; i < offset + length; i++)
        {
            hash ^= data[i] & 0xFF;
            hash *= sPrime;
        }
        return hash;
    }
}
