package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * An index kept over the events of a store. The store tells it of every event added and deleted.
 */
public interface fIndexManagement {

	void add(fEventManager manager, fBaseEvent event);

	void del(fEventManager manager, fBaseEvent event);

	/**
	 * @return true if the index needs the deleted events themselves, which makes the store load
	 *         each event before purging it
	 */
	boolean hasInterest();

	/**
	 * Forgets every entry, as when the store's events are moved to a new store.
	 */
	void reset();

	/**
	 * The store is being destroyed.
	 */
	void destroy();
}
