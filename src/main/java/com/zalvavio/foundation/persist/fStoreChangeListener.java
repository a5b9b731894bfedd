package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Told by a store of each event added to it and each key removed from it.
 */
public interface fStoreChangeListener {

	void add(fBaseEvent event);

	void del(long key);

	/**
	 * Every key has been removed.
	 */
	void delAll();
}
