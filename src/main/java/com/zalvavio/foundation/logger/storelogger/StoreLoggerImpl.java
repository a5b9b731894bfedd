package com.zalvavio.foundation.logger.storelogger;

/**
 * A store's trace log, writing to the Logger its LoggerProvider currently gives it
 * (updateStoreLogger); with none, tracing is off for the store and nothing is written.
 */
public class StoreLoggerImpl implements StoreLogger
{
    private final String myLoggerName;
    private volatile Logger myLogger;

    /**
     * @param loggerName the store id, which names the logger the provider gives it
     */
    public StoreLoggerImpl(String loggerName)
    {
        myLoggerName = loggerName;
    }

    public String getLoggerName()
    {
        return myLoggerName;
    }

    public Logger getLoggerObject()
    {
        return myLogger;
    }

    public void setLoggerObject(Logger logger)
    {
        myLogger = logger;
    }

    @Override
    public boolean isTraceEnabled()
    {
        Logger logger = myLogger;
        return logger != null && logger.isTraceEnabled();
    }

    @Override
    public boolean isInfoEnabled()
    {
        Logger logger = myLogger;
        return logger != null && logger.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled()
    {
        Logger logger = myLogger;
        return logger != null && logger.isWarnEnabled();
    }

    @Override
    public void trace(String message, String className)
    {
        Logger logger = myLogger;
        if (logger != null) logger.trace(className + ": " + message);
    }

    @Override
    public void info(String message, String className)
    {
        Logger logger = myLogger;
        if (logger != null) logger.info(className + ": " + message);
    }

    @Override
    public void warn(String message, String className)
    {
        Logger logger = myLogger;
        if (logger != null) logger.warn(className + ": " + message);
    }
}
