package com.zalvavio.foundation.persist.bitset;

/**
 * Iterator over primitive long values
 */
public interface PrimitiveLongIterator {
	
	/**
	 * True if there are more values
	 * 
	 * @return true if next() can return another value
	 */
	boolean hasNext();
	
	/**
	 * Removes the current object pointed to by the iterators
	 */
	void remove();
	
	/**
	 * Returns the next element within the set
	 * 
	 * @return the next value
	 */
	long next();
}
