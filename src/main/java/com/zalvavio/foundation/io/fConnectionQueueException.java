package com.zalvavio.foundation.io;

/**
 * Thrown to a writer when a connection's outbound queue stays full and nothing is being sent.
 */
public class fConnectionQueueException extends Exception
{
    private static final long serialVersionUID = 1L;

    public fConnectionQueueException(final String message)
    {
        super(message);
    }
}
