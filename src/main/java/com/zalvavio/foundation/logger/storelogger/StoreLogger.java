package com.zalvavio.foundation.logger.storelogger;

/**
 * The trace log of one store as the store's classes use it; each line names the class that wrote it.
 */
public interface StoreLogger
{
    boolean isTraceEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    void trace(String message, String className);

    void info(String message, String className);

    void warn(String message, String className);
}
