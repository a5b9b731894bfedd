/*
 * Declares a per-store trace logger with level tests, writes at a given StoreLogConfigLevel and
 * writes per level.
 */
package com.zalvavio.foundation.logger.storelogger;

/**
 * A trace logger for one store, as a LoggerProvider creates it.
 */
public interface Logger
{
    boolean isTraceEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    /**
     * StoreLogConfigLevel has only OFF, INFO and TRACE; warn and error have no matching level
     * there.
     */
    boolean isEnabled(StoreLogConfigLevel level);

    void log(StoreLogConfigLevel level, String message);

    void log(StoreLogConfigLevel level, String message, Throwable t);

    void trace(String message);

    void trace(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
