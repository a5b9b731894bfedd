package com.zalvavio.foundation.drivers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes read and written by the connections of one server driver (when bandwidth
 * monitoring is enabled, see fConnectionDetails.sAllowBandwidthMonitoring).
 */
public class fUsage
{
    private final String myName;
    private final AtomicLong myRead = new AtomicLong();
    private final AtomicLong myWritten = new AtomicLong();
    private volatile boolean isClosed = false;

    /**
     * @param name the name of the server driver counted
     */
    public fUsage(String name)
    {
        myName = name;
    }

    public void updateRead(int bytes)
    {
        if (!isClosed)
        {
            myRead.addAndGet(bytes);
        }
    }

    public void updateWrite(int bytes)
    {
        if (!isClosed)
        {
            myWritten.addAndGet(bytes);
        }
    }

    /**
     * Stops counting; the server driver has closed.
     */
    public void close()
    {
        isClosed = true;
    }

    @Override
    public String toString()
    {
        return myName + ": read=" + myRead.get() + " written=" + myWritten.get();
    }
}
