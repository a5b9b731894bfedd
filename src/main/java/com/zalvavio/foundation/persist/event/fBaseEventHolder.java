package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * An entry of a store's in-memory index: the key of an event, the time it was stored and, while
 * it is held in memory, the event itself. Entries sort by key, and match a key given as a long
 * or as a Long, so an index can be searched by key.
 */
public abstract class fBaseEventHolder implements SortedObject {
	/** Time the event was stored */
	protected long TIME;
	/** The event, or null while it is only on disk */
	protected fBaseEvent anEvent;

	public abstract long getKey();

	/**
	 * @return the offset of the event's record in the store file, -1 if the event is not in a file
	 */
	public long getPos() {
		return -1;
	}

	public fBaseEvent getEvent() {
		return anEvent;
	}

	public void setEvent(fBaseEvent event) {
		anEvent = event;
	}

	public boolean hasEvent() {
		return anEvent != null;
	}

	public long getTime() {
		return TIME;
	}

	public void setTime(long time) {
		TIME = time;
	}

	@Override
	public boolean lessThan(Object obj) {
		if (obj instanceof fBaseEventHolder) {
			return getKey() < ((fBaseEventHolder) obj).getKey();
		}
		if (obj instanceof Number) {
			return getKey() < ((Number) obj).longValue();
		}
		return false;
	}

	@Override
	public boolean lessThan(long id) {
		return getKey() < id;
	}

	@Override
	public boolean equals(long id) {
		return getKey() == id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof fBaseEventHolder) {
			return getKey() == ((fBaseEventHolder) obj).getKey();
		}
		if (obj instanceof Number) {
			return getKey() == ((Number) obj).longValue();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(getKey());
	}
}
