package com.zalvavio.foundation.drivers.jdk;

/**
 * Makes a polling thread wait briefly between attempts.
 */
public interface fThreadWait
{
    /**
     * Waits for about the given milliseconds, scaled by {@link fJDKHelper#sNanoMultiplier}: a
     * multiplier of 0 turns the wait into a yield, for the lowest latency.
     */
    void park(long millis);
}
