package com.zallador.um.extensions.logger.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogRollListener;
import com.zalvavio.foundation.logger.fLogging;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * This is the logger adapter for LogBack logs. It should be used in conjunction
 * with an XML configuration file that the Logback logger will use/read to
 * create loggers and appenders.
 * <p>
 * This class will ensure that all loggers and appenders are correctly configured
 * so that the correct log files are rolled and the correct things are sent to the
 * log listeners.
 * <p>
 * This logger adapter only supports consuming loggers configured from the
 * configuration file.
 * </p>
 */
public class LogbackAdapter implements fLogging {

    private Logger logger;                                              // The logback logger
    private LogbackAdapterAppender<ILoggingEvent> listenerAppender;     // The appender that deals with listeners
    private static EnumMap<fLogLevel, Level> logLevelMap;               // Map of out log levels to logback log levels

    static {
        logLevelMap = new EnumMap<fLogLevel, Level>(fLogLevel.class);   // Initialize the log levels map

        logLevelMap.put(fLogLevel.TRACE, Level.TRACE);
        logLevelMap.put(fLogLevel.DEBUG, Level.DEBUG);
        logLevelMap.put(fLogLevel.INFO, Level.INFO);
        logLevelMap.put(fLogLevel.WARN, Level.WARN);
        logLevelMap.put(fLogLevel.ERROR, Level.ERROR);
        logLevelMap.put(fLogLevel.FATAL, Level.ERROR);
        logLevelMap.put(fLogLevel.LOG, Level.ERROR);
        logLevelMap.put(fLogLevel.OFF, Level.OFF);
    }


    // Can specify marker for events to distinguish fatal errors and logs
    static Marker fatal = MarkerFactory.getMarker("FATAL");
    static Marker log = MarkerFactory.getMarker("LOG");

    private LogbackAdapterFilter fatalFilter;                           // Filter that separates fatal errors and logs
    private List<RollingFileAppender<ILoggingEvent>> rollingFileAppenders
            = new ArrayList<RollingFileAppender<ILoggingEvent>>();      // Fast access of (file) appenders

    /**
     * Constructor
     *
     * @param newLoggerName the name of the logger to use
     */
    public LogbackAdapter(String newLoggerName) {
        init(newLoggerName);
    }

    /**
     * Initializes the logger adapter with the given logger and configures all
     * appenders.
     *
     * @param newLoggerName the name of the logger
     */
    private void init(String newLoggerName) {
        // Get the base logger type, and create the listener appender
        LoggerContext localContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        listenerAppender = new LogbackAdapterAppender<ILoggingEvent>();
        listenerAppender.setContext(localContext);
        listenerAppender.setName("LOG_LISTENERS");
        listenerAppender.start();

        // Create logback logger
        logger = localContext.getLogger(newLoggerName);

        // Add the listener appender to the logger
        logger.addAppender(listenerAppender);

        // Scan logback logger for rolling file appenders
        addAllRollingFileAppenders(logger, rollingFileAppenders, localContext);

        // Default formatting for listener appender, kept when no rolling file appender is found
        PatternLayout defaultLayout = new PatternLayout();
        defaultLayout.setContext(localContext);
        defaultLayout.setPattern("%m%n");
        defaultLayout.start();
        listenerAppender.setLayout(defaultLayout);

        if (rollingFileAppenders.size() > 0) {
            // Set formatting for listener appender
            Encoder encoder = rollingFileAppenders.get(0).getEncoder();
            if (encoder instanceof LayoutWrappingEncoder) {
                listenerAppender.setLayout(((LayoutWrappingEncoder) encoder).getLayout());
            }
        }

        // Add filter for ensuring filtering logs/errors
        fatalFilter = new LogbackAdapterFilter();
        fatalFilter.setContext(localContext);
        fatalFilter.start();
        localContext.addTurboFilter(fatalFilter);

        localContext.start();
    }

    /**
     * Recursively searches from the given logger up through parents in the
     * logger tree to find all rolling file appenders that are used by
     * at least this logger.
     *
     * @param newLogger the given logger to start the search on
     * @param listOfAppenders the list of appenders that should be added to
     *                        and filled by this function
     * @param localContext the logback logger factory context
     */
    private void addAllRollingFileAppenders(Logger newLogger, List<RollingFileAppender<ILoggingEvent>> listOfAppenders,
                                            LoggerContext localContext) {
        if (newLogger == null) {
            // If the given logger is null, then we are at the top of the logger tree
            // So get the root logger and dump ROOT's appenders
            addRollingFileAppenderForLogger(localContext.getLogger(Logger.ROOT_LOGGER_NAME), listOfAppenders);
        } else {
            addRollingFileAppenderForLogger(newLogger, listOfAppenders);

            if (newLogger.isAdditive() && !Logger.ROOT_LOGGER_NAME.equals(newLogger.getName())) {
                // If additivity is on, we need to search in the parent loggers
                int lastIndex = newLogger.getName().lastIndexOf('.');
                // Recursively search in parent loggers; a top-level logger's parent is ROOT (null)
                addAllRollingFileAppenders(lastIndex > 0 ? localContext.getLogger(
                        newLogger.getName().substring(0, lastIndex)) : null, listOfAppenders, localContext);
            }
        }
    }

    /**
     * Adds the logger's rolling file appenders into the given list.
     *
     * @param newLogger the logger whose appenders are scanned
     * @param listOfAppenders the list the rolling file appenders are added to
     */
    private void addRollingFileAppenderForLogger(Logger newLogger, List<RollingFileAppender<ILoggingEvent>> listOfAppenders) {
        Iterator<Appender<ILoggingEvent>> iter = newLogger.iteratorForAppenders();
        while(iter.hasNext()) {
            Appender<ILoggingEvent> appender = iter.next();
            if(appender instanceof  RollingFileAppender) {
                listOfAppenders.add((RollingFileAppender)appender);
            }
        }
    }

    /****************** Log/Error Methods ********************/

    /**
     * Generate a Logback TRACE event.
     *
     * @param message the log message to be printed
     */
    public synchronized void trace(String message) {
        logger.trace(message);
    }

    /**
     * Generate a Logback TRACE event.
     *
     * @param message the log message to be printed along with a stack trace
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void trace(String message, Throwable throwable) {
        logger.trace(message, throwable);
    }

    /**
     * Generate a Logback TRACE event.
     *
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void trace(Throwable throwable) {
        logger.trace("", throwable);
    }

    /**
     * @return indication of whether this log will use TRACE
     */
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    /**
     * Generate a Logback DEBUG event.
     *
     * @param message the log message to be printed
     */
    public synchronized void debug(String message) {
        logger.debug(message);
    }

    /**
     * Generate a Logback DEBUG event.
     *
     * @param message the log message to be printed along with a stack trace
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void debug(String message, Throwable throwable) {
        logger.debug(message, throwable);
    }

    /**
     * Generate a Logback DEBUG event.
     *
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void debug(Throwable throwable) {
        logger.debug("", throwable);
    }

    /**
     * @return indication of whether this log will use DEBUG
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * Generate a Logback INFO event.
     *
     * @param message the log message to be printed
     */
    public synchronized void info(String message) {
        logger.info(message);
    }

    /**
     * Generate a Logback INFO event.
     *
     * @param message the log message to be printed along with a stack trace
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void info(String message, Throwable throwable) {
        logger.info(message, throwable);
    }

    /**
     * Generate a Logback INFO event.
     *
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void info(Throwable throwable) {
        logger.info("", throwable);
    }

    /**
     * @return indication of whether this log will use INFO
     */
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    /**
     * Generate a Logback WARN event.
     *
     * @param message the log message to be printed
     */
    public synchronized void warn(String message) {
        logger.warn(message);
    }

    /**
     * Generate a Logback WARN event.
     *
     * @param message the log message to be printed along with a stack trace
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    /**
     * Generate a Logback WARN event.
     *
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void warn(Throwable throwable) {
        logger.warn("", throwable);
    }

    /**
     * @return indication of whether this log will use WARN
     */
    public boolean isWarningEnabled() {
        return logger.isWarnEnabled();
    }

    /**
     * Generate a Logback ERROR event.
     *
     * @param message the log message to be printed
     */
    public synchronized void error(String message) {
        logger.error(message);
    }

    /**
     * Generate a Logback ERROR event.
     *
     * @param message the log message to be printed along with a stack trace
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    /**
     * Generate a Logback ERROR event.
     *
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void error(Throwable throwable) {
        logger.error("", throwable);
    }

    /**
     * @return indication of whether this log will use ERROR
     */
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    /**
     * Generate a Logback ERROR event which is marked as a fatal error. The
     * fatal markers are used to filter duplicate logs/errors.
     *
     * @param message the log message to be printed
     */
    public synchronized void fatal(String message) {
        logger.error(fatal, message);
    }

    /**
     * Generate a Logback ERROR event which is marked as a fatal error. The
     * fatal markers are used to filter duplicate logs/errors.
     *
     * @param message the log message to be printed along with a stack trace
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void fatal(String message, Throwable throwable) {
        logger.error(fatal, message, throwable);
    }

    /**
     * Generate a Logback ERROR event which is marked as a fatal error. The
     * fatal markers are used to filter duplicate logs/errors.
     *
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void fatal(Throwable throwable) {
        logger.error(fatal, "", throwable);
    }

    /**
     * Checks for ERROR with the fatal marker.
     *
     * @return indication of whether this log will use fatal errors
     */
    public boolean isFatalEnabled() {
        return logger.isErrorEnabled(fatal);
    }


    /**
     * Generate a non-fatal Logback ERROR event. Fatal markers are used to
     * filter out duplicate logs/errors.
     *
     * @param message the log message to be printed
     */
    public synchronized void log(String message) {
        logger.error(log, message);
    }

    /**
     * Generate a non-fatal Logback ERROR event. Fatal markers are used to
     * filter out duplicate logs/errors.
     *
     * @param message the log message to be printed along with a stack trace
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void log(String message, Throwable throwable) {
        logger.error(log, message, throwable);
    }

    /**
     * Generate a non-fatal Logback ERROR event. Fatal markers are used to
     * filter out duplicate logs/errors.
     *
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public synchronized void log(Throwable throwable) {
        logger.error(log, "", throwable);
    }

    /**
     * Checks if the log level is anywhere but OFF.
     *
     * @return indication of whether this log will use non-fatal errors
     */
    public boolean isLogEnabled() {
        return !logger.getEffectiveLevel().equals(Level.OFF);
    }

    /**
     * Gets the current log level
     *
     * @return the fLogLevel for the current log level
     */
    public fLogLevel getLogLevel() {
        // We need to special case fatal and log levels since they all use ERROR
        if (logger.getEffectiveLevel() == Level.ERROR) {
            if (isErrorEnabled()) {
                return fLogLevel.ERROR;
            } else if (isFatalEnabled()) {
                return fLogLevel.FATAL;
            } else {
                return fLogLevel.LOG;
            }
        }

        for (Map.Entry<fLogLevel, Level> iter : logLevelMap.entrySet()) {
            if (logger.getEffectiveLevel() == iter.getValue()) {
                return iter.getKey();
            }
        }

        return null;
    }

    /**
     * Test whether a particular log level is enabled.
     *
     * @param level the log level to test
     * @return indication of whether the given level is enabled
     */
    public boolean canLog(fLogLevel level) {
        switch (level) {
            case TRACE:
                return isTraceEnabled();
            case DEBUG:
                return isDebugEnabled();
            case INFO:
                return isInfoEnabled();
            case WARN:
                return isWarningEnabled();
            case ERROR:
                return isErrorEnabled();
            case FATAL:
                return isFatalEnabled();
            case LOG:
                return isLogEnabled();
            default:
                return false;
        }
    }

    /**
     * Generate an event at the given log level.
     *
     * @param level which log level
     * @param message the log message to be printed
     */
    public void report(fLogLevel level, String message) {
        switch (level) {
            case TRACE:
                trace(message);
                break;
            case DEBUG:
                debug(message);
                break;
            case INFO:
                info(message);
                break;
            case WARN:
                warn(message);
                break;
            case ERROR:
                error(message);
                break;
            case FATAL:
                fatal(message);
                break;
            case LOG:
                log(message);
                break;
            default:
                break;
        }
    }

    /**
     * Generate an event at the given log level.
     *
     * @param level which log level
     * @param message the log message to be printed along with a stack trace
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public void report(fLogLevel level, String message, Throwable throwable) {
        switch (level) {
            case TRACE:
                trace(message, throwable);
                break;
            case DEBUG:
                debug(message, throwable);
                break;
            case INFO:
                info(message, throwable);
                break;
            case WARN:
                warn(message, throwable);
                break;
            case ERROR:
                error(message, throwable);
                break;
            case FATAL:
                fatal(message, throwable);
                break;
            case LOG:
                log(message, throwable);
                break;
            default:
                break;
        }
    }

    /**
     * Generate an event at the given log level.
     *
     * @param level which log level
     * @param throwable the throwable to be printed as pert of the stacktrace
     */
    public void report(fLogLevel level, Throwable throwable) {
        switch (level) {
            case TRACE:
                trace(throwable);
                break;
            case DEBUG:
                debug(throwable);
                break;
            case INFO:
                info(throwable);
                break;
            case WARN:
                warn(throwable);
                break;
            case ERROR:
                error(throwable);
                break;
            case FATAL:
                fatal(throwable);
                break;
            case LOG:
                log(throwable);
                break;
            default:
                break;
        }
    }

    /**
     * Method to force a log file roll, overriding automatic rolling.
     */
    public void rollLog() {
        for (RollingFileAppender iter : rollingFileAppenders) {
            iter.rollover();
        }
    }

    /**
     * Add an object to listen to this log.
     *
     * @param newLogListener listener object to be added
     */
    public void addLogListener(fLogListener newLogListener) {
        listenerAppender.addLogListener(newLogListener);
    }

    /**
     * Delete a listener from this log.
     *
     * @param newLogListener the listener to be deleted
     */
    public void deleteLogListener(fLogListener newLogListener) {
        listenerAppender.deleteLogListener(newLogListener);
    }

    /**
     * Returns the last 20 events of the log, newest first
     *
     * @return the last 20 lines of the log, formatted by the layout
     */
    public String[] getHistory() {
        return listenerAppender.getHistory();
    }

    /**
     * Close the log by stopping the logback context.
     */
    public void close() {
        // Stopping the context gets rid of all the appenders and loggers
        ((LoggerContext)LoggerFactory.getILoggerFactory()).stop();
    }

    /**
     * Delete all listeners from this log.
     */
    public void clearLogListeners() {
        listenerAppender.clearLogListeners();
    }

    /**
     * Adds a log rolling listener
     *
     * @param logRollListener listener object to be added
     */
    public void addRollListener( fLogRollListener logRollListener) {
        // Find all rolling file appenders and get their encoders and wrapped layouts
        for (RollingFileAppender appender : rollingFileAppenders) {
            Encoder encoder = appender.getEncoder();
            if (encoder instanceof LayoutWrappingEncoder) {
                Layout layout = ((LayoutWrappingEncoder) encoder).getLayout();
                if (layout instanceof LogbackAdapterLayout) {
                    ((LogbackAdapterLayout) layout).addRollListener(logRollListener);
                }
            }
        }
    }

    /**
     * Deletes a log rolling listener
     *
     * @param logRollListener listener object to be deleted
     */
    public void deleteRollListener( fLogRollListener logRollListener) {
        // Find all rolling file appenders and get their encoders and wrapped layouts
        for (RollingFileAppender appender : rollingFileAppenders) {
            Encoder encoder = appender.getEncoder();
            if (encoder instanceof LayoutWrappingEncoder) {
                Layout layout = ((LayoutWrappingEncoder) encoder).getLayout();
                if (layout instanceof LogbackAdapterLayout) {
                    ((LogbackAdapterLayout) layout).deleteRollListener(logRollListener);
                }
            }
        }
    }

    /**
     * Deletes all log rolling listeners
     */
    public void clearRollListeners() {
        // Find all rolling file appenders and get their encoders and wrapped layouts
        for (RollingFileAppender appender : rollingFileAppenders) {
            Encoder encoder = appender.getEncoder();
            if (encoder instanceof LayoutWrappingEncoder) {
                Layout layout = ((LayoutWrappingEncoder) encoder).getLayout();
                if (layout instanceof LogbackAdapterLayout) {
                    ((LogbackAdapterLayout) layout).clearRollListeners();
                }
            }
        }
    }

    /**
     * Set the log level. Fatal and log errors share the ERROR level, so
     * the filter level is set to tell them apart.
     *
     * @param level the log level to be set
     */
    public void setLogLevel(fLogLevel level) {
        // Set the filter level appropriately
        if (level == fLogLevel.FATAL) {
            fatalFilter.setFilterLevelFatal(logger);
        } else if (level == fLogLevel.LOG) {
            fatalFilter.setFilterLevelLog(logger);
        } else {
            fatalFilter.setFilterLevelOff(logger);
        }

        // Set the log level
        logger.setLevel(logLevelMap.get(level));
    }
}
