package com.zalvavio.foundation.base;

/**
 * Result of an {@link fMonitorable#state()} check.
 */
public enum fMonitorState {
    /** Nothing to do. */
    OK,
    /** The monitored object needs {@link fMonitorable#rectify()}. */
    FAIL
}
