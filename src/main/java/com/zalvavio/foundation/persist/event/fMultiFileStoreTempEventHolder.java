package com.zalvavio.foundation.persist.event;

/**
 * A key only, standing for an event of a multi-file store in an index; the event is fetched from
 * the store when needed.
 */
public class fMultiFileStoreTempEventHolder extends fBaseEventHolder {
	private final long myKey;

	public fMultiFileStoreTempEventHolder(long key) {
		myKey = key;
	}

	@Override
	public long getKey() {
		return myKey;
	}
}
