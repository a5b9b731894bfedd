package com.zalvavio.foundation.persist;

/**
 * Told by a store's {@link fFileSyncManager} before and after each sync of its file to disk.
 */
public interface fManagerSyncListener {

	void syncStart(fEventManager manager);

	void syncComplete(fEventManager manager);
}
