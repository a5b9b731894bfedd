package com.zallador.um.extensions.logger.logback;

import ch.qos.logback.classic.PatternLayout;

import com.zalvavio.foundation.logger.fLogRollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a layout for the new file logging appenders. The main purpose of
 * this layout is allow listeners to add header/footer to the log upon rolling.
 * <p/>
 * This layout uses PatternLayout to do the actual processing
 * of the logging events.
 */
public class LogbackAdapterLayout extends PatternLayout {

    private List<fLogRollListener> rollListenerList;        // Listeners to notify to print file header/footer

    /**
     * Constructor
     */
    public LogbackAdapterLayout() {
        rollListenerList = new ArrayList<fLogRollListener>();
    }

    /**
     * Adds a header with the roll listeners' header lines to this pattern
     * layout. The header will also have the base layout's header
     *
     * @return Header text
     */
    public String getPresentationHeader() {
        StringBuilder header = new StringBuilder();

        // Append base file header
        String fileHeader = super.getFileHeader();
        if (fileHeader != null) {
            header.append(fileHeader);
        }

        // Append custom headers
        for (fLogRollListener iter : rollListenerList) {
            for(String text : iter.logFileOpening()) {
                header.append(text);
            }
        }

        return header.toString();
    }

    /**
     * Adds a footer with the roll listeners' footer lines to this pattern
     * layout. The footer will also have the base layout's footer
     *
     * @return Footer text
     */
    public String getPresentationFooter() {
        StringBuilder footer = new StringBuilder("");

        // Append custom footers
        for (fLogRollListener iter : rollListenerList) {
            for(String text : iter.logFileClosing()) {
                footer.append(text);
            }
        }

        // Append base file footer
        String fileFooter = super.getFileFooter();
        if (fileFooter != null) {
            footer.append(fileFooter);
        }

        return footer.toString();
    }

    /**
     * Adds a log rolling listener
     *
     * @param logRollListener listener object to be added
     */
    void addRollListener(fLogRollListener logRollListener) {
        rollListenerList.add(logRollListener);
    }

    /**
     * Deletes a log rolling listener
     *
     * @param logRollListener listener object to be deleted
     */
    void deleteRollListener(fLogRollListener logRollListener) {
        rollListenerList.remove(logRollListener);
    }

    /**
     * Deletes all log rolling listeners
     */
    void clearRollListeners() {
        rollListenerList.clear();
    }

}
