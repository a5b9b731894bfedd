/*
 * Receives change callbacks from an event manager and passes them on to one index. Each added
 * event is sent with a flag saying whether it passes the current filter, while deletes and
 * clear-all are forwarded unchanged. The constructor does not register the monitor as a listener:
 * resume adds it, and pause and close both remove it.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fStoreChangeListener;
import com.zalvavio.foundation.store.fEventIndexManager;

/**
 * Creates a store change listener for the store.
 * For each change passes data to the specified index
 */
public class IndexChangeMonitor implements fStoreChangeListener
{
	private final fEventIndexManager index;
	private final fEventManager dest;
	private fFilter filter;

	public IndexChangeMonitor(fEventIndexManager index, fEventManager dest, fFilter filter)
	{
		this.index = index;
		this.dest = dest;
		this.filter = filter;
	}

	/**
	 * Stops listening for store changes.
	 */
	public void close()
	{
		dest.delStoreListener(this); // Stops listening
	}

	public void add(fBaseEvent evt)
	{
		// A null filter counts every added event as a match; events that do not match are still
		// reported to the index, with false.
		index.eventAdded(evt.getKey(), filter == null || filter.isMatch(evt));
	}

	public void del(long EID)
	{
		index.eventDeleted(EID);
	}

	public void delAll()
	{
		index.clearAll();
	}

	public fFilter getFilter()
	{
		return filter;
	}

	public void setFilter(fFilter filter)
	{
		// The new filter only affects events added after this call; keys already given to the
		// index are not rechecked.
		this.filter = filter;
	}

	public void pause()
	{
		dest.delStoreListener(this);
	}

	/**
	 * Registration happens only here, so a new monitor gets no callbacks until resume is called.
	 */
	public void resume()
	{
		dest.addStoreListener(this);
	}
}
