package com.zalvavio.foundation.persist;

/**
 * Counts the events going in and out of a store.
 */
public interface fStoreMonitor {

	void eventAdded();

	void eventRemoved();
}
