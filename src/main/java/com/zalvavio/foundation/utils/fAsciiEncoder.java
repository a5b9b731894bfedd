package com.zalvavio.foundation.utils;

import java.nio.charset.StandardCharsets;

/**
 * Writes numbers as ASCII digits, as HTTP headers carry them.
 */
public final class fAsciiEncoder {

    private fAsciiEncoder() {
    }

    /**
     * @param value
     *            the number, e.g. 1024
     * @return its decimal digits as ASCII bytes, e.g. "1024"
     */
    public static byte[] encodeInt(int value) {
        return Integer.toString(value).getBytes(StandardCharsets.US_ASCII);
    }
}
