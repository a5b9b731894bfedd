package com.zallador.um.extensions.logger.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import com.zalvavio.foundation.logger.fLogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a Logback appender. All it does is pump out events to listeners.
 * <p>
 * This appender will keep a history of the last 20 log events.
 * </p>
 */
class LogbackAdapterAppender<I extends ILoggingEvent> extends AppenderBase<I> {

    private List<fLogListener> listenerList;                            // Listeners to notify
    private static Map<Level, Integer> logLevelMap
            = new HashMap<Level, Integer>();                            // Map to get equiv. listener log level
    private List<I> history;                                            // History of past events
    private static final int historySize = 20;                          // Length of past events
    private Layout<ILoggingEvent> layout;                               // The layout to format the log message

    static {
        logLevelMap.put(Level.TRACE, 0);                // Initialize the log level map
        logLevelMap.put(Level.DEBUG, 1);
        logLevelMap.put(Level.INFO, 2);
        logLevelMap.put(Level.WARN, 3);
        logLevelMap.put(Level.ERROR, 4);
    }

    /**
     * Constructor
     */
    public LogbackAdapterAppender() {
        super();
        listenerList = new ArrayList<fLogListener>();
        history = new ArrayList<I>();
    }

    /**
     * The event appending code that does the distribution to the
     * listeners.
     *
     * @param event the event to append/send
     */
    protected void append(I event) {
        addHistoryEvent(event);

        // Send event to listeners if there is one
        if (listenerList.size() > 0) {
            // Determine the event log level
            int eventLevel;
            if (event.getLevel() == Level.ERROR) {
                if (event.getMarker() == LogbackAdapter.fatal) {
                    eventLevel = 5;
                } else if (event.getMarker() == LogbackAdapter.log) {
                    eventLevel = 6;
                } else {
                    eventLevel = 4;
                }
            } else {
                eventLevel = logLevelMap.get(event.getLevel());
            }

            // Dump event to listeners
            String text = layout.doLayout(event);
            for (fLogListener iter : listenerList) {
                iter.report(eventLevel, text);
            }
        }
    }

    /**
     * Add an object to listen to this appender.
     *
     * @param newLogListener listener object to be added
     */
    void addLogListener(fLogListener newLogListener) {
        listenerList.add(newLogListener);
    }

    /**
     * Delete a listener from this appender.
     *
     * @param newLogListener the listener to be deleted
     */
    void deleteLogListener(fLogListener newLogListener) {
        listenerList.remove(newLogListener);
    }

    /**
     * Delete all listeners from this appender.
     */
    void clearLogListeners() {
        listenerList.clear();
    }

    /**
     * Adds an event to the history list. This keeps the history limited to
     * the length of the history.
     *
     * @param event the event to add to the history
     */
    private void addHistoryEvent(I event) {
        history.add(event);
        if (history.size() > historySize) {
            history.remove(0);
        }
    }

    /**
     * Returns last historySize events, newest first
     *
     * @return past events formatted by the layout
     */
    synchronized String[] getHistory() {
        String[] eventHistory = new String[history.size()];
        for (int i = 0; i < history.size(); i++) {
            eventHistory[i] = layout.doLayout(history.get((history.size() - i) - 1));
        }
        return eventHistory;
    }

    /**
     * Sets this appender's log layout
     *
     * @param newLayout layout for this appender's log output
     */
    void setLayout(Layout<ILoggingEvent> newLayout) {
        layout = newLayout;
    }
}
