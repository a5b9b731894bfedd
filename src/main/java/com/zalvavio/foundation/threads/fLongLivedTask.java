package com.zalvavio.foundation.threads;

/**
 * Marks a task that is expected to hold its pool thread for a long time, so the
 * {@link fThreadPool} neither reports it as stalled nor as slow moving.
 */
public interface fLongLivedTask extends fTask {
}
