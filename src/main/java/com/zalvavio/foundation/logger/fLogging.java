package com.zalvavio.foundation.logger;

/**
 * A logger as the foundation uses it: one method per level (with a message, a message and a
 * throwable, or a throwable alone), level tests, level-generic reporting, listeners that receive
 * each formatted line, roll listeners that add lines when a log file opens or closes, forced
 * rolling and the recent history. fLoggingFactory returns the default implementation, which runs
 * over fLogger; the log4j2 and logback adapters implement it over those frameworks.
 */
public interface fLogging
{
    void trace(String message);

    void trace(String message, Throwable t);

    void trace(Throwable t);

    boolean isTraceEnabled();

    void debug(String message);

    void debug(String message, Throwable t);

    void debug(Throwable t);

    boolean isDebugEnabled();

    void info(String message);

    void info(String message, Throwable t);

    void info(Throwable t);

    boolean isInfoEnabled();

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(Throwable t);

    boolean isWarningEnabled();

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    boolean isErrorEnabled();

    void fatal(String message);

    void fatal(String message, Throwable t);

    void fatal(Throwable t);

    boolean isFatalEnabled();

    /**
     * LOG is the level above FATAL: such lines are written whenever logging is not OFF.
     */
    void log(String message);

    void log(String message, Throwable t);

    void log(Throwable t);

    boolean isLogEnabled();

    fLogLevel getLogLevel();

    void setLogLevel(fLogLevel level);

    /**
     * @return whether a line at the given level would be written; always false for OFF
     */
    boolean canLog(fLogLevel level);

    /**
     * Writes at the given level; nothing is written for OFF.
     */
    void report(fLogLevel level, String message);

    void report(fLogLevel level, String message, Throwable t);

    void report(fLogLevel level, Throwable t);

    /**
     * Closes the current log file and starts a new one, keeping the old one as history.
     */
    void rollLog();

    void addLogListener(fLogListener listener);

    void deleteLogListener(fLogListener listener);

    void clearLogListeners();

    void addRollListener(fLogRollListener listener);

    void deleteRollListener(fLogRollListener listener);

    void clearRollListeners();

    /**
     * @return the most recent lines written, newest first
     */
    String[] getHistory();

    void close();
}
