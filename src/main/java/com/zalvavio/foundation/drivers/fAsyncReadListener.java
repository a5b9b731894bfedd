package com.zalvavio.foundation.drivers;

import java.io.IOException;

/**
 * Told by a driver that supports asynchronous reading when data has arrived on it, and when it
 * has closed. See {@link fDriver#registerListener(fAsyncReadListener)}.
 */
public interface fAsyncReadListener
{
    /**
     * Data is waiting on the driver's input stream. Drivers that pause reading while the
     * listener is told expect {@link fDriver#resumeReading()} once it has read.
     *
     * @throws IOException if reading the data fails
     */
    void dataReady() throws IOException;

    /**
     * The driver has closed.
     */
    void close();
}
