package com.zalvavio.foundation.persist.tasks;

/**
 * Settings shared by the store tasks.
 */
public final class Constants {

	/**
	 * Shortest delay in ms between two runs of a store's tasks. It is also the delay
	 * fMixedEventTTLManager asks for while it still holds events with a TTL.
	 */
	static long sMyMinScheduleTime = 1000;

	private Constants() {
	}
}
