package com.zalvavio.foundation.base;

/**
 * An object checked periodically by {@link fMonitor}: state() is called every monitorInterval() ms,
 * and when it returns {@link fMonitorState#FAIL} the monitor calls rectify().
 */
public interface fMonitorable {

    fMonitorState state();

    void rectify() throws Exception;

    /**
     * @return the time in ms between two checks; zero or less means the object is not checked.
     *         The default is one minute.
     */
    default long monitorInterval() {
        return 60000;
    }
}
