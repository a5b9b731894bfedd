package com.zalvavio.foundation.collections;

/**
 * The foundation's name for a java.util.Hashtable, used for configuration
 * property sets.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public class Hashtable<K, V> extends java.util.Hashtable<K, V> {

    private static final long serialVersionUID = 1L;

    public Hashtable() {
        super();
    }
}
