package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Told by an {@link fMultiFileStore} of each event it is about to remove.
 */
public interface fMultiFileStoreDeleteListener {

	/**
	 * @return true if {@link #purgingEvent} needs the event itself, which makes the store read it
	 *         from disk when it is not in memory
	 */
	boolean hasInterest();

	/**
	 * @param key the key of the event
	 * @param event the event, or null if it was not loaded
	 * @param expired true when the event is removed by a management task (TTL) rather than on request
	 */
	void purgingEvent(long key, fBaseEvent event, boolean expired);
}
