package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.store.index.IndexType;

/**
 * Deserializer instance for primitive long queues
 */
public interface PrimitiveLongQueueDeserialize {
	
	/**
	 * Identifier of the durable
	 * 
	 * @return durable identifier
	 */
	long getDurableIdentifier();

	/**
	 * Identifier of the store
	 * 
	 * @return store identifier
	 */
	long getStoreIdentifier();

	/**
	 * Indexer type
	 * 
	 * @return index type
	 */
	IndexType getIndexType();

	/**
	 * Start offset of the page
	 * 
	 * @return start offset
	 */
	long getStartOffset();

	/**
	 * Array of bit values
	 * 
	 * @return identifiers
	 */
	long[] getIdentifiers();

	/**
	 * MetaData associated to this set of bits
	 * 
	 * @return packed metadata
	 */
	byte[] getMetaData();

	/**
	 * Hint to whether this is the first event
	 * 
	 * @return true if first
	 */
	boolean isFirstEvent();

}
