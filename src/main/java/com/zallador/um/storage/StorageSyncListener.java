package com.zallador.um.storage;

/**
 * Defines the callback interface for an event sync listener.
 *
 */
public interface StorageSyncListener
{
	/**
	 * Called when a sync is started
	 * @param aStore the store being synced
	 */
	public void started(Storage aStore);
	
	/**
	 * Called when a sync is completed
	 * @param aStore the store being synced
	 */
	public void completed(Storage aStore);
}
