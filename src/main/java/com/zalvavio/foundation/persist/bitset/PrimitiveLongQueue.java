package com.zalvavio.foundation.persist.bitset;

import java.io.Closeable;

/**
 * Simple queue implementation where all values are stored as primitive longs.
 */
public interface PrimitiveLongQueue extends Closeable {
	
	/**
	 * Last value within this collection
	 * 
	 * @return last value
	 */
	long last();

	/**
	 * Finds the next value from the startingPoint supplied, this is inclusive
	 * so will also check startingpoint
	 * 
	 * @param startingPoint
	 *            to start looking
	 * @return next stored from starting point
	 */
	long nextFrom(long startingPoint);

	/**
	 * Checks the collection to see if it contains the supplied identifier
	 * 
	 * @param identifier
	 *            to look for
	 * @return true if the identifier has previously been added to this
	 *         collection
	 */
	boolean contains(long identifier);

	/**
	 * Removes the identifier from the collection
	 * 
	 * @param identifier
	 *            to remove
	 * @return true if the identifier had been successfully removed
	 */
	boolean clear(long identifier);

	/**
	 * Removes the store from disk.
	 */
	void delete();

	/**
	 * Adds an identifier onto the list
	 * 
	 * @param identifier
	 *            to add
	 */
	void add(long identifier);

	/**
	 * Remove the first value in this collection
	 * 
	 * @return first identifier
	 */
	long remove();

	/**
	 * Removes the first value from this queue
	 * 
	 * @return the first value
	 */
	long poll();

	/**
	 * Returns the first value without removing from the queue
	 * 
	 * @return first identifier
	 */
	long peek();

	/**
	 * Size of the queue
	 * 
	 * @return count of the identifiers stored within this queue
	 */
	int size();

	/**
	 * Clears the queue
	 */
	void clear();

	/**
	 * Returns the contents of the PrimitiveLongQueue as a long array
	 * 
	 * @return array of the stored identifiers
	 */
	long[] toArray();

	/**
	 * Is the queue currently empty
	 * 
	 * @return true if empty
	 */
	boolean isEmpty();

	/**
	 * Retains only the identifiers in this queue that are contained in the
	 * specified queue. In other words, removes from this queue all of its
	 * elements that are not contained in the specified queue, so that its
	 * value is the intersection of the two queues.
	 * 
	 * @param other
	 *            PrimitiveLongQueue to intersect with
	 * @return true if this queue changed
	 */
	boolean retainAll(PrimitiveLongQueue other);

	/**
	 * Adds all identifiers in other queue to this queue
	 * 
	 * @param other
	 *            PrimitiveLongQueue to add
	 * @return true if this queue changed
	 */
	boolean addAll(PrimitiveLongQueue other);

	/**
	 * Returns the values in the queue as an iterator, if this implementing
	 * queue is to be thread safe this should be protected by a
	 * synchronized queue
	 * 
	 * @return iterator over the stored identifiers
	 */
	PrimitiveLongIterator iterator();

}
