package com.zalvavio.foundation.utils;

import java.nio.charset.StandardCharsets;

/**
 * Converts between Strings and the UTF-8 bytes that carry them in events,
 * store files and protocol headers.
 */
public final class fStringByteConverter {

    private fStringByteConverter() {
    }

    /**
     * @return the UTF-8 bytes of s
     */
    public static byte[] convert(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the String the UTF-8 bytes carry
     */
    public static String convert(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return the String that length UTF-8 bytes from offset carry
     */
    public static String convert(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }
}
