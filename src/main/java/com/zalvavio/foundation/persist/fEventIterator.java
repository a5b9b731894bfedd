package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;

import java.io.Closeable;

public class fEventIterator implements Closeable {
	private final SortedVector myVector;
	private final fEventManager mgr;
	private final StoreListener listener;
	
	private final class StoreListener implements fMultiFileStoreListener {
		@Override
		public void addEvent(fBaseEventHolder holder) {
			try {
				myVector.add(holder);
			} catch (Exception e) {
				fConstants.logger.debug(e);
			}
		}
		@Override
		public void delEvent(long key) {
			myVector.remove(key);
		}
	}
	
	public fEventIterator (final fEventManager mgr) {
		this.mgr = mgr;
		this.myVector = this.mgr.getIndex();
		if(mgr instanceof fMultiFileStoreManager) {
			listener = new StoreListener();
			((fMultiFileStoreManager)this.mgr).addListener(listener);
		} else {
			listener = null;
		}
	}
	
	/**
	 * Get the size of the entire store
	 * @return the size of the store
	 */
	public int size() {
		if(mgr instanceof fMultiFileStoreManager) {
			mgr.getSize();
		}
		return (myVector != null) ? myVector.size() : 0;
	}

	/**
	 * Get the Channel Key Offset for the event at this location
	 * @param index The index of the event
	 * @return The Channel Key Offset of this event
	 */
	public long keyAt(int index) {
		return ((fBaseEventHolder)myVector.elementAt(index)).getKey();
	}

	/**
	 * @param index The index into the iterator
	 * @return The event at this index
	 */
	public fBaseEvent elementAt(int index) {
		SortedObject object = myVector.elementAt(index);
		long key = ((fBaseEventHolder)object).getKey();
		fBaseEvent event = ((fBaseEventHolder)object).getEvent();
		if (event == null) {
			event = mgr.getEvent(key);
			((fBaseEventHolder)object).setEvent(null);
		}
		return event; 
	}
	
	/**
	 * Find the Nearest Index into the Iterator for the given Offset
	 * @param Offset The offset to find
	 * @return the index or -1 if not found
	 */
	public int indexOf(long Offset) {
		try {
			return myVector.findNextNearest(Offset);
		} catch(Exception e) {
			fConstants.logger.error(e);
			return -1;
		}
	}

	@Override
	public void close() {
		if(listener != null) {
			if(mgr instanceof fMultiFileStoreManager) {
				((fMultiFileStoreManager)mgr).delListener(listener);
			}
		}		
	}
}
