package com.zallador.um.extensions.logger.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Marker;

/**
 * This class is a filter that is used to separate Fatal logs and regular logs.
 * This filtering will ensure that non-fatal error messages that should be
 * logged will only go to listeners and the appropriate log level setting. It is
 * assumed that this will only filter errors that were logged using the logger
 * adapter report methods. This also ensures that fatal errors are not
 * propagated to non-fatal log formats.
 * <p>
 * Log level is per logger
 */
class LogbackAdapterFilter extends TurboFilter {

    private static Marker fatal = LogbackAdapter.fatal;                             // Fatal marker
    private static Marker log = LogbackAdapter.log;                                 // Log (non-fatal) marker
    private Map<Logger, FilterLevel> filterLevels
            = new HashMap<Logger, FilterLevel>();                                   // Logger -> FilterLevel map

    /**
     * Filtering work that is done. At filter level OFF every event is passed
     * on. At FATAL only events with the fatal or log marker are passed on, and
     * at LOG only events with the log marker; all other events are denied.
     *
     * @param marker a marker for distinguishing fatal errors
     * @param logger the logger used to get log level
     * @param level log level of the log/error
     * @param msg log/error message
     * @param params parameters to the log/error message
     * @param t throwable to be logged/printed
     * @return the filter reply
     */
    public FilterReply decide(Marker marker, Logger logger, Level level,
            String msg, Object[] params, Throwable t) {

        // Get the current logger's filter level
        FilterLevel filterLevel = filterLevels.get(logger);
        if (filterLevel == null) {
            filterLevel = FilterLevel.OFF;
        }

        switch (filterLevel) {
            case OFF:
                return FilterReply.NEUTRAL;
            case FATAL:
                // If the fatal or log marker is present it can pass
                if (log.equals(marker) || fatal.equals(marker)) {
                    return FilterReply.NEUTRAL;
                } else {
                    return FilterReply.DENY;
                }
            case LOG:
                // If the log marker is present it can pass
                if (log.equals(marker)) {
                    return FilterReply.NEUTRAL;
                } else {
                    return FilterReply.DENY;
                }
        }

        return FilterReply.NEUTRAL;
    }

    /**
     * Set a logger's filter level to OFF
     *
     * @param logger the logger to set
     */
    void setFilterLevelOff(Logger logger) {
        filterLevels.put(logger, FilterLevel.OFF);
    }

    /**
     * Set a logger's filter level to FATAL. This will pass only fatal errors
     * and logs. The use of markers is done so that the same number of args are
     * sent to the logging methods.
     *
     * @param logger the logger to set
     */
    void setFilterLevelFatal(Logger logger) {
        filterLevels.put(logger, FilterLevel.FATAL);
    }

    /**
     * Set a logger's filter level to LOG. This will pass all logs only.
     * The use of markers is done so that the same number of args are
     * sent to the logging methods.
     *
     * @param logger the logger to set
     */
    void setFilterLevelLog(Logger logger) {
        filterLevels.put(logger, FilterLevel.LOG);
    }

    /**
     * This is the filter level. Since we have overloaded the ERROR level
     * to handle fatal and log errors, we need a way to handle the differences.
     * OFF does no filtering, FATAL is ERROR with fatal marker, LOG is ERROR with
     * log marker.
     */
    private enum FilterLevel {
        OFF, FATAL, LOG
    }
}
