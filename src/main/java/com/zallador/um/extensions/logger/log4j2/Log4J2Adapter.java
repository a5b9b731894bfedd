package com.zallador.um.extensions.logger.log4j2;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogRollListener;
import com.zalvavio.foundation.logger.fLogging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Custom logger - Log4j2Adapter
 * 
 * This extension provides a Log4j2 adapter for the Universal Messaging logger (<code>fLogging</code>).
 * The underlying Log4j2 implementation is configured through a log4j2.xml configuration file.
 */
public class Log4J2Adapter implements fLogging {

	private Logger logger;
	private Log4J2AdapterAppender listenerAppender; //this is where the log listeners are added
	
	//each Universal Messaging LoggingLevel needs to be mapped to a Log4j2 Level
	private static EnumMap<fLogLevel,Level> logLevelMap = new EnumMap<fLogLevel,Level>(fLogLevel.class); 
	private List<RollingFileAppender> rollingFileAppenders = new ArrayList<RollingFileAppender>();
	
	static Level logLevel = Level.forName("LOG",10);	

	static { 
		logLevelMap.put(fLogLevel.TRACE, Level.TRACE);
		logLevelMap.put(fLogLevel.DEBUG, Level.DEBUG);
		logLevelMap.put(fLogLevel.INFO, Level.INFO);
		logLevelMap.put(fLogLevel.WARN, Level.WARN);
		logLevelMap.put(fLogLevel.ERROR, Level.ERROR);
		logLevelMap.put(fLogLevel.FATAL, Level.FATAL);
		logLevelMap.put(fLogLevel.LOG, logLevel);
		logLevelMap.put(fLogLevel.OFF, Level.OFF);
	}
	
    /**
     * Creates an adapter for the logger with the given name.
     *
     * <p>The <code>name</code> parameter determines the logger to be used and will correspond
     * to a Logger element within log4j2.xml. In this sense, you could configure Logger objects
     * to log different components to different log files.
     *
     * <p>The fLogging interface <code>close()</code> method stops the Log4j2 logger context
     * used by this adapter.
     *
     * @param name The logger name
     */
	public Log4J2Adapter(String name) {
		init(name);
	}

    /**
     * This method gets a logger context in which this logger lives and retrieves the logger
     * with the given name from it.
     *
     * <p>All <code>RollingFileAppender</code> objects of the logger are collected into
     * <code>rollingFileAppenders</code> so we can perform log rolling when required. The
     * <code>Layout</code> of the first of these is also retrieved here, and is used to
     * format the log entries sent to Log Listeners.
     */
	private void init(String name) {

		LoggerContext context = (LoggerContext)LogManager.getContext(this.getClass().getClassLoader(), true);
		Layout<? extends Serializable> layout = PatternLayout.createDefaultLayout();
		logger = context.getLogger(name);
		addAllRollingFileAppenders(logger);

		if (rollingFileAppenders.size() > 0) {
			layout = rollingFileAppenders.get(0).getLayout();
		}

		listenerAppender = new Log4J2AdapterAppender("LOG_LISTENERS", layout);
		listenerAppender.start();

		//add the file appenders then our listener appender last
		for (Appender appender : logger.getAppenders().values())
			logger.addAppender(appender);
		
		logger.addAppender(listenerAppender);
		context.start(); //start the context managed objects.	
	} 

    /**
     * We get a list of all appenders for this logger and interrogate them looking for
     * RollingFileAppender objects. Here we're only interested in these because we want
     * to perform log rolling (which is a native Log4j2 activity). Parent loggers are
     * searched as well while the logger is additive.
     * @param logger the logger whose appenders are searched; nothing is done if null
     */
	private void addAllRollingFileAppenders(Logger logger) {
		if (logger == null) return;
		
		for (Appender appender : logger.getAppenders().values()) {
			if (appender instanceof RollingFileAppender)
				rollingFileAppenders.add((RollingFileAppender)appender);
		}

		if (logger.isAdditive())
			addAllRollingFileAppenders(logger.getParent());
	}

	//Ignore LoggingLevel (this is defined in the Log4j2 config file)
	public void setLogLevel(fLogLevel level) {
	}

    /**
     * When a log entry is written using one of these calls, it is passed to the Log4j2 logger.
     * The listener appender attached to the logger is also the single point where log entries
     * are distributed to Log Listeners. The log entry sent to the Log Listeners is formatted
     * with the <code>Layout</code> of the first rolling file appender.
     *
     * @param pattern A log message
     */

	public synchronized void trace(String pattern) {
		logger.trace(pattern);
	}

	public synchronized void trace(String pattern, Throwable t) {
		logger.trace(pattern, t);
	}
	
	public synchronized void trace(Throwable t) {
		logger.trace("", t);
	}
	
	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}
 
	public synchronized void debug(String pattern) {
		logger.debug(pattern);
	}
	
	public synchronized void debug(String pattern, Throwable t) {
		logger.debug(pattern, t);
	}
	
	public synchronized void debug(Throwable t) {
		logger.debug("", t);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}
	
	public synchronized void info(String pattern) {
		logger.info(pattern);
	}
	
	public synchronized void info(String pattern, Throwable t) {
		logger.info(pattern, t);
	}
	
	public synchronized void info(Throwable t) {
		logger.info("", t);
	}
	
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}
	
	public synchronized void warn(String pattern) {
		logger.warn(pattern);
	}
	
	public synchronized void warn(String pattern, Throwable t) {
		logger.warn(pattern, t);
	}
	
	public synchronized void warn(Throwable t) {
		logger.warn("", t);
	}
	
	public boolean isWarningEnabled() {
		return logger.isWarnEnabled();
	}
	
	public synchronized void error(String pattern) {
		logger.error(pattern);
	}
	
	public synchronized void error(String pattern, Throwable t) {
		logger.error(pattern, t);
	}
	
	public synchronized void error(Throwable t) {
		logger.error("", t);
	}
	
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}
	
	public synchronized void fatal(String pattern) {
		logger.fatal(pattern);
	}
	
	public synchronized void fatal(String pattern, Throwable t) {
		logger.fatal(pattern, t);
	}
	
	public synchronized void fatal(Throwable t) {
		logger.fatal(t);
	}
	
	public boolean isFatalEnabled() {
		return logger.isFatalEnabled();
	}
	
	public synchronized void log(String pattern) {
		logger.log(logLevel, pattern);
	}
	
	public synchronized void log(String pattern, Throwable t) {
		logger.log(logLevel, pattern, t);
	}
	
	public synchronized void log(Throwable t) {
		logger.log(logLevel, t);
	}
	
	public boolean isLogEnabled() {
		return !logger.getLevel().equals(Level.OFF);
	}
	
	public fLogLevel getLogLevel() {
		fLogLevel result = null;
		
		for (Map.Entry<fLogLevel,Level> entry : logLevelMap.entrySet()) {
			if (logger.getLevel() == entry.getValue()) {
				result = entry.getKey();
				break;
			}
		}
		
		return result;
	}
	
	public boolean canLog(fLogLevel level) {
		boolean result = false;
		
		switch (level) {
		case TRACE:
			result = isTraceEnabled();
			break;
		case DEBUG:
			result = isDebugEnabled();
			break;
		case INFO:
			result = isInfoEnabled();
			break;
		case WARN:
			result = isWarningEnabled();
			break;
		case ERROR:
			result = isErrorEnabled();
			break;
		case FATAL:
			result = isFatalEnabled();
			break;
		case LOG:
			result = isLogEnabled();
			break;
		case OFF:
			result = false;
			break;
		}
		
		return result;
	}
	
	public void report(fLogLevel LoggingLevel, String pattern) {
		switch (LoggingLevel) {
		case TRACE:
			trace(pattern);
			break;
		case DEBUG:
			debug(pattern);
			break;
		case INFO:
			info(pattern);
			break;
		case WARN:
			warn(pattern);
			break;
		case ERROR:
			error(pattern);
			break;
		case FATAL:
			fatal(pattern);
			break;
		case LOG:
			log(pattern);
			break;
		case OFF:
			break;
		default:
			break;
		}
	}
	
	public void report(fLogLevel LoggingLevel, String pattern, Throwable t) {
		switch (LoggingLevel) {
		case TRACE:
			trace(pattern, t);
			break;
		case DEBUG:
			debug(pattern, t);
			break;
		case INFO:
			info(pattern, t);
			break;
		case WARN:
			warn(pattern, t);
			break;
		case ERROR:
			error(pattern, t);
			break;
		case FATAL:
			fatal(pattern, t);
			break;
		case LOG:
			log(pattern, t);
			break;
		case OFF:
			break;
		default:
			break;
		}
	}
	
	public void report(fLogLevel LoggingLevel, Throwable t) {
		switch (LoggingLevel) {
		case TRACE:
			trace(t);
			break;
		case DEBUG:
			debug(t);
			break;
		case INFO:
			info(t);
			break;
		case WARN:
			warn(t);
			break;
		case ERROR:
			error(t);
			break;
		case FATAL:
			fatal(t);
			break;
		case LOG:
			log(t);
			break;
		case OFF:
			break;
		default:
			break;
		}
	}
	
	public void rollLog() {
		for (RollingFileAppender appender : rollingFileAppenders) {
			RollingFileManager manager = appender.getManager();
			manager.rollover();
		}
	}
	
	public void addLogListener(fLogListener listener) {
		listenerAppender.addLogListener(listener);
	}
	
	public void deleteLogListener(fLogListener listener) {
		listenerAppender.deleteLogListener(listener);
	}
	
	public String[] getHistory() {
		return listenerAppender.getHistory();
	}
	
	public void close() {
		LoggerContext context = (LoggerContext)LogManager.getContext(this.getClass().getClassLoader(), true);
		context.stop();
	}
	
	public void clearLogListeners() {
		listenerAppender.clearLogListeners();
	}
	
	public void addRollListener(fLogRollListener listener) {
		for (RollingFileAppender appender : rollingFileAppenders) {
			Layout<? extends Serializable> layout = appender.getLayout();
			
			if (layout instanceof Log4J2AdapterLayout) {
				Log4J2AdapterLayout adLayout = (Log4J2AdapterLayout)layout;
				adLayout.addRollListener(listener);
			}
		}
	}
	
	public void deleteRollListener(fLogRollListener listener) {
		for (RollingFileAppender appender : rollingFileAppenders) {
			Layout<? extends Serializable> layout = appender.getLayout();
			
			if (layout instanceof Log4J2AdapterLayout) {
				Log4J2AdapterLayout adLayout = (Log4J2AdapterLayout)layout;
				adLayout.deleteRollListener(listener);
			}
		}
	}
	
	public void clearRollListeners() {
		for (RollingFileAppender appender : rollingFileAppenders) {
			Layout<? extends Serializable> layout = appender.getLayout();
			
			if (layout instanceof Log4J2AdapterLayout) {
				Log4J2AdapterLayout adLayout = (Log4J2AdapterLayout)layout;
				adLayout.clearRollListeners();
			}
		}
	}


}
