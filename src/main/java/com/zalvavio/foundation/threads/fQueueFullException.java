package com.zalvavio.foundation.threads;

/**
 * Thrown when an event is written to a suspended (full) process queue and the
 * writer asked not to block.
 */
public class fQueueFullException extends Exception {

    private static final long serialVersionUID = 1L;

    public fQueueFullException(String message) {
        super(message);
    }
}
