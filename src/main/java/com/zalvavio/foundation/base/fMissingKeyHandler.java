package com.zalvavio.foundation.base;

/**
 * Consulted by {@link fEventDictionary} when a key is not in the dictionary, so that values
 * can be supplied from somewhere else (for example from an event header).
 * Both methods return null when the handler has no value for the key either.
 */
public interface fMissingKeyHandler {

    Object getObjectFromString(String key);

    Object getObjectFromBytes(byte[] key);
}
