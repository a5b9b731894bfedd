package com.zalvavio.foundation.drivers;

/**
 * Told by an asynchronous output stream when the data it was given has been written out, so the
 * writer may send more.
 */
public interface fWriteReadyCallback
{
    void writeReady();
}
