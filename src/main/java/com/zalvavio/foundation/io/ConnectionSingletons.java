/*
 * Values shared by every connection of the process.
 */
package com.zalvavio.foundation.io;

/**
 * Process-wide connection settings that event factories report to their connections.
 */
public final class ConnectionSingletons
{
    /**
     * Idle time in ms after which a connection sends a keep-alive: 60 s, the same period
     * fConnectionKeepAlive uses by default.
     */
    private static final long sKeepAlive = 60 * 1000L;

    private ConnectionSingletons()
    {
    }

    /**
     * @return the keep-alive period in ms.
     */
    public static long getKeepAlive()
    {
        return sKeepAlive;
    }
}
