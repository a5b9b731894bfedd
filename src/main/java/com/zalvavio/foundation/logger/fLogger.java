/*
 * Writes timestamped log lines to a print stream, either a standard stream or a rolling file
 * through fFixedLogStream, filtered by a single log level shared by every logger. A default logger
 * on System.out is built in the static block, and named loggers are kept in a map by file name;
 * each constructor reads its settings from system properties in setupLogs. Every line passes
 * through doReport, which formats it under the logger's lock, stores it in a 20-entry history ring
 * and then notifies listeners outside the lock. Roll listeners supply the messages written when a
 * file closes, opens or rolls, through the nested LogRollHandler.
 */
package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class fLogger
{
    // log levels
    public final static String sNames[] =
    { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "LOG" };
    /**
     * These numbers index sNames, so sTrace to sLog map to its names in order; sOff has no name
     * and serves only as the exclusive upper bound that suppresses output.
     */
    public final static int sTrace = 0;
    public final static int sDebug = 1;
    public final static int sInfo = 2;
    public final static int sWarn = 3;
    public final static int sError = 4;
    public final static int sFatal = 5;
    public final static int sLog = 6;
    public final static int sOff = 7;

    /**
     * Named loggers keyed by the file name they were created with; getInstance reads and writes it
     * under the class lock.
     */
    private static final Map<String, fLogger> instances = new HashMap<String, fLogger>();
    /**
     * Used as the LOGLEVEL default when fRuntime reports a server; otherwise DEFAULT_LOG_LEVEL
     * applies.
     */
    private static final int SERVER_DEFAULT_LOG_LEVEL = sFatal;
    private static final int DEFAULT_LOG_LEVEL = sOff;

    public static String sDefaultLogManager = "1";
    /**
     * Read from the LOGSIZE system property, defaulting to 100000000.
     */
    public static int sDefaultLogSize = Integer.getInteger("LOGSIZE", 100000000);
    public static int sRolledLogFileDepth = 0;
    public static boolean sEmbedTag = false;
    public static boolean sDisplayThread = true;

    public static fLogger log = null;

    /**
     * Shared by all loggers; each constructor's setupLogs and setLogManager replace it, and
     * setLogManager also passes it to open file streams.
     */
    private static fLogHistoryManager myLogManager = new fVersionedLogHistoryManager();
    /**
     * One level for the whole class, so changing it changes filtering for every logger.
     */
    private static int myLogLevel = DEFAULT_LOG_LEVEL;

    // Created after the defaults above so that setupLogs() is not overwritten by them.
    static
    {
        log = new fLogger(System.out);
    }

    private final LogRollHandler logRollHandler;
    private final List<fLogListener> myListeners = new CopyOnWriteArrayList<fLogListener>();
    private final List<fLogRollListener> myRollListeners = new CopyOnWriteArrayList<fLogRollListener>();
    /**
     * Holds the last 20 formatted lines; myHistoryIdx is the next slot to write and myHistorySize
     * counts filled slots up to 20.
     */
    private final String myHistory[] = new String[20];

    private fFixedLogStream myFixedLog;
    private PrintStream myPs;
    private int myHistoryIdx = 0;
    private int myHistorySize = 0;
    // Reused Date that is only updated when the second changes, which
    // reduces garbage collection.
    private Date dt = new Date(0L);
    private String prefix;
    private String suffix;

    static synchronized fLogger getLog()
    {
        // Recreates the default logger on System.out if it has been cleared.
        if (log != null) return log;
        log = new fLogger(System.out);
        return log;
    }

    /**
     * The constructor already stores the new logger under name, so the put here stores it again
     * under the same key.
     */
    static synchronized fLogger getInstance(String name)
    {
        if (instances.containsKey(name))
        {
            return instances.get(name);
        }
        instances.put(name, new fLogger(name));
        return instances.get(name);
    }

    static fLogger getInstance()
    {
        return log;
    }

    private fLogger(PrintStream ps)
    {
        myPs = ps;
        // The handler shares myRollListeners, so listeners registered later are seen by it.
        logRollHandler = new LogRollHandler(this, myRollListeners);
        // In an applet setupLogs is skipped, so no system properties are read and output stays on
        // the given stream.
        if (!fSystemConfiguration.isAnApplet())
        {
            setupLogs(null);
        }
    }

    private fLogger(String logFileName)
    {
        logRollHandler = new LogRollHandler(this, myRollListeners);
        // setupLogs uses logFileName unless it is blank, in which case the LOGFILE property
        // decides.
        setupLogs(logFileName);
        instances.put(logFileName, this);
    }

    public static void setDisplayThread(boolean enableToPrintThreadName)
    {
        sDisplayThread = enableToPrintThreadName;
    }

    boolean canLog(int level)
    {
        // True only from the shared level up to sLog; example: at sWarn (3), sError passes, sInfo
        // fails and sOff never passes.
        if (level >= fLogger.getLogLevel() && level < sOff)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    void registerRollListener(fLogRollListener l)
    {
        myRollListeners.add(l);
    }

    void removeRollListener(fLogRollListener l)
    {
        myRollListeners.remove(l);
    }

    void delAllRollListeners()
    {
        myRollListeners.clear();
    }

    void rollFile()
    {
        if (myFixedLog != null)
        {
            myFixedLog.rollFile();
        }
    }

    void setOut(PrintStream ps)
    {
        // The old stream receives its closing messages before the new one replaces it.
        closeExistingStream();

        myPs = ps;
    }

    static public void setOut(String outFile) throws java.io.IOException
    {
        getLog().setOutInternal(outFile);
    }

    void setOutInternal(String outFile) throws java.io.IOException
    {
        closeExistingStream();

        // The file stream gets the shared history manager and this logger's roll handler; the
        // first line is a raw banner at sLog, written unless the level is sOff.
        myFixedLog = new fFixedLogStream(outFile, myLogManager, this, logRollHandler);
        myPs = new PrintStream(myFixedLog);
        report(sLog, "  Copyright (c) Example Vendor. All rights reserved", false);
    }

    void addListener(fLogListener l)
    {
        myListeners.add(l);
    }

    void delListener(fLogListener l)
    {
        myListeners.remove(l);
    }

    void delAllListeners()
    {
        myListeners.clear();
    }

    void close()
    {
        closeExistingStream();
    }

    private void doReport(int level, String msg, boolean raw)
    {
    	final StringBuilder sb = new StringBuilder();
        String baseStr = "";
        
        // Formatting, writing and the history update happen under the logger's lock so history
        // order matches output order; every failure, including from println, is swallowed so
        // logging never throws to the caller.
        synchronized (this)
        {
        	try
        	{
	            if (!raw)
	            {
	                appendDateString(sb);

	                // The optional level name and thread name sit between the timestamp and the
	                // message; raw lines get neither.
	                if (sEmbedTag == true)
	                {
                        sb.append("[")
                        .append(sNames[level])
                        .append("] ");
	                }

                    if (sDisplayThread == true)
                    {
                        sb.append("[")
                        .append(Thread.currentThread().getName())
                        .append("] ");
                    }

	                sb.append(msg);
	            }
	            else
	            {
	                sb.append(msg);
                }

                baseStr = sb.toString();

                try
                {
                    myPs.println(baseStr);
                }
                catch (Exception ex)
                {
                }
                // Circular write: after the 20th line the index wraps to 0 while the size stays at
                // 20.
                myHistory[myHistoryIdx] = baseStr;
                myHistoryIdx++;
                if (myHistorySize < myHistory.length) myHistorySize++;
                if (myHistoryIdx == myHistory.length) myHistoryIdx = 0;
        	}
        	catch(Throwable t)
        	{
        		
        	}
        }

        // Listeners run outside the lock and get the formatted line, or an empty string if
        // formatting failed.
        for (fLogListener l : myListeners)
            l.report(level, baseStr);
    }

    void report(int level, String msg, boolean raw)
    {
        // Same test as canLog, applied before any formatting work.
        if (fLogger.getLogLevel() <= level && level < sOff)
        {
            doReport(level, msg, raw);
        }
    }

    public void report(int level, String msg)
    {
        report(level, msg, false);
    }

    public void report(int level, Throwable t)
    {
        if (fLogger.getLogLevel() <= level && level < sOff)
        {
            // The lock is taken here and again in doReport, which Java allows for the same thread,
            // so the message line and stack trace are not split by other threads' lines; the stack
            // trace goes only to myPs, not to history or listeners.
            synchronized (this)
            {
                report(level, getMessage(t), false);

                t.printStackTrace(myPs);
            }
        }
    }

    void report(int level, String msg, Throwable t)
    {
        if (fLogger.getLogLevel() <= level && level < sOff)
        {
            synchronized (this)
            {
                report(level, msg, false);

                // Two lines are written, the caller's message and then the exception's
                // description, before the stack trace.
                String mm = getMessage(t);
                report(level, mm, false);

                t.printStackTrace(myPs);
            }
        }
    }

    String[] getHistory()
    {
        synchronized (this)
        {
            // Returns the lines newest first: reading starts at slot 0 while the ring is not full,
            // otherwise at myHistoryIdx, the oldest entry, and fills the result from its end
            // backwards; example: lines A, B, C give {C, B, A}.
            String[] cc = new String[myHistorySize];
            int c = myHistoryIdx;

            if (myHistorySize != myHistory.length) c = 0;

            for (int j = myHistorySize; j > 0; j--)
            {
                if (c == myHistory.length) c = 0;

                cc[j - 1] = myHistory[c++];
            }

            return cc;
        }
    }

    static synchronized public void setLogManager(String type)
    {
        sDefaultLogManager = type;

        // Codes 0, 1 and 2 select the plain, dated and versioned managers; any other value is
        // still stored in sDefaultLogManager but leaves the manager unchanged.
        if (type.equalsIgnoreCase("0"))
        {
            myLogManager = new fLogHistoryManager();
        }
        else if (type.equalsIgnoreCase("1"))
        {
            myLogManager = new fDatedLogHistoryManager();
        }
        else if (type.equalsIgnoreCase("2"))
        {
            myLogManager = new fVersionedLogHistoryManager();
        }
        // The chosen manager is pushed into the default logger's file stream and into every named
        // logger's.
        if (log != null && log.myFixedLog != null)
        {
            log.myFixedLog.setLogHistoryManager(myLogManager);
        }
        for (fLogger logInstance : instances.values())
        {
            if (logInstance != null && logInstance.myFixedLog != null)
            {
                logInstance.myFixedLog.setLogHistoryManager(myLogManager);
            }
        }
    }

    static public void setLogLevel(int level)
    {
        myLogLevel = level;

        // The announcement is at sLog, so it appears at every level except sOff.
        fLogger.getLog().report(sLog, "Setting log level to " + fLogLevel.valueFrom(level));
    }

    static public int getLogLevel()
    {
        return myLogLevel;
    }

    private String getMessage(Throwable e)
    {
        if (e != null)
        {
            // With a message, toString gives class name and message; without one the class's own
            // text is used.
            if (e.getMessage() != null) return e.toString();
            else return e.getClass().toString();
        }
        else
        {
            return "Unknown exception raised, is Null";
        }
    }

    private void setupLogs(String logFileName)
    {
        // Runs in every constructor, so each new logger rereads these properties and overwrites
        // the shared level, manager and flags.
        sEmbedTag = Boolean.getBoolean("EmbedTag");
        sRolledLogFileDepth = Integer.getInteger("LogFileDepth", 10);

        String logLevel = fSystemConfiguration.getProperty("LOGLEVEL", String.valueOf(fRuntime.isServer() ? SERVER_DEFAULT_LOG_LEVEL
                : DEFAULT_LOG_LEVEL));
        // An unparsable LOGLEVEL is ignored and the current level kept.
        if (logLevel != null && logLevel.length() != 0 && logLevel.trim().length() >= 1)
        {
            try
            {
                myLogLevel = Integer.parseInt(logLevel);
            }
            catch (Exception e)
            {
            }
        }

        // The default OLDMANAGER selects fLogHistoryManager; an unknown name keeps the current
        // manager.
        String logMgr = fSystemConfiguration.getProperty("LOGMANAGER", "OLDMANAGER");
        if (logMgr != null)
        {
            if (logMgr.equalsIgnoreCase("OLDMANAGER"))
                myLogManager = new fLogHistoryManager();
            else if (logMgr.equalsIgnoreCase("DATEMANAGER"))
                myLogManager = new fDatedLogHistoryManager();
            else if (logMgr.equalsIgnoreCase("NUMBERMANAGER")) myLogManager = new fVersionedLogHistoryManager();
        }

        // If log file name specified create a stream to log content into file, otherwise log as configured via command line
        String logFN = StringUtils.isEmptyTrimmed(logFileName) ? System.getProperty("LOGFILE") : logFileName ;

        // If opening the file fails the stack trace is printed and myPs keeps its previous stream.
        if (logFN != null)
        {
            try
            {
                myFixedLog = new fFixedLogStream(logFN, myLogManager, this, logRollHandler);
                myPs = new PrintStream(myFixedLog);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void closeExistingStream()
    {
        if (myPs != null)
        {
            // Closing messages from roll listeners and the raw end marker go to the old stream
            // before it is closed, followed by two blank lines; System.out and System.err are
            // never closed.
            for (fLogRollListener rl : myRollListeners)
                for (String m : rl.logFileClosing())
                    report(sLog, m);

            report(sLog, "--------- Log File Closed ---------", true);

            myPs.println();
            myPs.println();

            if (myPs != System.err && myPs != System.out) myPs.close();
        }

        if (myFixedLog != null)
        {
            try
            {
                myFixedLog.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Callbacks for fFixedLogStream: gathers one message list per roll listener when a file closes
     * or opens, and writes such lists back through the logger at sLog.
     */
    private static class LogRollHandler implements fLogRollHandler
    {
        private final fLogger logger;
        private final List<fLogRollListener> logRollListeners;

        LogRollHandler(fLogger logger, List<fLogRollListener> logRollListeners)
        {
            this.logger = logger;
            this.logRollListeners = logRollListeners;
        }

        @Override
        public void writeToLog(List<List<String>> logMsgs)
        {
            for (List<String> msgs : logMsgs)
            {
                for (String msg : msgs)
                {
                    logger.report(sLog, msg);
                }
            }
        }

        @Override
        public List<List<String>> collectLogClosing()
        {
            List<List<String>> logClosingMsgs = new ArrayList<List<String>>();
            for (fLogRollListener rl : logRollListeners)
            {
                logClosingMsgs.add(rl.logFileClosing());
            }
            return logClosingMsgs;
        }

        @Override
        public List<List<String>> collectLogOpening()
        {
            List<List<String>> logOpeningMsgs = new ArrayList<List<String>>();
            for (fLogRollListener rl : logRollListeners)
            {
                logOpeningMsgs.add(rl.logFileOpening());
            }
            return logOpeningMsgs;
        }
    }

    private void appendDateString(final StringBuilder sb)
    {
        final long currTimeStamp = System.currentTimeMillis();
        // Rounded down to the whole second; the Date is reformatted only when that second changes,
        // and the cached prefix and suffix are reused otherwise.
        long lastSecTimeStamp = currTimeStamp / 1000 * 1000;
        final long millisFrac = currTimeStamp % 1000;

        if (dt.getTime() != lastSecTimeStamp)
        {
            dt.setTime(lastSecTimeStamp);
            String fullStr = dt.toString();
            // Date.toString is split after its first 19 characters, which run from the weekday to
            // the seconds, so the milliseconds fit between the seconds and the zone and year.
            prefix = "[" + fullStr.substring(0, 19) + ".";
            suffix = fullStr.substring(19) + "] ";
        }

        sb.append(prefix);
        // Milliseconds are padded to three digits: 7 becomes 007, 45 becomes 045 and 123 stays as
        // it is.
        if (millisFrac < 100)
        {
            if (millisFrac >= 10)
            {
                sb.append("0");
            }
            else
            {
                sb.append("00");
            }
        }
        sb.append(millisFrac);
        sb.append(suffix);
    }
}
