package com.zalvavio.foundation.persist.bitset;

/**
 * Bitset interface exposing a sync object
 */
public interface SynchronizedObject {
	
	/**
	 * Returns any internal sync objects
	 * 
	 * @return the object used for synchronization
	 */
	Object getSyncObject();
}
