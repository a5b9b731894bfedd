package com.zalvavio.foundation.logger;

/**
 * Receives every line a logger writes, already formatted.
 */
public interface fLogListener
{
    void report(String message);

    /**
     * @param level the fLogger level of the line, fLogger.sTrace (0) to fLogger.sLog (6)
     * @param message the formatted line
     */
    void report(int level, String message);
}
