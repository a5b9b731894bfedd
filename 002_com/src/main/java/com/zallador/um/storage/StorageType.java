/*
 * Store kinds; StorageFactory.create builds a different event manager for each.
 */
package com.zallador.um.storage;

public enum StorageType
{
    OFF_HEAP,
    RELIABLE,
    MIXED,
    PERSISTENT,
    PAGED
}
