package com.zalvavio.foundation.utils;

/**
 * Base64 encoding (RFC 4648, with padding), as HTTP headers carry it.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @return the bytes Base64 encoded
     */
    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
