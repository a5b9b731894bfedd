/*
 * Writes per-store trace logs through Log4j2, using one shared LoggerContext that starts from a
 * NullConfiguration and gains a logger and a rolling file appender for each store. getLogger asks
 * the owning EventTraceLoggerContext whether a store is enabled. It then either creates or reuses
 * the store's logger through getOrCreateStoreTraceLogger, or tears it down through
 * removeStoreTraceLoggerFromConfig. Structural changes, flush and close all synchronize on the
 * static loggerConfigLock. The level is kept per instance, while the size limits are static,
 * shared by every provider and read only when an appender is built. Log4J2Logger exposes a Log4j
 * logger through the module's Logger interface.
 */
package com.zalvavio.foundation.logger.storelogger;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileSize;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.NullConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;

class Log4J2LoggerProvider implements LoggerProvider
{
    private static final boolean USE_SYNC_LOGGER = true;
    /**
     * Appenders buffer 32 KB and don't flush on each event; the context's scheduled task calls
     * flush to write the buffers out.
     */
    private static final boolean IMMEDIATE_FLUSH = false;
    private static final int BUFFER_IO_SIZE = 32 * 1024;

    /**
     * These limits are shared by all instances. Changing them affects only appenders built
     * afterwards, so existing appenders keep the policy they were built with.
     */
    private static int maxFilesPerStore = 100;
    private static int maxFileSizeMB = 10;
    private static int maxFolderSizeMB = 1024;
    private static final String LOG_PATTERN = "[%d][%p][%m]%n";
    private static final Object loggerConfigLock = new Object();

    protected Level logLevel = Level.OFF;
    protected StoreLogConfigLevel externalLogLevel = StoreLogConfigLevel.OFF;
    protected EventTraceLoggerContext loggerContext;

    /**
     * This context is static, so every provider shares it, and close on any provider closes it for
     * all of them.
     */
    static final LoggerContext log4jCtx = initLog4JContext();

    public Log4J2LoggerProvider(EventTraceLoggerContext loggerContext)
    {
        this.loggerContext = loggerContext;
    }

    private static LoggerContext initLog4JContext()
    {
        // A NullConfiguration has no appenders of its own, so only the store loggers added later
        // write files. If initialisation returns null, the error is only logged and the field
        // stays null.
        LoggerContext loggerContext = Configurator.initialize(null, new NullConfiguration());
        if (loggerContext == null)
        {
            fConstants.logger.error(new Exception("Store Trace Logger's Log4J Context can't be loaded"));
        }
        return loggerContext;
    }

    private static void removeStoreTraceLoggerFromConfig(String storeId)
    {
        final Configuration config = log4jCtx.getConfiguration();
        // The existence check runs without the lock; the appender walk and config changes below
        // hold it.
        if (loggerExists(storeId, config))
        {
            fConstants.logger.log("Rolling trace log files over for " + storeId);

            synchronized (loggerConfigLock)
            {
                org.apache.logging.log4j.core.Logger storeTraceLogger = log4jCtx.getLogger(storeId);
                for (Map.Entry<String, Appender> storeAppender : storeTraceLogger.getAppenders().entrySet())
                {
                    Appender appender = storeAppender.getValue();
                    if (appender instanceof RollingRandomAccessFileAppender)
                    {
                        // The rollover runs first so the current trace.log content is archived
                        // into a zip. The appender is then detached and its manager closed,
                        // releasing the file before the now-empty trace.log is deleted.
                        RollingRandomAccessFileAppender rFileLogger = (RollingRandomAccessFileAppender) appender;
                        // roll over before closing
                        rFileLogger.getManager().rollover();

                        // detach and close
                        storeTraceLogger.removeAppender(rFileLogger);
                        rFileLogger.getManager().close();

                        // clean up the last file
                        new File(rFileLogger.getFileName()).delete();
                    }
                }

                // remove logger
                config.removeLogger(storeId);
                // Removing the LoggerConfig and calling updateLoggers makes loggers already handed
                // out pick up the removal.
                log4jCtx.updateLoggers();
            }
        }
    }

    private static org.apache.logging.log4j.Logger getOrCreateStoreTraceLogger(String storeId, String logPath,
        Level logLevel)
    {
        final Configuration config = log4jCtx.getConfiguration();
        // This is double-checked creation. The fast path skips the lock, and the recheck inside
        // the lock stops two threads from both building appenders for one store's file. Both paths
        // apply the current level to an existing logger.
        if (loggerExists(storeId, config))
        {
            // apply the current log level to the existing logger
            Configurator.setLevel(storeId, logLevel);
            return log4jCtx.getLogger(storeId);
        }

        synchronized (loggerConfigLock)
        {
            if (loggerExists(storeId, config))
            {
                Configurator.setLevel(storeId, logLevel);
                return log4jCtx.getLogger(storeId);
            }

            // Each store gets its own directory, created with any missing parents. For example,
            // logPath "/logs" and store "/s1" give "/logs/s1/trace.log".
            File storeLogDir = new File(logPath, storeId);
            storeLogDir.mkdirs();

            // Zip archives anywhere under the whole log root count together, not just this
            // store's, and the rollover's delete action removes those past maxFolderSizeMB in
            // total. The limit is fixed into the condition at build time.
            IfFileName ifFileName = IfFileName.createNameCondition("**/*.zip", null,
                new PathCondition[]
                {
                IfAccumulatedFileSize.createFileSizeCondition(maxFolderSizeMB + "MB", new PathCondition[0])});

            DeleteAction deleteAction = DeleteAction.createDeleteAction(logPath,

                true, Integer.MAX_VALUE, false, null,

                new PathCondition[]
                { ifFileName}, null, config);

            // Keeps up to maxFilesPerStore indexed archives per store (100 by default), in
            // addition to the folder-size deletion.
            DefaultRolloverStrategy rolloverStrategy = DefaultRolloverStrategy.newBuilder()

                .withMax(String.valueOf(maxFilesPerStore))

                .withCustomActions(new Action[]
                { deleteAction})

                .build();

            // trace.log rolls into trace-N.log.zip when it reaches maxFileSizeMB (10 MB by
            // default). The .zip suffix makes Log4j compress the archive, and append mode keeps an
            // existing trace.log's content.
            RollingRandomAccessFileAppender rFileLogger = RollingRandomAccessFileAppender.newBuilder()

                .setName(storeId)

                .withFileName(storeLogDir.getAbsolutePath() + File.separator + "trace.log")

                .withFilePattern(storeLogDir.getAbsolutePath() + File.separator + "trace-%i.log.zip")

                .withPolicy(SizeBasedTriggeringPolicy.createPolicy(maxFileSizeMB + "MB"))

                .withAppend(true)

                .withImmediateFlush(IMMEDIATE_FLUSH)

                .withBufferSize(BUFFER_IO_SIZE)

                .setLayout(PatternLayout.newBuilder().withPattern(LOG_PATTERN).build())

                .withStrategy(rolloverStrategy)

                .build();

            // The appender is started before it is attached, so it can accept events as soon as
            // the logger is live.
            rFileLogger.start();

            // Additivity is false, so store events don't reach the root logger. The appender is
            // added at ALL so that only the logger's own level filters events.
            LoggerConfig storeLoggerConfig = new LoggerConfig(storeId, logLevel, false);
            storeLoggerConfig.addAppender(rFileLogger, Level.ALL, null);
            config.addLogger(storeId, storeLoggerConfig);

            config.start();
            // Pushes the new configuration to existing logger objects so getLogger returns one
            // wired to the new appender.
            log4jCtx.updateLoggers(config);
        }
        return log4jCtx.getLogger(storeId);
    }

    private static boolean loggerExists(String storeId, Configuration config)
    {
        return (storeId != null) && config.getLoggers().containsKey(storeId);
    }

    @Override
    public StoreLogConfigLevel getLogLevel()
    {
        return externalLogLevel;
    }

    /**
     * This private overload is used by applyConfigChange. On a change it updates both level fields
     * and reruns setEnabledStores with the context's current list.
     */
    private void setLogLevel(Level newLevel)
    {
        if (!newLevel.equals(logLevel))
        {
            logLevel = newLevel;
            externalLogLevel = fromLog4jLevel(logLevel);
            loggerContext.setEnabledStores(loggerContext.getEnabledStores());
        }
    }

    @Override
    public void setLogLevel(StoreLogConfigLevel newLevel)
    {
        // TRACE maps to ALL, and a level that maps to the current one changes nothing. Store
        // loggers that already exist get the new level only when the fast path of
        // getOrCreateStoreTraceLogger runs for them again.
        Level log4jLevel = toLog4jLevel(newLevel);
        if (!log4jLevel.equals(logLevel))
        {
            logLevel = log4jLevel;
            externalLogLevel = fromLog4jLevel(logLevel);
            loggerContext.setEnabledStores(loggerContext.getEnabledStores());
        }
    }

    @Override
    public final void updateStoreLogger(StoreLoggerImpl storeLogger)
    {
        // A disabled store gets a null logger object. Because getLogger builds a new wrapper on
        // every call, the object is replaced only when it wraps a different Log4j logger.
        // Synchronizing on storeLogger keeps the comparison and the set together.
        if (storeLogger == null)
        {
            throw new IllegalArgumentException("StoreLogger must not be null");
        }

        Log4J2Logger l4jLogger = getLogger(storeLogger.getLoggerName());
        if (l4jLogger == null)
        {
            storeLogger.setLoggerObject(null);
        }
        else
        {
            synchronized (storeLogger)
            {
                if (!l4jLogger.equals(storeLogger.getLoggerObject()))
                {
                    storeLogger.setLoggerObject(l4jLogger);
                }
            }
        }
    }

    @Override
    public final Log4J2Logger getLogger(String storeId)
    {
        // Side effect: for a disabled store, the Log4j logger is removed, its file is rolled into
        // an archive and trace.log is deleted. Otherwise a new wrapper is built using the
        // context's log path and the current level.
        if (!loggerContext.isLoggingEnabledForStore(storeId))
        {
            removeStoreLogger(storeId);
            return null;
        }
        return new Log4J2Logger(getOrCreateStoreTraceLogger(storeId, loggerContext.getLogPath(), logLevel));
    }

    @Override
    public void removeStoreLogger(String storeId)
    {
        removeStoreTraceLoggerFromConfig(storeId);
    }

    @Override
    public void flush()
    {
        // Flushes every rolling appender's buffer under the lock, so no logger is added or removed
        // meanwhile. A warning fires when elapsed ticks exceed 5000, and the reported value is
        // integer elapsed/1000, so 7300 prints 7.
        synchronized (loggerConfigLock)
        {
            long startTime = fTimer.getTicks();
            int appenderCount = 0;
            for (LoggerConfig loggerConfig : log4jCtx.getConfiguration().getLoggers().values())
            {
                for (Appender storeAppender : loggerConfig.getAppenders().values())
                {
                    if (storeAppender instanceof RollingRandomAccessFileAppender)
                    {
                        RollingRandomAccessFileAppender rAppender = (RollingRandomAccessFileAppender) storeAppender;
                        appenderCount++;
                        rAppender.getManager().flush();
                    }
                }
            }

            if (fConstants.logger.isWarningEnabled())
            {
                long elapsedTime = fTimer.getTicks() - startTime;
                if (elapsedTime > 5000)
                {
                    fConstants.logger.warn("Trace Logging flush took more then 5 seconds: " + elapsedTime / 1000 + ". "
                        + appenderCount + " loggers flushed.");
                }
            }
        }
    }

    @Override
    public void close()
    {
        synchronized (loggerConfigLock)
        {
            log4jCtx.close();
        }
    }

    private void applyConfigChange()
    {
        // Sets the level to OFF and back; each step is a change that reruns setEnabledStores. When
        // the level is already OFF, both calls do nothing.
        Level temp = logLevel;
        setLogLevel(Level.OFF);
        setLogLevel(temp);
    }

    @Override
    public void setMaxFileSizeMB(int maxSize)
    {
        maxFileSizeMB = maxSize;
        applyConfigChange();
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
        applyConfigChange();
    }

    @Override
    public int getMaxFolderSizeMB()
    {
        return maxFolderSizeMB;
    }

    /**
     * The default branch covers any other constant. TRACE maps to ALL so that every event level
     * passes.
     */
    private static Level toLog4jLevel(StoreLogConfigLevel eventTracingLevel)
    {
        switch (eventTracingLevel)
        {
        default:
        case OFF:
            return Level.OFF;
        case INFO:
            return Level.INFO;
        case TRACE:
            return Level.ALL;
        }
    }

    private static StoreLogConfigLevel fromLog4jLevel(Level level)
    {
        // Any standard level other than OFF, INFO and ALL reads back as OFF; for example, DEBUG
        // gives OFF.
        switch (level.getStandardLevel())
        {
        default:
        case OFF:
            return StoreLogConfigLevel.OFF;
        case INFO:
            return StoreLogConfigLevel.INFO;
        case ALL:
            return StoreLogConfigLevel.TRACE;
        }
    }

    /**
     * Delegates every call to one Log4j logger, mapping StoreLogConfigLevel through toLog4jLevel.
     * The constructor rejects null.
     */
    public class Log4J2Logger implements Logger
    {
        private final org.apache.logging.log4j.Logger logger;

        Log4J2Logger(org.apache.logging.log4j.Logger loggerInstance)
        {
            if (loggerInstance == null)
            {
                throw new IllegalArgumentException("Logger must not be null");
            }
            logger = loggerInstance;
        }

        @Override
        public boolean isTraceEnabled()
        {
            return logger.isTraceEnabled();
        }

        @Override
        public boolean isInfoEnabled()
        {
            return logger.isInfoEnabled();
        }

        @Override
        public boolean isWarnEnabled()
        {
            return logger.isWarnEnabled();
        }

        @Override
        public boolean isErrorEnabled()
        {
            return logger.isErrorEnabled();
        }

        @Override
        public boolean isEnabled(StoreLogConfigLevel level)
        {
            return logger.isEnabled(toLog4jLevel(level));
        }

        @Override
        public void log(StoreLogConfigLevel level, String message)
        {
            logger.log(toLog4jLevel(level), message);

        }

        @Override
        public void log(StoreLogConfigLevel level, String message, Throwable t)
        {
            logger.log(toLog4jLevel(level), message, t);
        }

        @Override
        public void trace(String message)
        {
            logger.trace(message);
        }

        @Override
        public void trace(String message, Throwable t)
        {
            logger.trace(message, t);
        }

        @Override
        public void info(String message)
        {
            logger.info(message);
        }

        @Override
        public void info(String message, Throwable t)
        {
            logger.info(message, t);
        }

        @Override
        public void warn(String message)
        {
            logger.warn(message);
        }

        @Override
        public void warn(String message, Throwable t)
        {
            logger.warn(message, t);
        }

        @Override
        public void warn(Throwable t)
        {
            logger.warn(t);
        }

        @Override
        public void error(String message)
        {
            logger.error(message);
        }

        @Override
        public void error(String message, Throwable t)
        {
            logger.error(message, t);
        }

        @Override
        public void error(Throwable t)
        {
            logger.error(t);
        }

        /**
         * Equality depends only on the wrapped logger, which lets updateStoreLogger tell a new
         * wrapper around the same logger from a real change.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof Log4J2Logger))
            {
                return false;
            }
            Log4J2Logger other = (Log4J2Logger) obj;
            return logger.equals(other.logger);
        }

        @Override
        public int hashCode()
        {
            // The hash is 31 * 17 plus the logger's hash, consistent with equals comparing only
            // the wrapped logger.
            int h = 17;
            h = (31 * h) + logger.hashCode();
            return h;
        }

    }
}
