/*
 * Builds the event caches. create returns a new bounded LRU cache for LRU and a cache that holds
 * nothing for any other value, null included. Each cache counts its own hits and misses, guarded
 * by its own monitor.
 */
package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fPersistentConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the event caches of the multi-file stores.
 */
public final class fEventCacheFactory {

	/**
	 * NULL caches nothing, every lookup misses. LRU keeps the most recently used events, up to
	 * {@link fPersistentConstants#CACHE_SIZE} of them.
	 */
	public enum CACHE_TYPE {
		NULL, LRU
	}

	public static final CACHE_TYPE DEFAULT_CACHE_TYPE = CACHE_TYPE.LRU;

	private fEventCacheFactory() {
	}

	public static fEventCache create(CACHE_TYPE type) {
		if (type == CACHE_TYPE.LRU) {
			// Each call returns a separate cache holding up to CACHE_SIZE events.
			return new LRUCache(fPersistentConstants.CACHE_SIZE);
		}
		// Only LRU is tested, so a null type also lands here.
		return new NullCache();
	}

	private static final class NullCache implements fEventCache {
		private long myMisses;

		@Override
		public synchronized fBaseEvent get(long key) {
			// put keeps nothing, so every get is a miss; the count is synchronized so that
			// concurrent gets lose no increments.
			myMisses++;
			return null;
		}

		@Override
		public void put(fBaseEvent event) {
		}

		@Override
		public void remove(long key) {
		}

		@Override
		public void clear() {
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public long getCacheHits() {
			return 0;
		}

		@Override
		public synchronized long getCacheMiss() {
			return myMisses;
		}
	}

	private static final class LRUCache implements fEventCache {
		private final LinkedHashMap<Long, fBaseEvent> myEvents;
		private long myHits;
		private long myMisses;

		LRUCache(final int capacity) {
			// With access order set to true, each get or put moves the entry to the tail, so the
			// head is the least recently used entry.
			myEvents = new LinkedHashMap<Long, fBaseEvent>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<Long, fBaseEvent> eldest) {
					// Checked after each insert. With capacity 2, putting keys 1, 2 and 3 evicts
					// 1; reading 1 before putting 3 evicts 2 instead.
					return size() > capacity;
				}
			};
		}

		@Override
		public synchronized fBaseEvent get(long key) {
			// A get on an access-ordered map reorders it, so lookups need the lock too.
			fBaseEvent event = myEvents.get(key);
			if (event == null) {
				myMisses++;
			} else {
				myHits++;
			}
			return event;
		}

		@Override
		public synchronized void put(fBaseEvent event) {
			// Putting an existing key replaces its event and marks it most recent without changing
			// the size.
			myEvents.put(event.getKey(), event);
		}

		@Override
		public synchronized void remove(long key) {
			myEvents.remove(key);
		}

		@Override
		public synchronized void clear() {
			myEvents.clear();
		}

		@Override
		public synchronized int size() {
			return myEvents.size();
		}

		@Override
		public synchronized long getCacheHits() {
			return myHits;
		}

		@Override
		public synchronized long getCacheMiss() {
			return myMisses;
		}
	}
}
