package com.zalvavio.foundation.store;

/**
 * The variants of event store that fStoreAttributes can describe.
 */
public enum fStoreType
{
    RELIABLE,
    PERSISTENT,
    MIXED,
    PAGED,
    OFF_HEAP
}
