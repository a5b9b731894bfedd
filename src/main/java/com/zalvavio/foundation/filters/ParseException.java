package com.zalvavio.foundation.filters;

/**
 * Raised when a selector string cannot be parsed into a filter; the message says what was expected and
 * where.
 */
public class ParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ParseException(String message)
    {
        super(message);
    }
}
