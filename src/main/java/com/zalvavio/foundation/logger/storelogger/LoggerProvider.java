package com.zalvavio.foundation.logger.storelogger;

/**
 * Creates and manages the per-store trace loggers of an EventTraceLoggerContext: one log level for
 * all of them, size limits for each file and for the whole log folder.
 */
public interface LoggerProvider
{
    StoreLogConfigLevel getLogLevel();

    void setLogLevel(StoreLogConfigLevel level);

    /**
     * Gives the store logger the logger it should now write to, or none when tracing is off for it.
     */
    void updateStoreLogger(StoreLoggerImpl storeLogger);

    /**
     * @return the logger for the store, or null when tracing is not enabled for it
     */
    Logger getLogger(String storeId);

    void removeStoreLogger(String storeId);

    void flush();

    void close();

    void setMaxFileSizeMB(int maxSize);

    int getMaxFileSizeMB();

    void setMaxFolderSizeMB(int maxSize);

    int getMaxFolderSizeMB();
}
