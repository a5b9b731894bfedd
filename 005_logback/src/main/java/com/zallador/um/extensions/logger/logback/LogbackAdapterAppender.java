/*
 * Logback appender that keeps the last twenty events and forwards each event to registered
 * fLogListener objects as a numeric level plus a line formatted by the layout. append records the
 * event in history first. Then, only when listeners exist, it maps the event level, splitting
 * ERROR by marker, and formats the event once for all listeners. getHistory formats the stored
 * events on request, so setLayout must be called before events reach listeners or history is read.
 */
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

class LogbackAdapterAppender<I extends ILoggingEvent> extends AppenderBase<I> {

    private List<fLogListener> listenerList;
    private static Map<Level, Integer> logLevelMap;
    private List<I> history;
    private static final int historySize = 20;
    private Layout<ILoggingEvent> layout;

    static {
        // Logback levels mapped to the numeric levels passed to fLogListener.report
        logLevelMap = new HashMap<Level, Integer>();
        logLevelMap.put(Level.TRACE, 0);
        logLevelMap.put(Level.DEBUG, 0);
        logLevelMap.put(Level.INFO, 1);
        logLevelMap.put(Level.WARN, 3);
        logLevelMap.put(Level.ERROR, 4);
    }

    public LogbackAdapterAppender() {
        
        this.listenerList = new ArrayList<fLogListener>();
        this.history = new ArrayList<I>();
    }

    @Override
    protected void append(I event) {

        int level;

        addHistoryEvent(event);

        // Skipping this block when nobody listens avoids formatting, while history is still kept
        // above.
        if (listenerList.size() > 0) {
            if (event.getLevel() == Level.ERROR) {
                // ERROR events carrying the fatal or log marker get their own levels
                if (event.getMarker() == LogbackAdapter.fatal) {
                    level = 5;
                } else if (event.getMarker() == LogbackAdapter.log) {
                    level = 6;
                } else {
                    level = 4;
                }
            } else {
                level = logLevelMap.get(event.getLevel());
            }

            String fmtmsg = layout.doLayout(event);

            for (fLogListener listener : listenerList) {
                listener.report(level, fmtmsg);
            }
        }
    }

    void addLogListener(fLogListener listener) {
        this.listenerList.add(listener);
    }

    void deleteLogListener(fLogListener listener) {
        this.listenerList.remove(listener);
    }

    void clearLogListeners() {
        this.listenerList.clear();
    }

    private void addHistoryEvent(I event) {

        history.add(event);
        // The history is bounded at historySize, so the 21st event evicts the oldest one at index
        // 0.
        if (history.size() > historySize) {
            history.remove(0);
        }
    }

    synchronized String[] getHistory() {

        String[] historyStrings = new String[history.size()];

        // newest event first
        for (int i = 0; i < history.size(); i++) {
            // Events are formatted at read time, so the layout set most recently applies to every
            // stored event.
            historyStrings[i] = layout.doLayout(history.get(history.size() - i - 1));
        }

        return historyStrings;
    }

    void setLayout(Layout<ILoggingEvent> plainLayout) {
        layout = plainLayout;
    }
}
