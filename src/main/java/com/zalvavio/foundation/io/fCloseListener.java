package com.zalvavio.foundation.io;

/**
 * Told once when an fConnection closes, after its queue is closed and before its handler is.
 */
public interface fCloseListener
{
    void closed();
}
