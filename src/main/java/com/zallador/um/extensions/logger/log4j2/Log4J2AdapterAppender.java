package com.zallador.um.extensions.logger.log4j2;

import com.zalvavio.foundation.logger.fLogListener;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

/**
 * Custom logger - Log4j2 Log Listener Appender
 * 
 * This is the class that maps Universal Messaging Log Listeners to the logger. It also keeps
 * a short history of the most recent log entries.
 */

class Log4J2AdapterAppender extends AbstractAppender {
	
	//this is where we keep all of our log listeners
	private List<fLogListener> listenerList = new CopyOnWriteArrayList<fLogListener>();
	
	//maps Log4j2 Log Levels to Universal Messaging Log Levels
	private static Map<Level,Integer> logLevelMap = new HashMap<Level,Integer>(); 
	
	//used to keep a history of the last 20 log entries (immutable copies, as Log4j2 reuses its event objects)
	private List<LogEvent> history = new ArrayList<LogEvent>();
	private static final int historySize = 20;
	private Layout<? extends Serializable> layout;
	
	static {
		logLevelMap.put(Level.TRACE, 0);
		logLevelMap.put(Level.DEBUG, 1);
		logLevelMap.put(Level.INFO, 2);
		logLevelMap.put(Level.WARN, 3);
		logLevelMap.put(Level.ERROR, 4);
		logLevelMap.put(Level.FATAL, 5);
		logLevelMap.put(Log4J2Adapter.logLevel, 6);
	}
	
	Log4J2AdapterAppender(String name, Layout<? extends Serializable> layout) {
		super(name, null, layout);
		this.layout = layout;
	}

	public void append(LogEvent event) {
		addHistoryEvent(event);
		
		//no need to continue if there are no log listeners
		if (listenerList.size() > 0) {
			int level = logLevelMap.get(event.getLevel());
			
			//works out what the text of the log entry should be
			String text = null;
			
			try {
				text = new String(layout.toByteArray(event), Charset.defaultCharset().name());
			} catch (UnsupportedEncodingException  e) {
				//ideally we'd write out this error to a logger somewhere, but we can't do that because we'd be creating a recursive loop
				System.err.println(e.toString());
			}
			
			//send the log entry to all registered log listeners
			for (fLogListener listener : listenerList)
				listener.report(level, text);
		}
	}
	
	void addLogListener(fLogListener listener) {
		listenerList.add(listener);
	}

	void deleteLogListener(fLogListener listener) {
		listenerList.remove(listener);
	}
	
	void clearLogListeners() {
		listenerList.clear();
	}
	
	private synchronized void addHistoryEvent(LogEvent event) {
		history.add(event.toImmutable());
		
		if (history.size() > historySize)
			history.remove(0);
	}

	synchronized String[] getHistory() {
		String[] result = new String[history.size()];
		
		for (int i = 0; i < history.size(); i++)
			try {
				result[i] = new String(layout.toByteArray(history.get(history.size() - i - 1)), Charset.defaultCharset().name());
			} catch (UnsupportedEncodingException e) {
			  //ideally we'd write out this error to a logger somewhere, but we can't do that because we'd be creating a recursive loop
			  System.err.println(e.toString());
			}
		
		return result;
	} 
}
