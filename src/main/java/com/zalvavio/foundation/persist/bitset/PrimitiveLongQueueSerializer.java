package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.store.index.IndexType;

/**
 * Serializer instance for primitive long queues
 */
public interface PrimitiveLongQueueSerializer {
	
	/**
	 * Set the current indexer type to be used
	 * 
	 * @param indexType
	 *            index type to use
	 */
	void setIndexType(IndexType indexType);

	/**
	 * writePage method used to save content being stored within a PrimitiveLongQueue
	 * 
	 * @param startOffset Start offset of this page
	 * @param identifiers identifiers within this page
	 * @param metaData metadata information for the list of events
	 * @throws Exception
	 */
	void writePage(long startOffset, long[] identifiers, byte metaData[]) throws Exception;

}
