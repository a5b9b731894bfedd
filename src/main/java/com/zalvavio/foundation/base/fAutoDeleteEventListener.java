package com.zalvavio.foundation.base;

import java.util.List;

/**
 * Told by an event store when its management task (TTL or capacity maintenance) has deleted events,
 * as opposed to deletions requested by the application.
 */
public interface fAutoDeleteEventListener {

    /**
     * Events with keys from start to end (inclusive) have been deleted.
     */
    void eventsDeletedByManagementTask(long start, long end);

    /**
     * The events with the given keys have been deleted.
     */
    void eventsDeletedByManagementTask(List<Long> keys);
}
