package com.zalvavio.foundation.utils;

/**
 * Reads numbers written as ASCII digits straight from a byte buffer, as in
 * HTTP headers, without making a String.
 */
public final class fAsciiByteArrayToPrimitiveType {

    private fAsciiByteArrayToPrimitiveType() {
    }

    /**
     * Reads the decimal digits starting at offset. Reading stops at the first
     * byte that is not a digit, after length bytes or at the end of the
     * buffer, whichever comes first.
     * 
     * @param buffer
     *            the bytes
     * @param offset
     *            where the digits start
     * @param length
     *            the most bytes to read
     * @return the number, or -1 if there is no digit at offset
     */
    public static int convertToInt(byte[] buffer, int offset, int length) {
        int end = Math.min(buffer.length, offset + length);
        int value = 0;
        int i = offset;
        while (i < end && buffer[i] >= '0' && buffer[i] <= '9') {
            value = value * 10 + (buffer[i] - '0');
            i++;
        }
        return i == offset ? -1 : value;
    }
}
