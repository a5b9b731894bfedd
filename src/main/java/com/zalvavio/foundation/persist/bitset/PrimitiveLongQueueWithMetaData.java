package com.zalvavio.foundation.persist.bitset;

import java.io.IOException;

/**
 * PrimitiveLongQueueWithMetaData, this is a primitive queue but you can now
 * associate meta data per value ie if you had a library with a string title and
 * an id, you could setup your metadata to be a fixed size string and an int and
 * then for any identifier within this library you could associate a title and
 * an id to that value
 * 
 */
public interface PrimitiveLongQueueWithMetaData<T extends MetaData<T>> extends PrimitiveLongQueue {
	
	/**
	 * Gets the metaData for a given startOffset, provided that startOffset has
	 * been added to this store
	 * 
	 * @param startOffset
	 *            value to fetch metadata for
	 * @return T the meta data associated with startOffset or null if no
	 *         metadata
	 */
	T getMetaData(long startOffset);

	/**
	 * Puts metadata value to a given startOffset, if the startOffset does not
	 * exist it will not be added
	 * 
	 * @param startOffset
	 *            value to associate metaData to
	 * @param content
	 *            to store with the supplied value
	 * 
	 */
	void putMetaData(long startOffset, T content);

	/**
	 * Meta data for a given BitSet stored into a single byte array
	 * 
	 * @param mbs
	 *            MappedBitSet to associate metadata to
	 * @return byte[] of meta data associated with supplied MappedBitSet
	 * @throws IOException
	 */
	byte[] packMetaData(MappedBitSet mbs) throws IOException;

	/**
	 * Unpacks MetaData byte[] to the supplied MappedBitSet
	 * 
	 * @param mbs
	 *            Associated to this meta data
	 * @param content
	 *            from store or anywhere else pertaining to this mbs
	 * @throws IOException
	 */
	void unpackMetaData(MappedBitSet mbs, byte content[]) throws IOException;

	/**
	 * Write out this entire bitset to a PrimitiveLongQueueSerializer to store
	 * anywhere else ie, disk/memory/network
	 * @param pls PrimitiveLongQueueSerializer to write to
	 * @throws Exception
	 */
	void writeExternal(final PrimitiveLongQueueSerializer pls) throws Exception;

	/**
	 * Read all the data from a PrimitiveLongQueueDeserialize into this internal
	 * bitset
	 * 
	 * @param pls
	 *            to read data from
	 * @throws IOException
	 */
	void readExternal(final PrimitiveLongQueueDeserialize pls) throws IOException;

}
