/*
 * Checked exception a collector throws when it cannot gather content, optionally carrying the
 * underlying cause.
 */
package com.zallador.um.tools.diagnostic.collector;

/**
 * Exception indicating failure while collecting contents
 */
public class CollectorException extends Exception {
    public CollectorException(String message) {
        super(message);
    }

    public CollectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
