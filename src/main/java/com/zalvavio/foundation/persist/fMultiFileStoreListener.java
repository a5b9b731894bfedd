package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.persist.event.fBaseEventHolder;

/**
 * Follows the keys of an {@link fMultiFileStoreManager}, as an iterator's index does.
 */
public interface fMultiFileStoreListener {

	void addEvent(fBaseEventHolder holder);

	void delEvent(long key);
}
