package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * A cache of events read from or written to disk, looked up by key, that counts its hits and
 * misses. Made by {@link fEventCacheFactory#create(fEventCacheFactory.CACHE_TYPE)}.
 */
public interface fEventCache {

	/**
	 * @return the cached event with this key, or null (counted as a miss)
	 */
	fBaseEvent get(long key);

	void put(fBaseEvent event);

	void remove(long key);

	void clear();

	int size();

	long getCacheHits();

	long getCacheMiss();
}
