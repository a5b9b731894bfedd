/*
 * A view page that shares its parent page's mapping and defers access time and activity to the
 * parent. On swap-in it rebinds to the parent's map and recomputes its native address; force and
 * load do nothing.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

/**
 * A Memory Map that shares the same underlying memory map and address as its
 * parent.
 *
 */

public class fMemoryPageWindow extends fMemoryPage {
	private final int myPageIndex;
	private final fMemoryPage myLowerMap;

	/**
	 * Page window
	 * 
	 * @param map
	 *            to reference
	 * @param usable
	 *            buffer size of the underlying page
	 * @param allocator
	 *            allocator to use
	 * @param index
	 *            parent window number
	 * @param myWindowIndex
	 *            window number
	 */
	public fMemoryPageWindow(fMemoryPage map, long usable,
			fMemoryAllocator allocator, int index, int myWindowIndex) {
		// The superclass gets the parent's mapped buffer, so window and parent read and write the
		// same memory.
		super(map.myMap, usable, allocator, index, myWindowIndex, 0);
		myPageIndex = index;
		myLowerMap = map;
	}

	/**
	 * @see com.zalvavio.foundation.base.fPage#isActive()
	 */
	public boolean isActive() {
		// Swaps in on demand and only logs an IO failure; the window counts as active only if it
		// and its parent both are.
		if (myLowerMap.isSwappedIn() == false) {
			try {
				swapIn();
			} catch (IOException e) {
				fConstants.logger.warn(e);
			}
		}
		return (isActive && myLowerMap.isActive());
	}

	/**
	 * returns the parent's access time
	 * 
	 * @return the parent's access time
	 */
	public long getAccessTime() {
		return myLowerMap.myLastAccessTime;
	}

	/**
	 * sets parent access time
	 * 
	 * @param time
	 *            access time to set
	 */
	public void setAccessTime(long time) {
		myLowerMap.setAccessTime(time);
	}

	/**
	 * @see com.zalvavio.foundation.system.memory.fMemoryPage#swapIn()
	 */
	public boolean swapIn() throws IOException {
		if (myLowerMap == null)
			return false;
		// The parent is swapped in only while this window still holds the parent's current buffer;
		// a failed parent swap-in returns false, but a parent that was already remapped is simply
		// adopted.
		if (myMap == myLowerMap.myMap) {
			if (myLowerMap.swapIn() == false)
				return false;
		}
		myMap = myLowerMap.myMap;
		try {
			// The native address is the map's base address, read by reflection, plus this window's
			// offset; errors are logged and false is returned.
			this.myAddress = (Long) addressMethod.invoke(this.myMap)
					+ myMapOffset;
			super.swapIn();
		} catch (Exception e) {
			fConstants.logger.warn(e);
			return false;
		}
		return true;
	}

	/**
	 * return human readable page name
	 * 
	 * @return human readable page name
	 */
	public String getName() {
		return "fMemoryPageWindow";
	}

	/**
	 * returns the index of this page window
	 * 
	 * @return the index of this page window
	 */
	public int getIndex() {
		return myPageIndex;
	}

	/**
	 * @see com.zalvavio.foundation.base.fPage#isLoaded()
	 */
	public boolean isLoaded() throws IOException {
		return true;
	}

	/**
	 * A no op on the window
	 * 
	 * @see com.zalvavio.foundation.base.fPage#force()
	 */
	public void force() throws IOException {

	}

	/**
	 * does nothing
	 * 
	 */
	@Override
	public void load() throws IOException {

	}
}
