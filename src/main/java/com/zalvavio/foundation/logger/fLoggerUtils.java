package com.zalvavio.foundation.logger;

import java.io.PrintStream;

/**
 * Helpers on fLogging instances.
 */
public final class fLoggerUtils
{
    private fLoggerUtils()
    {
    }

    /**
     * Sends a logger's output to the given stream instead, closing the current file (or stream)
     * first. Only the default fLogger-based logger has an output of its own; a logger backed by
     * log4j2 or logback writes where that framework's configuration says, so it is left as it is.
     */
    public static void redirectLogger(fLogging logging, PrintStream ps)
    {
        if (logging instanceof fLoggerAdapter)
        {
            ((fLoggerAdapter) logging).getLogger().setOut(ps);
        }
    }
}
