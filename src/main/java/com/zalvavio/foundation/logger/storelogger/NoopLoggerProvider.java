package com.zalvavio.foundation.logger.storelogger;

/**
 * Used when the configured provider class cannot be loaded: tracing stays OFF and no store gets a
 * logger. Only the size limits are kept, so that they read back as set.
 */
class NoopLoggerProvider implements LoggerProvider
{
    private int maxFileSizeMB = 10;
    private int maxFolderSizeMB = 1024;

    NoopLoggerProvider(EventTraceLoggerContext loggerContext)
    {
    }

    @Override
    public StoreLogConfigLevel getLogLevel()
    {
        return StoreLogConfigLevel.OFF;
    }

    @Override
    public void setLogLevel(StoreLogConfigLevel level)
    {
    }

    @Override
    public void updateStoreLogger(StoreLoggerImpl storeLogger)
    {
        storeLogger.setLoggerObject(null);
    }

    @Override
    public Logger getLogger(String storeId)
    {
        return null;
    }

    @Override
    public void removeStoreLogger(String storeId)
    {
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void setMaxFileSizeMB(int maxSize)
    {
        maxFileSizeMB = maxSize;
    }

    @Override
    public int getMaxFileSizeMB()
    {
        return maxFileSizeMB;
    }

    @Override
    public void setMaxFolderSizeMB(int maxSize)
    {
        maxFolderSizeMB = maxSize;
    }

    @Override
    public int getMaxFolderSizeMB()
    {
        return maxFolderSizeMB;
    }
}
