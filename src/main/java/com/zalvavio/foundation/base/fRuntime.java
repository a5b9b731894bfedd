package com.zalvavio.foundation.base;

/**
 * Process wide settings of the foundation library.
 */
public final class fRuntime {

    /** Company name used in messages that ask the user to contact support. */
    public static String sCoName = "Northwind";

    /**
     * When true, writing to a write locked {@link fEventDictionary} throws an Error;
     * otherwise the attempt is only logged.
     */
    public static boolean sThrowErrorOnReadOnly = false;

    /** Set to true by a server process at start up, before its loggers are created. */
    public static boolean sIsServer = false;

    private fRuntime() {
    }

    /**
     * @return true if this process runs as a server
     */
    public static boolean isServer() {
        return sIsServer;
    }
}
