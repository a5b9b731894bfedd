package com.zalvavio.foundation.memory;

/**
 * An object holding memory that it can give back. {@link fMemoryManager} calls releaseMemory on
 * its registered users, one at a time, while free memory is below its target.
 */
public interface fMemoryUser {

    String getName();

    /**
     * @return the bytes currently held
     */
    long getUsage();

    /**
     * Releases what memory can be released.
     * @param force release as much as possible rather than only what is idle
     * @return the number of items released
     */
    int releaseMemory(boolean force);
}
