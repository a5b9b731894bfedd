package com.zalvavio.foundation.persist;

/**
 * Registered on a store with {@link fEventManager#addPurgeListener}: while one is registered,
 * the events the store deletes one by one are queued on
 * {@link fEventManager#getDeadEventQueue()} for its owner to take.
 */
public interface fPurgeListener {
}
