/*
 * Holds one logging side's event-trace settings and passes the actual logging to a LoggerProvider
 * that is loaded by class name. setEnabledStores parses a store list into three parts: an
 * all-stores flag, a trace set and a black list. isLoggingEnabledForStore checks those parts for
 * each store id. setLogLevel forwards the level to the provider and starts or stops a scheduled
 * task that calls the provider's flush at a fixed interval. The size and path setters check their
 * values before handing them to the provider, and the static eidFormat helpers turn event ids into
 * text.
 */
package com.zalvavio.foundation.logger.storelogger;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.File;
import java.nio.file.Paths;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public abstract class EventTraceLoggerContext
{
    // event tracing log file size limits
    private static final int SINGLE_LOG_SIZE_MIN_MB = 1;
    private static final int SINGLE_LOG_SIZE_MAX_MB = 100;
    private static final int GLOBAL_LOG_SIZE_MIN_MB = 1024;
    private static final int GLOBAL_LOG_SIZE_MAX_MB = 100 * 1024;

    /**
     * A system property can override the provider class. The class must have a public constructor
     * taking an EventTraceLoggerContext, because loadLoggerProvider looks up exactly that
     * constructor.
     */
    public static final String DEFAULT_LOGGER_PROVIDER_CLASS = System.getProperty(
        "com.zallador.um.log.TraceLoggerProviderClass",
        "com.zalvavio.foundation.logger.storelogger.Log4J2LoggerProvider");
    public static final String UUID_HEADER_KEY = "uuid";

    private static final long FLUSH_SCHEDULE_TIME;
    static
    {
        // The interval defaults to 15000 and is raised to 1000 when configured lower. If parseLong
        // throws, the assignment is skipped, so an unparsable value leaves the default of 15000.
        long fsTime = 15000;
        try
        {
            fsTime = Long.parseLong(fSystemConfiguration.getProperty("com.zallador.um.log.TraceFlushInterval",
                Long.toString(fsTime)));
            if (fsTime < 1000)
            {
                fsTime = 1000;
            }
        }
        catch (Exception e)
        {
        }
        FLUSH_SCHEDULE_TIME = fsTime;
    }

    /**
     * This field is never null: a failed load stores a NoopLoggerProvider here and puts the reason
     * in loggerProviderFailure.
     */
    protected final LoggerProvider loggerProvider;
    protected String loggerProviderFailure;
    protected String logPath;
    /**
     * After setEnabledStores runs, this holds the normalised list without its black-list part.
     */
    protected String enabledStores;
    protected boolean traceAllStores;
    /**
     * isLoggingEnabledForStore reads these sets without locking while the synchronized
     * setEnabledStores clears and refills them.
     */
    protected Set<String> traceStoresSet = ConcurrentHashMap.newKeySet();
    protected Set<String> blackListedStoresSet = ConcurrentHashMap.newKeySet();
    private static final String DELIMITER = ",";
    private static final String BLACK_LIST_SIGN = "!";
    private static final String STORE_NAME_PREFIX = "/";
    private final String loggingSide;
    private final LogFlushTask flushTask = new LogFlushTask();

    protected static final String DEFAULT_CLIENT_LOG_PATH = "." + File.separator + "clientTraceLogging";

    protected EventTraceLoggerContext(String loggingSide)
    {
        this(DEFAULT_LOGGER_PROVIDER_CLASS, loggingSide);
    }

    protected EventTraceLoggerContext(String loggerProviderClass, String loggingSide)
    {
        loggerProvider = loadLoggerProvider(loggerProviderClass);
        enabledStores = "";
        this.loggingSide = loggingSide;
    }

    LoggerProvider getLoggerProvider()
    {
        return loggerProvider;
    }

    private LoggerProvider loadLoggerProvider(String loggerProviderClass)
    {
        try
        {
            // The class is loaded through this class's loader and built by passing this context to
            // its public single-argument constructor.
            return (LoggerProvider) this.getClass()
                .getClassLoader()
                .loadClass(loggerProviderClass)
                .getConstructor(EventTraceLoggerContext.class)
                .newInstance(this);
        }
        catch (Throwable e)
        {
            // Any Throwable, including linkage errors, ends up here. The stored message later
            // makes setLogLevel throw IllegalStateException.
            loggerProviderFailure = "Failed to initialize event tracing logger provider class: " + loggerProviderClass
                + ". Reason: " + e.toString();
            fConstants.logger.warn(loggerProviderFailure + ". Event tracing will be disabled.", e);
            return new NoopLoggerProvider(this);
        }
    }

    protected synchronized void setEnabledStores(String stores)
    {
        if ("".equals(stores))
        {
            fConstants.logger.log("Setting " + loggingSide + " Trace Logging for the following stores: \"\"");
        }
        else
        {
            fConstants.logger.log("Setting " + loggingSide + " Trace Logging for the following stores: " + stores);
        }
        if (stores == null)
        {
            enabledStores = "";
        }
        else
        {
            // Whitespace is removed and the text lower-cased so that matching ignores case;
            // isLoggingEnabledForStore lower-cases ids in the same way.
            enabledStores = stores.replaceAll("\\s+", "").toLowerCase();
        }
        traceStoresSet.clear();
        blackListedStoresSet.clear();
        // Everything after the first "!" is the black list and everything before it is the trace
        // list. Example: " StoreA, dir/sub,!StoreB" traces "storea" and "/dir/sub", blocks
        // "storeb", and leaves enabledStores as "storea,dir/sub,".
        if (enabledStores.contains(BLACK_LIST_SIGN))
        {
            int indexOf = enabledStores.indexOf(BLACK_LIST_SIGN);
            addStoresToSet(enabledStores.substring(indexOf + 1), blackListedStoresSet);
            enabledStores = enabledStores.substring(0, indexOf);
        }
        // Only an exact "*" traces every store. "*!x" traces all stores but x, whereas "*,!x"
        // leaves "*,", whose "*" token addStoresToSet skips, so the trace set stays empty.
        if (enabledStores.equals("*"))
            traceAllStores = true;
        else
        {
            traceAllStores = false;
            addStoresToSet(enabledStores, traceStoresSet);
        }
    }

    /**
     * Splits the text on commas. A token that contains "/" but doesn't start with it gets a
     * leading "/" ("dir/sub" becomes "/dir/sub"). A lone "*" is dropped, and duplicate tokens
     * collapse in the set.
     */
    private void addStoresToSet(String storesToAdd, Set<String> set)
    {
        StringTokenizer stringTokenizer = new StringTokenizer(storesToAdd, DELIMITER);
        while (stringTokenizer.hasMoreTokens())
        {
            String nextToken = stringTokenizer.nextToken();
            if (nextToken.contains(STORE_NAME_PREFIX) && !nextToken.startsWith(STORE_NAME_PREFIX))
            {
                nextToken = STORE_NAME_PREFIX + nextToken;
            }
            else if (nextToken.equals("*"))
            {
                continue;
            }
            set.add(nextToken);
        }
    }

    public StoreLogConfigLevel getLogLevel()
    {
        return getLoggerProvider().getLogLevel();
    }

    public void setLogLevel(StoreLogConfigLevel newLevel)
    {
        // The change is logged only when the level really changes. The failure check comes
        // afterwards, so a failed provider logs the line and then throws.
        if (getLogLevel() != newLevel)
        {
            fConstants.logger.log("Setting " + loggingSide + " Trace Logging log level: " + newLevel);
        }

        if (loggerProviderFailure != null)
        {
            throw new IllegalStateException("Unable to set trace store log level to " + newLevel.name()
                + ", event tracing is disabled: " + loggerProviderFailure);
        }

        getLoggerProvider().setLogLevel(newLevel);

        if (newLevel != StoreLogConfigLevel.OFF)
        {
            // Adding the task only when the scheduler doesn't already hold it keeps repeated
            // non-OFF calls from scheduling it twice.
            if (!fThreadScheduler.getInstance().contains(flushTask))
            {
                flushTask.addTask();
            }
        }
        else
        {
            flushTask.delTask();
        }
    }

    /**
     * The level must not be OFF, and one of three things must hold: all stores are traced and the
     * id is not black-listed (exactly or by prefix), the id is in the trace set, or the id matches
     * a prefix in isLoggingEnabledForDirectory. An exact black-list entry then overrides all
     * three. Prefix black-list entries are only checked in the all-stores branch.
     */
    protected boolean isLoggingEnabledForStore(String storeId)
    {
        return getLoggerProvider().getLogLevel() != StoreLogConfigLevel.OFF

            && ((traceAllStores && !storeIsBlackListed(storeId.toLowerCase())) || traceStoresSet
                .contains(storeId.toLowerCase()) || isLoggingEnabledForDirectory(storeId.toLowerCase()))
            && !blackListedStoresSet.contains(storeId.toLowerCase());
    }

    /**
     * Only entries that contain "/" or the platform separator act as prefixes, so "/dir" enables
     * "/dir/a". Plain names match only through the exact contains check in the caller.
     */
    private boolean isLoggingEnabledForDirectory(String storeId)
    {
        for (String extendedStore : traceStoresSet)
        {

            if ((!extendedStore.contains(STORE_NAME_PREFIX) && !extendedStore.contains(File.separator))
                || !storeId.startsWith(extendedStore))
                continue;

            return true;
        }
        return false;
    }

    /**
     * Applies the same rule to the black list: an exact hit, or a prefix match on entries that
     * contain "/" or the separator.
     */
    private boolean storeIsBlackListed(String item)
    {
        if (blackListedStoresSet.contains(item))
        {
            return true;
        }
        else
        {
            for (String extendedStore : blackListedStoresSet)
            {
                if ((!extendedStore.contains(STORE_NAME_PREFIX) && !extendedStore.contains(File.separator))
                    || !item.startsWith(extendedStore))
                    continue;

                return true;
            }
        }
        return false;
    }

    public String getEnabledStores()
    {
        return enabledStores;
    }

    public void setLogPath(String path)
    {
        // logPathConfig must run first, because it compares the new path with the old logPath to
        // decide whether to log. The stored value is absolute, resolved against the working
        // directory.
        logPathConfig(path);
        logPath = Paths.get(path).toAbsolutePath().toString();
    }

    public String getLogPath()
    {
        return logPath;
    }

    public void setSingleLogSize(int size) throws IllegalArgumentException
    {
        // Accepts 1 to 100 inclusive. The provider is called only when the value differs, because
        // the Log4J2 provider's setter toggles the level and reapplies the store list.
        if (!inSingleLogSizeRange(size))
        {
            throw new IllegalArgumentException("Value supplied [" + size + "] not in the range of "
                + SINGLE_LOG_SIZE_MIN_MB + " to " + SINGLE_LOG_SIZE_MAX_MB);
        }

        if (size != getLoggerProvider().getMaxFileSizeMB())
        {
            getLoggerProvider().setMaxFileSizeMB(size);
        }
    }

    public int getSingleLogSize()
    {
        return getLoggerProvider().getMaxFileSizeMB();
    }

    public void setGlobalLogSize(int size) throws IllegalArgumentException
    {
        // Accepts 1024 to 102400 inclusive, and likewise skips the provider call when the value is
        // unchanged.
        if (!inGlobalLogSizeRange(size))
        {
            throw new IllegalArgumentException("Value supplied [" + size + "] not in the range of "
                + GLOBAL_LOG_SIZE_MIN_MB + " to " + GLOBAL_LOG_SIZE_MAX_MB);
        }

        if (size != getLoggerProvider().getMaxFolderSizeMB())
        {
            getLoggerProvider().setMaxFolderSizeMB(size);
        }
    }

    public int getGlobalLogSize()
    {
        return getLoggerProvider().getMaxFolderSizeMB();
    }

    public static int getSingleLogSizeMinMb()
    {
        return SINGLE_LOG_SIZE_MIN_MB;
    }

    public static int getSingleLogSizeMaxMb()
    {
        return SINGLE_LOG_SIZE_MAX_MB;
    }

    public static int getGlobalLogSizeMinMb()
    {
        return GLOBAL_LOG_SIZE_MIN_MB;
    }

    public static int getGlobalLogSizeMaxMb()
    {
        return GLOBAL_LOG_SIZE_MAX_MB;
    }

    public void updateStoreLogger(StoreLoggerImpl storeLogger)
    {
        getLoggerProvider().updateStoreLogger(storeLogger);
    }

    public void removeStoreTraceLogger(String storeId)
    {
        getLoggerProvider().removeStoreLogger(storeId);
    }

    public void close()
    {
        getLoggerProvider().close();
    }

    public static String eidFormat(long eid)
    {
        return "EID=" + eid;
    }

    public static String eidFormat(Long eid)
    {
        return "EID=" + eid;
    }

    /**
     * Example: {1, 2} gives "eids={EID=1, EID=2}", and an empty array gives "eids={None}".
     */
    public static String eidFormat(long[] eids)
    {
        if (eids.length == 0)
        {
            return "eids={None}";
        }
        StringBuilder eidBuf = new StringBuilder("eids={");
        for (int i = 0; i < eids.length; i++)
        {
            eidBuf.append(eidFormat(eids[i]));
            if (i != eids.length - 1)
            {
                eidBuf.append(", ");
            }
        }
        eidBuf.append("}");
        return eidBuf.toString();
    }

    /**
     * A null element becomes "EID=null" through string concatenation in the Long overload.
     */
    public static String eidFormat(Long[] eids)
    {
        if (eids.length == 0)
        {
            return "eids={None}";
        }
        StringBuilder eidBuf = new StringBuilder("eids={");
        for (int i = 0; i < eids.length; i++)
        {
            eidBuf.append(eidFormat(eids[i]));
            if (i != eids.length - 1)
            {
                eidBuf.append(", ");
            }
        }
        eidBuf.append("}");
        return eidBuf.toString();
    }

    private boolean inSingleLogSizeRange(int value)
    {
        return value >= SINGLE_LOG_SIZE_MIN_MB && value <= SINGLE_LOG_SIZE_MAX_MB;
    }

    private boolean inGlobalLogSizeRange(int value)
    {
        return value >= GLOBAL_LOG_SIZE_MIN_MB && value <= GLOBAL_LOG_SIZE_MAX_MB;
    }

    /**
     * The Server side always logs the path. The Client side logs the default path only when a path
     * was already set, so the first default setup is silent. Any other client path is logged when
     * StringUtils.equalsIfEmpty says it differs from the current one.
     */
    private void logPathConfig(String logSrc)
    {
        boolean flag = false;
        if ("Client".equals(loggingSide))
        {
            if (DEFAULT_CLIENT_LOG_PATH.equals(logSrc))
            {
                flag = getLogPath() != null;
            }
            else
            {
                flag = !StringUtils.equalsIfEmpty(logSrc, getLogPath());
            }
        }

        if ("Server".equals(loggingSide) || flag)
        {
            fConstants.logger.log("Setting " + loggingSide + " Trace Logging log path: " + logSrc);
        }
    }

    /**
     * Each run flushes the provider. reSchedule gives the scheduler the interval set by addTask,
     * or -1 once delTask has run.
     */
    private class LogFlushTask extends fScheduledTask
    {
        private long reScheduleTime = -1;

        public LogFlushTask()
        {
        }

        @Override
        public void execute()
        {
            getLoggerProvider().flush();
        }

        @Override
        public long reSchedule()
        {
            return reScheduleTime;
        }

        public void addTask()
        {
            reScheduleTime = FLUSH_SCHEDULE_TIME;
            fThreadScheduler.getInstance().addTask(flushTask, FLUSH_SCHEDULE_TIME);
        }

        public void delTask()
        {
            reScheduleTime = -1;
            fThreadScheduler.getInstance().delTask(flushTask);
        }
    }
}
