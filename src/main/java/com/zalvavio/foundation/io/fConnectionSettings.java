/*
 * Process-wide settings for connections and the drivers under them: the outbound queue's water
 * marks and the limits after which a connection queue listener is told about slow writes, the
 * write handler type fConnection picks by default, keep-alive tolerance, socket connect timeout,
 * the client certificate alias and HTTP cookie handling.
 */
package com.zalvavio.foundation.io;

/**
 * Connection settings shared by every fConnection.
 */
public final class fConnectionSettings
{
    /**
     * Write handler type used when a constructor does not name one: 1 or 5 queued, 2 direct,
     * 4 flush, anything else the peak handler (fConnection.createWriteHandler).
     */
    public static int sMyWriteHandlerType = 3;

    /**
     * Lets the write handler type apply to drivers that cannot write asynchronously, which
     * otherwise always get the queued handler.
     */
    public static boolean sAllowWriteHandlerOverride = false;

    /**
     * Writes per second, over all connections, above which every peak write handler defers its
     * flushes; zero or less turns this off.
     */
    public static long sMyMaxNoOfEventsPerSecond = 0;

    /**
     * Keep-alive periods without anything received after which a connection is closed; zero or
     * less turns the check off.
     */
    public static int sPermittedMissedKeepAlives = 0;

    /**
     * Alias of the client certificate to present on SSL connections, or null for the key store's
     * default choice.
     */
    public static String sCertificateAlias = null;

    /** Queued events at which writers are held (the queue is suspended). */
    private static final int sHWMark = 5000;
    /** Queued events at which held writers are released again. */
    private static final int sLWMark = 1000;
    /** ms a writer may wait to get at the queue before the listener is told. */
    private static final int sAccessWaitLimit = 1000;
    /** ms a whole write may take before the listener is told. */
    private static final int sPushWaitLimit = 5000;
    /** ms a writer may be blocked on a full queue before the listener is told. */
    private static final int sBlockLimit = 10000;
    /** Multiple of sBlockLimit after which a blocked queue that sends nothing fails the write. */
    private static final int sBlockWeighting = 3;
    /** ms allowed for a socket connect and the first read. */
    private static final int sSocketConnectTimeout = 30000;
    /** Whether HTTP drivers keep and return cookies set by the server. */
    private static final boolean sHonour3rdPartyCookies = false;

    private fConnectionSettings()
    {
    }

    public static int getHWMark()
    {
        return sHWMark;
    }

    public static int getLWMark()
    {
        return sLWMark;
    }

    public static int getAccessWaitLimit()
    {
        return sAccessWaitLimit;
    }

    public static int getPushWaitLimit()
    {
        return sPushWaitLimit;
    }

    public static int getBlockLimit()
    {
        return sBlockLimit;
    }

    public static int getBlockWeighting()
    {
        return sBlockWeighting;
    }

    public static int getSocketConnectTimeout()
    {
        return sSocketConnectTimeout;
    }

    public static boolean getHonour3rdPartyCookies()
    {
        return sHonour3rdPartyCookies;
    }
}
