package com.zalvavio.foundation.drivers;

/**
 * A driver that hands out (vends) other drivers, such as a server driver handing out the
 * connections it accepts. The vended drivers report their traffic to it and remove themselves
 * when they close.
 */
public interface fVendorDriver
{
    /**
     * @return the traffic counters of the drivers vended
     */
    fUsage getUsage();

    /**
     * A vended driver has closed.
     */
    void remove(fDriver driver);
}
