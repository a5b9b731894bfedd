package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fDriver;

import java.util.concurrent.TimeUnit;

/**
 * A driver watched by an {@link fDriverConnectionMonitor}, with the time it was last refreshed.
 * The monitor closes the driver if it stays in the monitor longer than the monitor's timeout
 * after that time.
 */
public class fDriverMonitorEntry {
    protected fDriver myDriver;
    private volatile long myRefreshed;

    /**
     * @param driver the driver to watch; the entry counts as refreshed now
     */
    public fDriverMonitorEntry(fDriver driver) {
        myDriver = driver;
        refresh();
    }

    public fDriver getDriver() {
        return myDriver;
    }

    /**
     * Restarts the entry's time, as when a new request begins on the driver.
     */
    public void refresh() {
        myRefreshed = now();
    }

    /**
     * @return the milliseconds since the entry was last refreshed
     */
    long getAge() {
        return now() - myRefreshed;
    }

    private static long now() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }
}
