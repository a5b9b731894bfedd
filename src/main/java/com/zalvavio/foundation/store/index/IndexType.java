package com.zalvavio.foundation.store.index;

/**
 * Which queue of an exclusive index is being serialized during cluster recovery.
 */
public enum IndexType
{
    /** Events available for delivery */
    outstanding,
    /** Events delivered but not yet acknowledged */
    transactional
}
