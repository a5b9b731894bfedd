package com.zallador.um.modules.storage;

/**
 * A storage SyncListener. Any implementation of this will recompense any sync
 * events that take place with respect to a particular store. A single instance of the class
 * can be created but the same instance will recompense for all stores. It is up to the implementation
 * class to differentiate between the stores and act accordingly.
 *
 */
public interface StorageSyncListener
{
    /**
     * This is called when the sync process has started for the store
     * @param aStorage the store being synced.
     */
    public void started(Storage aStorage);
    /**
     * The is called when the sync operation for this store is complete.
     * @param aStorage the store being synced.
     */
    public void completed(Storage aStorage);
}
