package com.zalvavio.foundation.persist;

/**
 * Told of the progress of a store's maintenance (compaction), every couple of seconds.
 */
public interface fMaintenanceListener {

	/**
	 * @param manager the store being compacted
	 * @param position how many events of the index have been copied so far
	 */
	void status(fEventManager manager, int position);
}
