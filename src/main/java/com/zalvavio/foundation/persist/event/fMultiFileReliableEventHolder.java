package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Holds an event that a multi-file store keeps in memory only (a non-persistent event). Its time
 * is wall clock milliseconds, as the time written before each record on disk.
 */
public class fMultiFileReliableEventHolder extends fBaseEventHolder {

	public fMultiFileReliableEventHolder(fBaseEvent event) {
		anEvent = event;
		TIME = fTimer.currentTimeMillis();
	}

	@Override
	public long getKey() {
		return anEvent.getKey();
	}
}
