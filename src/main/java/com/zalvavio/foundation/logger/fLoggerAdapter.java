/*
 * Forwards each fLogging call to the one fLogger it wraps. The per-level methods pass a fixed
 * fLogger int constant, and the fLogLevel-based methods pass the level's ordinal. Listener,
 * roll-listener, history and close calls go straight through to the same instance. Reading and
 * setting the level go through fLogger's static methods rather than the instance. fLoggerUtils
 * reaches the wrapped instance through getLogger to redirect its output.
 */
package com.zalvavio.foundation.logger;

/**
 * The default fLogging: runs every call over an fLogger. fLogger has a single level for the whole
 * process, so setLogLevel changes it for every logger.
 */
final class fLoggerAdapter implements fLogging
{
    /**
     * Set once in the constructor; every call is forwarded to this instance.
     */
    private final fLogger myLogger;

    fLoggerAdapter(fLogger logger)
    {
        myLogger = logger;
    }

    /**
     * Package-private so that fLoggerUtils.redirectLogger can call setOut on the wrapped logger;
     * outside callers see only fLogging.
     */
    fLogger getLogger()
    {
        return myLogger;
    }

    // The ordinal of an fLogLevel is its fLogger int level (see fLogLevel).

    public void trace(String message)
    {
        myLogger.report(fLogger.sTrace, message);
    }

    public void trace(String message, Throwable t)
    {
        myLogger.report(fLogger.sTrace, message, t);
    }

    public void trace(Throwable t)
    {
        myLogger.report(fLogger.sTrace, t);
    }

    public boolean isTraceEnabled()
    {
        // Asks the instance's canLog, so callers can skip building a message that would be
        // dropped.
        return myLogger.canLog(fLogger.sTrace);
    }

    public void debug(String message)
    {
        myLogger.report(fLogger.sDebug, message);
    }

    public void debug(String message, Throwable t)
    {
        myLogger.report(fLogger.sDebug, message, t);
    }

    public void debug(Throwable t)
    {
        myLogger.report(fLogger.sDebug, t);
    }

    public boolean isDebugEnabled()
    {
        return myLogger.canLog(fLogger.sDebug);
    }

    public void info(String message)
    {
        myLogger.report(fLogger.sInfo, message);
    }

    public void info(String message, Throwable t)
    {
        myLogger.report(fLogger.sInfo, message, t);
    }

    public void info(Throwable t)
    {
        myLogger.report(fLogger.sInfo, t);
    }

    public boolean isInfoEnabled()
    {
        return myLogger.canLog(fLogger.sInfo);
    }

    public void warn(String message)
    {
        myLogger.report(fLogger.sWarn, message);
    }

    public void warn(String message, Throwable t)
    {
        myLogger.report(fLogger.sWarn, message, t);
    }

    public void warn(Throwable t)
    {
        myLogger.report(fLogger.sWarn, t);
    }

    public boolean isWarningEnabled()
    {
        return myLogger.canLog(fLogger.sWarn);
    }

    public void error(String message)
    {
        myLogger.report(fLogger.sError, message);
    }

    public void error(String message, Throwable t)
    {
        myLogger.report(fLogger.sError, message, t);
    }

    public void error(Throwable t)
    {
        myLogger.report(fLogger.sError, t);
    }

    public boolean isErrorEnabled()
    {
        return myLogger.canLog(fLogger.sError);
    }

    public void fatal(String message)
    {
        myLogger.report(fLogger.sFatal, message);
    }

    public void fatal(String message, Throwable t)
    {
        myLogger.report(fLogger.sFatal, message, t);
    }

    public void fatal(Throwable t)
    {
        myLogger.report(fLogger.sFatal, t);
    }

    public boolean isFatalEnabled()
    {
        return myLogger.canLog(fLogger.sFatal);
    }

    public void log(String message)
    {
        // sLog is 6, just below sOff (7).
        myLogger.report(fLogger.sLog, message);
    }

    public void log(String message, Throwable t)
    {
        myLogger.report(fLogger.sLog, message, t);
    }

    public void log(Throwable t)
    {
        myLogger.report(fLogger.sLog, t);
    }

    public boolean isLogEnabled()
    {
        return myLogger.canLog(fLogger.sLog);
    }

    public fLogLevel getLogLevel()
    {
        // Reads the static level, not the instance's; valueFrom clamps out-of-range values, so 9
        // gives OFF and -1 gives TRACE.
        return fLogLevel.valueFrom(fLogger.getLogLevel());
    }

    public void setLogLevel(fLogLevel level)
    {
        // The ordinal is the fLogger int: WARN passes 3 and OFF passes 7.
        fLogger.setLogLevel(level.ordinal());
    }

    public boolean canLog(fLogLevel level)
    {
        // The same ordinal mapping as setLogLevel, so canLog(ERROR) matches isErrorEnabled().
        return myLogger.canLog(level.ordinal());
    }

    public void report(fLogLevel level, String message)
    {
        // report(WARN, m) sends ordinal 3, the same value that warn(m) sends as sWarn.
        myLogger.report(level.ordinal(), message);
    }

    public void report(fLogLevel level, String message, Throwable t)
    {
        myLogger.report(level.ordinal(), message, t);
    }

    public void report(fLogLevel level, Throwable t)
    {
        myLogger.report(level.ordinal(), t);
    }

    public void rollLog()
    {
        // Roll listeners added through addRollListener supply the lines for the closing and
        // opening files.
        myLogger.rollFile();
    }

    public void addLogListener(fLogListener listener)
    {
        myLogger.addListener(listener);
    }

    public void deleteLogListener(fLogListener listener)
    {
        myLogger.delListener(listener);
    }

    public void clearLogListeners()
    {
        myLogger.delAllListeners();
    }

    public void addRollListener(fLogRollListener listener)
    {
        // Kept apart from the line listeners: these receive no lines, they add lines when a file
        // opens or closes.
        myLogger.registerRollListener(listener);
    }

    public void deleteRollListener(fLogRollListener listener)
    {
        myLogger.removeRollListener(listener);
    }

    public void clearRollListeners()
    {
        myLogger.delAllRollListeners();
    }

    public String[] getHistory()
    {
        return myLogger.getHistory();
    }

    public void close()
    {
        // fLoggingFactory wraps the same process-wide fLogger for every name, so this closes the
        // logger that the other default adapters use too.
        myLogger.close();
    }
}
