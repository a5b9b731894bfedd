package com.zalvavio.foundation.logger;

/**
 * Log levels of fLogging, from the most to the least verbose. The ordinal of each constant is the
 * matching fLogger int level (fLogger.sTrace = 0 ... fLogger.sLog = 6, fLogger.sOff = 7).
 */
public enum fLogLevel
{
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL, LOG, OFF;

    /**
     * Maps an fLogger int level to its constant. Values below sTrace let everything through in
     * fLogger, so they map to TRACE; values from sOff up let nothing through, so they map to OFF.
     */
    public static fLogLevel valueFrom(int level)
    {
        if (level <= fLogger.sTrace) return TRACE;
        if (level >= fLogger.sOff) return OFF;
        return values()[level];
    }
}
