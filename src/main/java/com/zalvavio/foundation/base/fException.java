package com.zalvavio.foundation.base;

/**
 * General checked exception of the foundation library (drivers, stores, connections).
 * The underlying failure, when there is one, is kept as the cause.
 */
public class fException extends Exception {

    private static final long serialVersionUID = 1L;

    public fException(String message) {
        super(message);
    }

    public fException(Throwable cause) {
        super(cause);
    }

    public fException(String message, Throwable cause) {
        super(message, cause);
    }
}
