package com.zallador.um.storage;

/**
 * Represents the various store types available
 *
 */
public enum StorageType
{
    /**
     * Defines a store that is held in memory, with no backing storage.
     */
    RELIABLE,

    /**
     * Defines a persistent store that keeps its index in memory.
     */
    MIXED,

    /**
     * Defines a persistent store that has a disk index.
     */
    PERSISTENT
}
