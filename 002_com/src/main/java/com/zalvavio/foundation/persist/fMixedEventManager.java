/*
 * Keeps a key-ordered in-memory index (inmem) of event holders and appends persistent events to a
 * <name>.mem file, while non-persistent events live only in their holders. The file starts with an
 * 8-byte last-key header followed by tagged records. A purge overwrites a record's leading tag in
 * place and credits myFreeSpace, and performMaintenance later compacts by copying live events into
 * <name>_new.mem and swapping it in. At construction, init reloads an existing file through loader
 * and restoreEvent, rebuilding inmem, the TTL manager and the storage and free counters. Reads
 * that find expired holders move them to myExpiredEvents, and maintainCache later sends their
 * delete notifications.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.persist.event.fMixedEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.persist.tasks.fMixedEventTTLManager;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class fMixedEventManager extends fBufferedEventManager {
	/**
	 * Record tag written before each stored event; it is followed by a long of wall-clock
	 * milliseconds, the factory type id and the event's externalized body.
	 */
	private static final int sEventData = -267522035;
	/**
	 * Record tag overwritten onto a purged record's first int; restoreEvent still parses the rest
	 * of such a record so it can count its length as free space.
	 */
	private static final int sEventPurge = -1163005939;
	/**
	 * Record tag whose payload is a single long key; on reload it only raises the last key, and
	 * validate counts it separately.
	 */
	private static final int sEventHolder = 265293776;
	/**
	 * Bytes of sEventPurge as returned by writeNativeInt, built once in the static block and
	 * written by removeEvent at a record's start.
	 */
	private static final byte[] myPurged;
	/**
	 * Tracks holders whose event carries its own TTL; putEvent and restoreEvent add to it,
	 * removeEvent prunes it, and maintainCache drives it through maintainStore.
	 */
	private final fMixedEventTTLManager myTTLManager;
	/**
	 * Holders found expired by getEvent or getEvents and already taken out of inmem, waiting for
	 * maintainCache to send delete notifications and drop their cached events.
	 */
	private final SortedVector myExpiredEvents;

	/**
	 * Takes every setting from the store attributes, including the caching and reload-caching
	 * flags.
	 */
	public fMixedEventManager(fStoreAttributes attrib) {
		this(attrib.getFileName(), attrib.getEventFactory(), attrib.getInitialID(),
				attrib.getIndexManagement(), attrib.getTtl(), attrib.getCapacity(), attrib.isSyncWrites(),
				attrib.isAllowCaching(), attrib.isCacheOnReload());
	}

	/**
	 * Defaults: start key -1, no index manager, no store TTL, no capacity limit and asynchronous
	 * writes.
	 */
	public fMixedEventManager(String aTitle, fBaseEventFactory myFactory) {
		this(aTitle, myFactory, -1, null, 0, 0, false);
	}

	public fMixedEventManager(String aTitle, fBaseEventFactory myFactory, fIndexManagement indexManager) {
		this(aTitle, myFactory, -1, indexManager, 0, 0, false);
	}

	/**
	 * Used by performMaintenance to build the replacement store; caching follows the global
	 * setting and reloaded events are not cached.
	 */
	protected fMixedEventManager(String aTitle, fBaseEventFactory myFactory, long aStartId) {
		this(aTitle, myFactory, aStartId, null, 0, 0, false, fPersistentConstants.getAllowCaching(), false, false);
	}

	public fMixedEventManager(String aTitle, fBaseEventFactory myFactory, long aStartId, fIndexManagement indexManager, long naftertime,
			long maxitems) {
		this(aTitle, myFactory, aStartId, indexManager, naftertime, maxitems, false);
	}

	public fMixedEventManager(String aTitle, fBaseEventFactory myFactory, long aStartId, fIndexManagement indexManager, long naftertime,
			long maxitems, boolean synchronousWrites) {
		this(aTitle, myFactory, aStartId, indexManager, naftertime, maxitems, synchronousWrites,
				fPersistentConstants.getAllowCaching(), false);

	}

	public fMixedEventManager(String aTitle, fBaseEventFactory myFactory, long aStartId, fIndexManagement indexManager, long naftertime,
			long maxitems, boolean synchronousWrites, boolean allowCaching, boolean cacheReloadedEvents) {
		this(aTitle, myFactory, aStartId, indexManager, naftertime, maxitems, synchronousWrites, allowCaching, cacheReloadedEvents,
				true);
	}

	/**
	 * Every other constructor ends here. Fields read during the reload must be set before init:
	 * the start key (written as the header of a new file), TTL, capacity, the TTL manager and the
	 * expired list.
	 */
	public fMixedEventManager(String aTitle, fBaseEventFactory myFactory, long aStartId, fIndexManagement indexManager, long naftertime,
			long maxitems, boolean synchronousWrites, boolean allowCaching, boolean cacheReloadedEvents, boolean callInit) {
		super(0, myFactory, parseFileName(aTitle), allowCaching, synchronousWrites, indexManager);
		setLastEIDMemoryOnly(aStartId);
		myTTL = naftertime;
		myCapacity = maxitems;
		this.cacheReloadedEvents = cacheReloadedEvents;
		this.myTTLManager = new fMixedEventTTLManager(this);
		myExpiredEvents = new SortedVector();
		init();
		// Built after init because it needs the random-access file opened there.
		this.myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
	}

	static {
		myPurged = writeNativeInt(sEventPurge);
	}

	/**
	 * Registers with the memory manager, opens or creates <name>.mem and reloads it if it existed,
	 * then opens the append stream and sets myFileOutPtr to where the next record will start.
	 */
	protected void init() {
		fMemoryManager.getInstance().addMemoryUser(this);
		File aFile = new File(myFileName + ".mem");
		myStorageSpace = 0;
		myFreeSpace = 0;
		// Stays true unless an existing file was opened and reloaded without an exception; when
		// true, a fresh 8-byte last-key header is written below.
		boolean loadedFromFile = true;
		if (fFile.exists(aFile)) {
			try {
				openFileIn(aFile);
				loader();
				log(fLogLevel.INFO, "File free space ratio = " + getPercentFree() + "%");
				loadedFromFile = false;
			} catch (Exception e) {
				log(fLogLevel.FATAL, e);
			}
		} else {
			try {
				makeDirectories(aFile);
				openFileIn(aFile);
			} catch (Exception e) {
				log(fLogLevel.FATAL, e);
			}
		}
		try {
			openFileOut(myFileName + ".mem");
			if (loadedFromFile) {
				myOutputStream.writeLong(getLastKey());
				myOutputStream.flush();
				// The header is one long, so the first record starts at offset 8.
				myFileOutPtr = 8;
			} else {
				// After a reload, the next record goes at the current end of the file.
				myFileOutPtr = aFile.length();
			}
		} catch (Exception e) {
			// Opening the append stream failed, so the store is withdrawn from the memory manager
			// it joined at the top of init.
			fMemoryManager.getInstance().delMemoryUser(this);
			log(fLogLevel.FATAL, "Unable to open data file for write.. ");
			log(fLogLevel.FATAL, e);
		}
	}

	/**
	 * Called by performMaintenance after the file swap to reopen both handles. Each open is
	 * retried up to 10 times, 200 ms apart, and the tenth failure is reported as a disk space
	 * error rather than thrown.
	 */
	protected void reInit() {
		File aFile = new File(myFileName + ".mem");
		int tries = 0;
		while (tries < 10) {
			try {
				openFileIn(aFile);
				log(fLogLevel.DEBUG, "File free space ratio = " + getPercentFree() + "%");
				break;
			} catch (Exception e) {
				tries++;
				if (tries == 10) {
					fBaseApplication.getApplication().diskSpaceError("MIXED: Unable to open data file for write for event store"
							+ myFileName + ".mem, due to error " + e.getMessage());
				} else {
					log(fLogLevel.FATAL, "Unable to open data file for write.. Retrying");
					log(fLogLevel.FATAL, e);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					// Do nothing
				}
			}
		}
		tries = 0;
		while (tries < 10) {
			try {
				openFileOut(myFileName + ".mem");
				break;
			} catch (Exception e) {
				tries++;
				if (tries == 10) {
					fBaseApplication.getApplication().diskSpaceError("MIXED: Unable to open data file for write for event store"
							+ myFileName + ".mem, due to error " + e.getMessage());
				} else {
					log(fLogLevel.FATAL, "Unable to open data file for write.. Retrying");
					log(fLogLevel.FATAL, e);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					// Do nothing
				}
			}
		}
		// The mapping is rebuilt over the newly opened random-access file.
		this.myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
		IOClosed = false;
	}

	/**
	 * Opens fileName for appending only when no output stream is open; myFileOutPtr becomes the
	 * file's current size, which is the offset of the next record.
	 */
	private void openFileOut(String fileName) throws IOException {
		if (myFileOut == null) {
			myFileOut = fFile.openFileOutputStream(fileName, true);
			myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut, fPersistentConstants.getBufferSize()));
			myFileOutPtr = myFileOut.getChannel().size();
		}
	}

	/**
	 * Opens the random-access handle used both for buffered reads of records and for overwriting
	 * purge tags in place; nothing happens if one is already open.
	 */
	private void openFileIn(File fileName) throws IOException {
		if (myFileIn == null) {
			myFileIn = fFile.openRandomAccessFile(fileName, "rw");
			myBufferedInput = new BufferedRandomAccessFileReader(myFileIn, fPersistentConstants.getBufferSize());
			myInputStream = new fEventInputStream(myBufferedInput, -1);
		}
	}

	/**
	 * Closes first so the file handles are released before the optional delete of <name>.mem.
	 */
	@Override
	public synchronized void destroy(boolean kill) {
		close();
		if (kill) {
			if (fFile.delete(new File(myFileName + ".mem"))) {
				log(fLogLevel.LOG, "File has been deleted");
			} else {
				log(fLogLevel.LOG, "File has failed to be deleted");
			}
		}
		super.destroy(kill);
	}

	/**
	 * Besides the base close, this drops the mapping, the file handles, the in-memory index and
	 * the expired list, and leaves the memory manager.
	 */
	@Override
	public synchronized void close() {
		super.close();
		if (this.myMappedBuffer != null) {
			this.myMappedBuffer.close();
		}
		closeAllIO();
		inmem.removeAllElements();
		myExpiredEvents.removeAllElements();
		fMemoryManager.getInstance().delMemoryUser(this);
	}

	protected long eventHolderSizeEstimate() {
		return 56;
	}

	public boolean supportSyncOps() {
		return true;
	}

	public boolean eventCanOverrideTTL() {
		return true;
	}

	/**
	 * Looks only at the index, so an expired holder still in inmem counts as present.
	 */
	public synchronized boolean containsEvent(long nEID) {
		return inmem.get(nEID) != null;
	}

	@Override
	public synchronized int purgeEvents(long aMinID, long aMaxID) {
		return purgeEvents(aMinID, aMaxID, true);
	}

	/**
	 * Clamps [aMinID, aMaxID] to the stored key range, finds the first held key at or above the
	 * lower bound, marks each record up to the upper bound as purged, then cuts the whole run from
	 * inmem with one removeBlock. It returns the number purged, or 0 when the clamped range is
	 * empty. With keys 10, 11, 12, 13 and a range of 11..12, the loop starts at index 1, purges 11
	 * and 12, stops when min becomes 13, and removes indices 1 to 2.
	 */
	public synchronized int purgeEvents(long aMinID, long aMaxID, boolean notify) {
		long start = 0;
		if (fPersistentConstants.sDebug) {
			start = System.currentTimeMillis();
		}
		int count = 0;
		// Handle min/max
		long min = getFirstStoredKey();
		long max = getLastStoredKey();
		if (aMinID > min) {
			min = aMinID;
		}
		if (aMaxID < max) {
			max = aMaxID;
		}

		// The range lies outside what is stored, for example aMinID above the last stored key.
		if (max < min) {
			if (fPersistentConstants.sDebug) {
				long end = System.currentTimeMillis();
				fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called" + aMinID + ", " + aMaxID + ", "
						+ notify + " count=" + count + " took " + (end - start) + "ms");
			}
			return count;
		}
		// Find the starting point (first stored event we have)
		fMixedEventHolder rtn = null;
		int cnt = 0;
		while (rtn == null && min <= max && isActive) {
			// Each pass either lands on a holder or steps min by one; after 100 passes the search
			// gives up and nothing is purged.
			if (cnt > 100) {
				// Locating the starting point has failed
				// Likly to be in a corrupted state
				log(fLogLevel.ERROR, "PurgeEvents : Problem locating event to purge, still in loop, details follow....");
				log(fLogLevel.ERROR, "PurgeEvents : min[" + min + "] max[" + max + "] startKey[" + aMinID + "] endKey[" + aMaxID
						+ "] getMax[" + getLastStoredKey() + "] getMin[" + getFirstStoredKey() + "] isNull[True] isActive["
						+ isActive + "]");
				if (fPersistentConstants.sDebug) {
					long end = System.currentTimeMillis();
					fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called" + aMinID + ", " + aMaxID + ", "
							+ notify + " count=" + count + " took " + (end - start) + "ms");
				}
				return count;
			}
			rtn = (fMixedEventHolder) inmem.find(min);
			if (rtn == null) {
				try {
					// A nearest index of 0 or one past the end is not accepted here, so min is
					// stepped instead.
					int idx = inmem.findNextNearest(min);
					if (idx > 0 && idx < inmem.size()) {
						rtn = (fMixedEventHolder) inmem.elementAt(idx);
					}
				} catch (Exception e) {
					// ignore
				}
				if (rtn != null) {
					min = rtn.getKey();
				} else {
					min++;
				}
			}
			cnt++;
		}
		if (rtn != null) {
			int idx = inmem.findIdx(rtn.getKey());

			int i = idx;
			// For a whole-store purge of an oversize file, reset() discards everything at once
			// instead of writing a purge tag per record. This happens only when no index or
			// dead-event listener needs per-event delete notifications.
			if (myFileOutPtr > fPersistentConstants.sMaxFileSize && min == getFirstStoredKey() && max == getLastStoredKey()) {
				// The min/max is the whole of the store so a complete purge
				// We run out of space so simply reset the system to
				// purge it all out and start again
				// Only do it if no index has an interest and no
				// dead event listener is registered
				if ((myIndexManager == null || !myIndexManager.hasInterest()) && myDeadEventListener == null) {
					int num = inmem.size();
					reset();
					return num;
				}
			}
			// inmem is not changed inside this loop; idx walks forward and min follows the key at
			// idx, so the loop ends once the next key passes max or the end of inmem is reached.
			while (min <= max && inmem.size() >= idx && isActive) {
				if (hasDeleteInterest()) {
					// The delete notification goes out before the cached event is cleared, while
					// the event can still be obtained.
					super.del(getEvent(rtn), notify);
				}
				try {
					count++;
					clearCacheEvent(rtn);
					removeEvent(rtn);
					idx++;
					if (idx != inmem.size()) {
						rtn = (fMixedEventHolder) inmem.elementAt(idx);
						if (rtn != null) {
							min = rtn.getKey();
						}
					} else {
						rtn = null;
						break;
					}
				} catch (Exception e) {
					log(fLogLevel.LOG, "Exception in purgeEvents, min = " + min + " max = " + max);
					log(fLogLevel.LOG, e);
					// An exception ends the loop; the holders already visited are still cut below.
					min = max + 1;
				}
			}
			// idx now points one past the last purged holder, so after the decrement the block
			// from i to idx covers exactly the purged run.
			if (isActive) {
				idx--;
				inmem.removeBlock(i, idx);
			}
		}
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called" + aMinID + ", " + aMaxID + ", " + notify
					+ " count=" + count + " took " + (end - start) + "ms");
		}
		return count;
	}

	/**
	 * Uses the same clamping and start search as the range purge, but without the pass limit, and
	 * purges a holder in range only when filter.isMatch accepts its event. Matching holders are
	 * removed from inmem one at a time, so idx stays put after a removal and advances only past
	 * non-matches. Holders whose event cannot be read count as non-matching.
	 */
	public synchronized int purgeEvents(long aMinID, long aMaxID, fFilter filter) {
		long start = 0;
		if (fPersistentConstants.sDebug) {
			start = System.currentTimeMillis();
		}
		int count = 0;
		// Handle min/max
		long min = getFirstStoredKey();
		long max = getLastStoredKey();
		if (aMinID > min) {
			min = aMinID;
		}
		if (aMaxID < max) {
			max = aMaxID;
		}

		if (max < min) {
			if (fPersistentConstants.sDebug) {
				long end = System.currentTimeMillis();
				fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents with filter called" + aMinID + ", " + aMaxID
						+ ", count=" + count + " took " + (end - start) + "ms");
			}
			return count;
		}
		// Find the starting point (first stored event we have)
		fMixedEventHolder rtn = null;
		while (rtn == null && min <= max && isActive) {
			rtn = (fMixedEventHolder) inmem.find(min);
			if (rtn == null) {
				try {
					int idx = inmem.findNextNearest(min);
					if (idx > 0 && idx < inmem.size()) {
						rtn = (fMixedEventHolder) inmem.elementAt(idx);
					}
				} catch (Exception e) {
					// ignore
				}
				if (rtn != null) {
					min = rtn.getKey();
				} else {
					min++;
				}
			}
		}
		if (rtn != null) {
			int idx = inmem.findIdx(rtn.getKey());
			boolean isMatch = false;
			// Remove all matching entries from the starting point up to max
			while (min <= max && inmem.size() >= idx && isActive) {
				fBaseEvent theEvent = getEvent(rtn);
				isMatch = false;
				if (theEvent != null) {
					isMatch = filter.isMatch(theEvent);
				}
				if (isMatch) {
					// A delete notification is sent only when an index or dead-event listener
					// wants it.
					if (myIndexManager != null && myIndexManager.hasInterest() || super.myDeadEventListener != null) {
						super.del(getEvent(rtn));
					}
					try {
						clearCacheEvent(rtn);
						removeEvent(rtn);
						inmem.remove(idx);
						count++;
					} catch (Exception e) {
						log(fLogLevel.LOG, "Exception in purge Events, min = " + min + " max = " + max);
						log(fLogLevel.LOG, e);
						min = max + 1;
					}
				} else {
					idx++;
				}
				if (idx < inmem.size()) {
					rtn = (fMixedEventHolder) inmem.elementAt(idx);
					if (rtn != null) {
						min = rtn.getKey();
					}
				} else {
					// Reaching the end of inmem forces min past max to end the loop.
					min = max + 1;
				}
			}
		}
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents with filter called" + aMinID + ", " + aMaxID
					+ ", count=" + count + " took " + (end - start) + "ms");
		}
		return count;
	}

	/**
	 * Purges one key. Listeners are notified first, while the event is still reachable by key;
	 * then the holder is removed, its cached event dropped and its file record marked purged.
	 * Returns 1 if a holder was removed, 0 otherwise.
	 */
	public synchronized int purgeEvents(long aEID) {
		long start = 0;
		if (fPersistentConstants.sDebug) {
			start = System.currentTimeMillis();
		}
		removeEventByKey(aEID);

		fMixedEventHolder holder = (fMixedEventHolder) inmem.remove(aEID);

		if (holder != null) {
			clearCacheEvent(holder);
			removeEvent(holder);
			return 1;
		} else {
			if (fPersistentConstants.sDebug) {
				long end = System.currentTimeMillis();
				fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents with mixedstore called took " + (end - start)
						+ "ms");
			}
			return 0;
		}
	}

	/**
	 * Removes a given holder from inmem and from the cache after notifying listeners. The file
	 * record's tag is not overwritten here; only myFreeSpace is credited for a persistent event.
	 * Always returns 1.
	 */
	public synchronized int purgeEvents(fMixedEventHolder holder) {
		removeEventByKey(holder.getKey());
		clearCacheEvent(holder);
		inmem.remove(holder.getKey());
		if (holder.isPersistentEvent()) {
			myFreeSpace += holder.getSize();
		}
		return 1;
	}

	/**
	 * Trims inmem to newSize entries by purging the lowest keys, which sit at the front of the
	 * sorted index. For example, with 105 entries and a newSize of 100 the block covers indices 0
	 * to 4. Returns the first stored key afterwards, or 0 if the block came back null or the store
	 * went inactive mid-way.
	 */
	public synchronized long checkCapacity(long newSize) {
		if (inmem.size() > newSize) {
			Object[] objs = inmem.extractBlock(0, (int) (inmem.size() - newSize - 1));
			if (objs == null) {
				log(fLogLevel.INFO, "We received a null block from the vector: Size = " + newSize + " vectorSize = "
						+ inmem.size());
				return 0;
			}
			for (int i = 0; i < objs.length; i++) {
				fMixedEventHolder holder = (fMixedEventHolder) objs[i];
				if (hasDeleteInterest()) {
					super.del(getEvent(holder), false);
				}
				clearCacheEvent(holder);
				removeEvent(holder);
				objs[i] = null;
				if (!isActive) {
					return 0;
				}
			}
		}
		return getFirstStoredKey();
	}

	/**
	 * Purges, with notify false, the first run of consecutive expired holders in index order; a
	 * TTL of 0 never expires. With TTLs [0, 50, 60, 0, 40] and a current tick of 100, i is 1, the
	 * scan stops at index 3, e becomes 2, and the keys at indices 1 and 2 are purged; index 4
	 * waits for a later call.
	 */
	public synchronized long checkTTL(long aCurrentTime) {
		long start = fTimer.nanoTime();
		long theRemovedCount = 0;
		if (inmem.size() > 0 && myEnableAutoPurge) {
			int i = -1;
			long currentTime = fTimer.getTicks();
			for (int x = 0; x < inmem.size(); x++) {
				fMixedEventHolder holder = (fMixedEventHolder) inmem.elementAt(x);
				if (holder.getTTL() != 0 && holder.getTTL() < currentTime) {
					i = x;
					break;
				}
			}
			if (i != -1) {
				int e;
				for (e = i; e < inmem.size(); e++) {
					fMixedEventHolder holder = (fMixedEventHolder) inmem.elementAt(e);
					if (holder.getTTL() == 0 || holder.getTTL() > currentTime) {
						break;
					}
				}
				// e stopped on the first live holder or one past the end, so it steps back to the
				// run's last expired holder.
				e--;
				if (i <= e) {
					theRemovedCount = purgeEvents(((fMixedEventHolder) inmem.elementAt(i)).getKey(),
							((fMixedEventHolder) inmem.elementAt(e)).getKey(), false);
				}
			}
		}
		if (fConstants.logger.getLogLevel().equals(fLogLevel.DEBUG)) {
			fConstants.logger.debug(" TTl check for " + getName() + " took " + ((fTimer.nanoTime() - start) / 1000000));
		}
		return theRemovedCount;
	}

	/**
	 * Returns the stored time in timer ticks, taken when the event was written or, on reload,
	 * converted from the stored milliseconds.
	 */
	public synchronized long getEventTimeStored(long key) throws fException {
		fMixedEventHolder holder = (fMixedEventHolder) inmem.get(key);
		if (holder != null) {
			return holder.getTime();
		} else {
			throw new fException("getEventTimeStored: Event does not exist");
		}
	}

	/**
	 * Returns the key just before instkey in index order, or -1 when there is none.
	 */
	public long getPreviousKey(long instkey) {
		int idx = inmem.findIdx(instkey);
		idx--;
		if (idx > -1) {
			return ((fMixedEventHolder) inmem.elementAt(idx)).getKey();
		}
		return -1;
	}

	/**
	 * Looks up the holder by key. A live holder returns its cached event when caching is allowed;
	 * otherwise the event comes from the holder, read back for persistent events. When auto-purge
	 * is on, an expired holder is moved to myExpiredEvents, dropped from inmem and null is
	 * returned; its delete notification waits for maintainCache.
	 */
	@Override
	public synchronized fBaseEvent getEvent(long key) {
		fMixedEventHolder holder = (fMixedEventHolder) inmem.get(key);
		if (holder != null) {
			long currentTime = fTimer.getTicks();
			if (holder.getTTL() > currentTime || holder.getTTL() == 0 || !myEnableAutoPurge) {
				if (holder.getEvent() != null && allowCaching) {
					holder.setCacheTime(currentTime);
					return holder.getEvent();
				} else {
					return getEvent(holder);
				}
			} else {
				try {
					myExpiredEvents.add(holder);
				} catch (Exception e) {
					log(fLogLevel.INFO, e);
				}
				inmem.remove(holder);
			}
		}
		return null;
	}

	/**
	 * Fills objs with events from key aEID upwards, in key order, and returns how many were
	 * stored. It stops when objs is full, when inmem ends, or when the summed stored sizes exceed
	 * 10485760 bytes; in that last case the event that crossed the limit is included. Expired
	 * holders met on the way are moved to myExpiredEvents and removed in place, so idx is not
	 * advanced for them.
	 */
	@Override
	public synchronized int getEvents(long aEID, Object[] objs) {
		int counter = 0;
		int cidx = objs.length;
		long maxid = getLastStoredKey();
		long minid = getFirstStoredKey();
		if (aEID > minid) {
			minid = aEID;
		}
		if (aEID > maxid) {
			return 0;
		}
		long currentTime = fTimer.getTicks();
		// Handle min/max
		fMixedEventHolder rtn = null;
		// Finds the index of the first held key at or above minid; an index at or past the end
		// means nothing qualifies.
		while (rtn == null && minid <= maxid && isActive) {
			try {
				int idx = inmem.findNextNearest(minid);
				if(idx < inmem.size()) {
					rtn = (fMixedEventHolder) inmem.elementAt(idx);
				} else {
					minid = maxid+1;
				}
			} catch (Exception e) {
				log(fLogLevel.LOG, "Failed to getEvents[] " + aEID);
				log(fLogLevel.LOG, e);
			}
			if (rtn == null) {
				minid++;
			}
		}
		long crtobj = 0;
		if (rtn != null) {
			int idx = inmem.findIdx(rtn.getKey());
			// Now iterate through the entries till the array is full or we
			// hit the end of inmem
			while (idx < inmem.size() && counter < cidx && isActive) {
				// Handle expired events
				if (rtn.getTTL() > currentTime || rtn.getTTL() == 0 || !myEnableAutoPurge) {
					// A null read result is skipped without using a slot in objs.
					objs[counter] = getEvent(rtn);
					if (objs[counter] != null) {
						counter++;
						crtobj += rtn.getSize();
						if (crtobj > 10485760) {
							return counter;
						}
					}
					idx++;
				} else {
					try {
						myExpiredEvents.add(rtn);
					} catch (Exception e) {
						log(fLogLevel.INFO, e);
					}
					inmem.remove(idx);
					if (rtn.isPersistentEvent()) {
						myFreeSpace += rtn.getSize();
					}
				}
				if (idx < inmem.size()) {
					rtn = (fMixedEventHolder) inmem.elementAt(idx);
				}
			}
		}
		return counter;
	}

	/**
	 * Flushes the expired list collected by reads: each holder gets a delete notification if
	 * someone is interested, and its cached event is released. Then the TTL manager's
	 * maintainStore runs and its result is returned; any Throwable is logged and turns into 0.
	 */
	public synchronized long maintainCache(long ageinmilliseconds) {
		long start = 0;
		if (fPersistentConstants.sDebug) {
			start = System.currentTimeMillis();
		}
		// Remove expired events from last run
		int expired = myExpiredEvents.size();
		try {
			if (myExpiredEvents.size() > 0) {
				for (int i = 0; i < myExpiredEvents.size(); i++) {
					fMixedEventHolder holder = (fMixedEventHolder) myExpiredEvents.elementAt(i);
					if (hasDeleteInterest()) {
						fBaseEvent evt = null;
						// A cached event is used directly; otherwise it is read back through its
						// holder.
						if (holder.getEvent() != null) {
							evt = holder.getEvent();
						} else {
							evt = getEvent(holder);
						}
						if (evt != null) {
							super.del(evt, false);
						}
					}
					clearCacheEvent(holder);

				}
				myExpiredEvents.removeAllElements();
			}
			if (fPersistentConstants.sDebug) {
				long end = System.currentTimeMillis();
				fConstants.logger.log("EventManager > [" + getName() + "] maintainCache called cacheAge=" + ageinmilliseconds
						+ " expiredEvents=" + expired + " took " + (end - start) + " ms");
			}
			return myTTLManager.maintainStore();
		} catch (Throwable e) {
			log(fLogLevel.ERROR, "Problem in maintaining cache");
			log(fLogLevel.ERROR, e);
			return 0;
		}
	}

	/**
	 * Writes the event, appending it to the file if it is persistent, and indexes its holder. It
	 * also raises the last key if needed, registers events that carry their own TTL with the TTL
	 * manager, and hands the event to the base class. Returns false if anything throws.
	 */
	@Override
	public synchronized boolean putEvent(fBaseEvent evt) {
		boolean success = true;
		try {
			fMixedEventHolder idx = writeEvent(evt);
			try {
				inmem.add(idx);
				if (getLastKey() < evt.getKey()) {
					setLastEIDMemoryOnly(evt.getKey());
				}
			} catch (Exception e) {
				// The add failed, which is taken as a clash with an existing key: the old holder
				// is purged by key and the new one added in its place.
				fConstants.logger.info("Replacing event " + evt.getKey());
				fMixedEventHolder old = (fMixedEventHolder) inmem.get(evt.getKey());
				if (old != null) {
					purgeEvents(old.getKey());
				}
				inmem.add(idx);
			}
			// Only an event's own TTL is registered here; holders that expire through the
			// store-wide TTL are left to checkTTL and reads.
			if (evt.getTTL() != 0) {
				myTTLManager.add(idx);
			}
			super.add(evt);
			hasCachedEvents = true;
		} catch (Exception e) {
			log(fLogLevel.FATAL, e);
			success = false;
		}
		return success;
	}

	/**
	 * Compacts the store. Expired events are flushed first; then every indexed event is re-read,
	 * optionally passed through aModifier, and written to <old>_new.mem by a temporary manager.
	 * Afterwards the old file is deleted, the new one renamed to <old>.mem and the handles
	 * reopened. Purged and expired records are not copied, which is what frees space.
	 * aChannelName, when given, becomes the store's file name.
	 */
	@Override
	public void performMaintenance(String aChannelName, fMaintenanceListener aListener, fEventModifier aModifier) {
		long start = 0;
		long fsize = -1;
		long pfree = -1;
		long used = -1;
		long invmem = -1;
		super.performMaintenance(aChannelName, aListener, aModifier);
		long maintainStart = 0;
		maintainCache(0);
		long actualFileSize = new File(myFileName + ".mem").length();
		if (fPersistentConstants.sDebug) {
			fsize = actualFileSize;
			pfree = getPercentFree();
			used = getUsage();
			invmem = inmem.size();
			start = System.currentTimeMillis();
		}
		long movedEvents = 0;
		String old = myFileName;
		if (aChannelName != null) {
			old = aChannelName;
		}
		log(fLogLevel.DEBUG, "Starting to perform maintenance, Free Space = " + getPercentFree());
		if (fPersistentConstants.sDebug) {
			maintainStart = System.currentTimeMillis();
		}
		File aFile = new File(old + "_new" + ".mem");
		if (fFile.exists(aFile)) {
			if (!fFile.delete(aFile)) {
				log(fLogLevel.ERROR, "Unable to delete temp file for maintainence ");
			}
		}
		// Created with the current last key so the new file's header keeps it.
		fMixedEventManager newManager = new fMixedEventManager(old + "_new", myFactory, getLastKey());
		// Caching is off on both managers during the copy so loaded events are released instead of
		// piling up in memory.
		boolean oldCache = allowCaching;
		newManager.allowCaching = false;
		allowCaching = false;
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance create new man took " + (end - maintainStart)
					+ "ms");
		}
		if (fPersistentConstants.sDebug) {
			maintainStart = System.currentTimeMillis();
		}
		long lastItsTime = System.currentTimeMillis() + 2000;
		// Proccess each entry in memory
		for (int i = 0; i < inmem.size(); i++) {
			fMixedEventHolder rtn = (fMixedEventHolder) inmem.elementAt(i);
			// isNull holds hasEvent(). When it is false, the event is attached below without
			// addToCache, so its memory usage is counted here to balance the later
			// clearCacheEvent.
			boolean isNull = rtn.hasEvent();
			fBaseEvent theEvent = getEvent(rtn);
			rtn.setEvent(theEvent);
			if (!isNull) {
				incrementMemoryUsage(theEvent);
			}
			if (rtn.getEvent() != null) {
				try {
					if (aModifier != null) {
						rtn.setEvent(aModifier.modify(rtn.getEvent()));
					}
					// Calls the new manager's holder-based writeEvent, which rewrites this same
					// holder's position to its offset in the new file, so after the swap inmem
					// already points into the compacted file.
					newManager.writeEvent(rtn);
					movedEvents++;
				} catch (IOException e) {
					checkIOException(e);
				}
			}

			// Only persistent events are uncached; non-persistent ones stay in their holders
			// because they have no file copy.
			if (rtn.isPersistentEvent()) {
				clearCacheEvent(rtn);
			}
			// Progress is reported at most once every 2 seconds, with the current index.
			if (aListener != null && lastItsTime < System.currentTimeMillis()) {
				aListener.status(this, i);
				lastItsTime = System.currentTimeMillis() + 2000;
			}
		}

		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance actual move took "
					+ (end - maintainStart) + "ms");
		}
		try {
			if (fPersistentConstants.sDebug) {
				maintainStart = System.currentTimeMillis();
			}
			// Records are copied without per-record flushes, so this single flush pushes them into
			// the new file.
			newManager.myOutputStream.flush();
			if (fPersistentConstants.sDebug) {
				long end = System.currentTimeMillis();
				fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance newManager.outputstream.flush took "
						+ (end - maintainStart) + "ms");
			}
		} catch (IOException e) {
			checkIOException(e);
			log(fLogLevel.FATAL, e);
		}
		// The counters now describe the compacted file.
		myStorageSpace = newManager.myStorageSpace;
		myFreeSpace = newManager.myFreeSpace;

		if (fPersistentConstants.sDebug) {
			maintainStart = System.currentTimeMillis();
		}
		newManager.close();
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance newManager.close took "
					+ (end - maintainStart) + "ms");
		}

		allowCaching = oldCache;

		if (fPersistentConstants.sDebug) {
			maintainStart = System.currentTimeMillis();
		}
		if (this.myMappedBuffer != null) {
			this.myMappedBuffer.close();
		}
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger
					.log("EventManager > [" + getName() + "] performMaintenance unmap took " + (end - maintainStart) + "ms");
		}
		if (fPersistentConstants.sDebug) {
			maintainStart = System.currentTimeMillis();
		}
		closeAllIO();
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance closeAllIO took " + (end - maintainStart)
					+ "ms");
		}
		if (fPersistentConstants.sDebug) {
			maintainStart = System.currentTimeMillis();
		}
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] enableBuffering took " + (end - maintainStart) + "ms");
		}
		String newFile = old + "_new" + ".mem";
		File theNewFile = new File(newFile);
		File theOldFile = new File(myFileName + ".mem");
		if (fPersistentConstants.sDebug) {
			maintainStart = System.currentTimeMillis();
		}
		// Deleting the old file is retried up to 10 times, 500 ms apart, and a final failure is
		// only logged.
		if (fFile.exists(theOldFile)) {
			int loops = 0;
			while (!theOldFile.delete() && loops < 10) {
				loops++;
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					// Ignore
				}
			}
			if (loops >= 10) {
				fConstants.logger.error("Unable to delete existing store after 10 attempts");
			}
		}
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] delete old file took " + (end - maintainStart) + "ms");
		}
		if (!fFile.rename(theNewFile, new File(old + ".mem"))) {
			log(fLogLevel.ERROR, "Unable to rename the new file");
		}

		// From here on the store lives under the new name, which reInit uses to reopen the files.
		myFileName = old;
		if (fPersistentConstants.sDebug) {
			maintainStart = System.currentTimeMillis();
		}
		reInit();
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] reinit took " + (end - maintainStart) + "ms");
		}
		// Clears anything added to the expired list since maintainCache ran at the start.
		myExpiredEvents.removeAllElements();
		log(fLogLevel.DEBUG, "fMixedEventManager : Finished performing maintenance, Moved Events = " + movedEvents);
		if (fPersistentConstants.sDebug) {
			long end = System.currentTimeMillis();
			File theActFile = new File(myFileName + ".mem");
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance called prevfileSize= " + fsize
					+ " newfileSize=" + theActFile.length() + " percentFree=" + pfree + " used=" + used + " inmem size="
					+ invmem + " Moved Events = " + movedEvents + " took " + ((end - start)) + "ms");
		}
	}

	/**
	 * Replaces a stored event under the same key. The old record is marked purged, a new record is
	 * appended, and the existing holder takes the new position and size with the new event
	 * attached. Any failure, including a missing key, is reported as an fException.
	 */
	public synchronized void updateEvent(fBaseEvent aEvent) throws fException {
		try {
			// Locate the event
			int idx = inmem.findIdx(aEvent.getKey());
			fMixedEventHolder rtn = (fMixedEventHolder) inmem.elementAt(idx);
			removeEvent(rtn);
			fMixedEventHolder nh = writeEvent(aEvent);
			// writeEvent's throw-away holder counted the event in memory usage; that count is
			// undone because the event is attached to rtn directly.
			decrementMemoryUsage(aEvent);
			rtn.setEvent(aEvent);
			rtn.setCacheTime(0);
			rtn.setPos(nh.getPos());
			rtn.setSize(nh.getSize());
		} catch (Exception e) {
			throw new fException("Event not found in store");
		}
	}

	/**
	 * Marks a persistent event's record purged by overwriting its leading tag at getPos, credits
	 * its size to myFreeSpace and drops it from the TTL manager; failures are only logged.
	 * Non-persistent holders have no record, so nothing happens for them.
	 */
	private void removeEvent(fMixedEventHolder holder) {
		if (holder.isPersistentEvent()) {
			try {
				myFileIn.seek(holder.getPos());
				myFileIn.write(myPurged);
				myFreeSpace += holder.getSize();
				myTTLManager.remove(holder);
			} catch (Exception e) {
				log(fLogLevel.LOG, "Failed to remove event: pos=" + holder.getPos());
				log(fLogLevel.ERROR, e);
			}
		}
	}

	/**
	 * Non-persistent events exist only in the holder; persistent ones are fetched through the
	 * buffered base class.
	 */
	private fBaseEvent getEvent(fMixedEventHolder holder) {
		if (!holder.isPersistentEvent()) {
			return holder.getEvent();
		}
		return super.getEvent(holder);
	}

	public synchronized void updateEventId() throws IOException {
		updateMappedId(getLastKey());
	}

	/**
	 * Builds the holder for a new event. Persistent events are appended as a tag, wall-clock
	 * millis, factory type id and externalized body, then flushed and synced. Non-persistent ones
	 * only pass their key to updateMappedId and are kept in the holder with position -1.
	 */
	private fMixedEventHolder writeEvent(fBaseEvent aEvent) throws IOException {
		long currentTime = fTimer.getTicks();
		long pos = 0;
		if (aEvent.isPersistant()) {
			// The stream's byte count is used only as a difference to size the record; the
			// record's file offset comes from myFileOutPtr.
			pos = myOutputStream.getByteCount();
			try {
				myOutputStream.writeInt(sEventData);
				myOutputStream.writeLong(fTimer.currentTimeMillis());
				myOutputStream.writeInt(myFactory.getEventId(aEvent));
				aEvent.writeExternal(myOutputStream);
				myOutputStream.flush();
				syncStream();
			} catch (IOException e) {
				try {
					myOutputStream.close();
					myFileOut.close();
				} catch (Exception ex) {
					// Ignore
				}
				// On a failed write, the random-access file is cut back to myFileOutPtr, the end
				// of the last complete record, so no partial record remains; the error is then
				// reported and rethrown.
				myFileIn.setLength(myFileOutPtr);
				fBaseApplication.getApplication()
						.diskSpaceError("Failed to write event for " + myFileName + ".mem, due to error " + e.getMessage());
				throw e;
			}
		} else {
			updateMappedId(aEvent.getKey());
		}
		fMixedEventHolder idx = new fMixedEventHolder();
		idx.setKey(aEvent.getKey());
		// TTL choice: the event's own TTL wins, else the store TTL, else 0 for never. At tick
		// 1000, with no event TTL and a myTTL of 500, the holder expires at 1500.
		idx.setTime(currentTime);

		// Compute the ttl we should use
		if (aEvent.getTTL() > 0) {
			idx.setTTL(currentTime + aEvent.getTTL());
		} else if (myTTL > 0) {
			idx.setTTL(currentTime + myTTL);
		} else {
			idx.setTTL(0);
		}
		if (aEvent.isPersistant()) {
			idx.setPos(myFileOutPtr);
			idx.setSize((int) (myOutputStream.getByteCount() - pos));
			idx.setCacheTime(currentTime);
			myFileOutPtr += idx.getSize();
			myStorageSpace += idx.getSize();
			// A persistent event is cached only when caching is allowed, while a non-persistent
			// one is always cached because the holder is its only copy.
			if (allowCaching) {
				addToCache(idx, aEvent);
			}
		} else {
			idx.setPos(-1);
			idx.setSize(aEvent.getSize());
			addToCache(idx, aEvent);
		}
		return idx;
	}

	/**
	 * Rewrites a holder from another store into this one, reusing the holder itself. Its stored
	 * time is converted back to milliseconds, so reload times are preserved. Nothing is flushed
	 * here; the caller flushes once at the end.
	 */
	private fMixedEventHolder writeEvent(fMixedEventHolder oldRh) throws IOException {
		fBaseEvent theEvent = oldRh.getEvent();
		if (theEvent.isPersistant()) {
			long pos = myOutputStream.getByteCount();
			myOutputStream.writeInt(sEventData);
			myOutputStream.writeLong(fTimer.convertTickToMillis(oldRh.getTime()));
			myOutputStream.writeInt(myFactory.getEventId(theEvent));
			theEvent.writeExternal(myOutputStream);
			long endmark = myOutputStream.getByteCount() - pos;
			// If the rewritten record's length differs from the holder's recorded size, the
			// mismatch is logged and the new length kept so myFileOutPtr advances correctly.
			if (oldRh.getSize() != endmark) {
				log(fLogLevel.ERROR, "Mismatch in size between read/write of the event " + theEvent.getClass().toString()
						+ " Read size = " + oldRh.getSize() + " Write Size = " + endmark);
				oldRh.setSize((int) endmark);
			}
		} else {
			updateMappedId(theEvent.getKey());
		}

		if (theEvent.isPersistant()) {
			if (allowCaching) {
				addToCache(oldRh, theEvent);
			}
			oldRh.setPos(myFileOutPtr);
			myFileOutPtr += oldRh.getSize();
			myStorageSpace += oldRh.getSize();
		} else {
			oldRh.setPos(-1);
			oldRh.setSize(theEvent.getSize());
			addToCache(oldRh, theEvent);
		}
		return oldRh;
	}

	/**
	 * Releases cached copies of persistent events not read within the last 1000 ticks, or all of
	 * them when forceRelease is set. Non-persistent events cannot be dropped, so they only get
	 * resetCache. hasCachedEvents ends true if any persistent event stayed cached. Returns 0.
	 */
	public synchronized int releaseStoreSpace(boolean forceRelease) {
		hasCachedEvents = false;
		long currentTime = fTimer.getTicks();
		// Saftey check so that we don't requeue events that we got a read for
		// since we last queued them
		int saftey = 1000;
		if (forceRelease) {
			saftey = 0;
		}
		for (int i = 0; i < inmem.size(); i++) {
			fMixedEventHolder rtn = (fMixedEventHolder) inmem.elementAt(i);
			if (rtn.getEvent() != null) {
				if (rtn.isPersistentEvent()) {
					if (rtn.getCacheTime() + saftey < currentTime) {
						clearCacheEvent(rtn);
					} else {
						hasCachedEvents = true;
					}
				} else {
					rtn.getEvent().resetCache();
				}
			}
		}
		return 0;
	}

	/**
	 * Reads one tagged record from the reload stream and applies it. Live event records are
	 * indexed and counted, expired and purged ones only add to storage and free space, and holder
	 * records only raise the last key. A record's position and length come from the stream's byte
	 * count.
	 */
	private void restoreEvent(fEventInputStream in) throws IOException {
		long startPosition = in.getByteCount();
		int id = in.readInt();
		switch (id) {
		case sEventData:
			fMixedEventHolder holder = readEventFromFile(in);
			if (holder == null) {
				return;
			}
			if (holder.getKey() > getLastKey()) {
				setLastEIDMemoryOnly(holder.getKey());
			}
			holder.setPos(startPosition);
			holder.setSize((int) (in.getByteCount() - startPosition));
			// The TTL restarts from the stored write time, so an event written long ago may
			// already be expired at reload.
			if (holder.getEvent().getTTL() != 0) {
				holder.setTTL(holder.getTime() + holder.getEvent().getTTL());
			}
			try {
				long currentTimeInMs = fTimer.getTicks();
				if (holder.getTTL() > currentTimeInMs || holder.getTTL() == 0) {
					myStorageSpace += holder.getSize();
					inmem.add(holder);
					if (holder.getEvent().getTTL() != 0) {
						myTTLManager.add(holder);
					}
					super.add(holder.getEvent());
				} else {
					// An expired record still occupies the file, so it counts as both stored and
					// free.
					myFreeSpace += holder.getSize();
					myStorageSpace += holder.getSize();
				}
			} catch (Exception e) {
				log(fLogLevel.ERROR, e);
			}

			// Reloaded events stay cached only when caching is allowed and cacheReloadedEvents is
			// set.
			if (allowCaching) {
				if (!cacheReloadedEvents) {
					clearCacheEvent(holder);
				}
			} else {
				clearCacheEvent(holder);
			}

			break;
		case sEventHolder:
			long thekey = in.readLong();
			if (thekey > getLastKey()) {
				setLastEIDMemoryOnly(thekey);
			}
			break;
		// Only the tag was overwritten on purge, so the full record is still read to learn its
		// length.
		case sEventPurge:
			holder = readEventFromFile(in);
			if (holder == null) {
				return;
			}
			if (holder.getKey() > getLastKey()) {
				setLastEIDMemoryOnly(holder.getKey());
			}
			long endmark = in.getByteCount() - startPosition;
			myFreeSpace += endmark;
			myStorageSpace += endmark;
			clearCacheEvent(holder);
			break;
		// An unknown tag is logged, and nothing further is read for it.
		default:
			log(fLogLevel.ERROR, "Files stream is corrupt : " + myFileName);
		}
	}

	/**
	 * Reads the stored millis and then the event through readEvent, converts the time to ticks and
	 * applies the same TTL rule as writeEvent. The event is attached with addToCache, which
	 * restoreEvent may undo. Returns null when no event could be read.
	 */
	private fMixedEventHolder readEventFromFile(fEventInputStream in) throws IOException {
		long tm = in.readLong();
		fBaseEvent theEvent = readEvent(in);
		if (theEvent == null) {
			return null;
		}
		fMixedEventHolder idx = new fMixedEventHolder();

		idx.setTime(fTimer.convertMillisToTick(tm));
		idx.setKey(theEvent.getKey());
		if (theEvent.getTTL() > 0) {
			idx.setTTL(idx.getTime() + theEvent.getTTL());
		} else if (myTTL > 0) {
			idx.setTTL(idx.getTime() + myTTL);
		} else {
			idx.setTTL(0);
		}
		addToCache(idx, theEvent);
		return idx;
	}

	/**
	 * Detaches a holder's event and lowers memory usage; a holder without an event is left alone,
	 * so repeated calls change nothing.
	 */
	private void clearCacheEvent(fBaseEventHolder rtn) {
		fBaseEvent theEvent = rtn.getEvent();
		if (theEvent != null) {
			decrementMemoryUsage(theEvent);
			rtn.setEvent(null);
		}
	}

	/**
	 * Counterpart of clearCacheEvent: raises memory usage and flags that cached events exist; a
	 * null event is ignored.
	 */
	private void addToCache(fBaseEventHolder rtn, fBaseEvent theEvent) {
		if (theEvent != null) {
			incrementMemoryUsage(theEvent);
			rtn.setEvent(theEvent);
			hasCachedEvents = true;
		}
	}

	/**
	 * Sends a delete notification for a key only when an index manager is interested or a
	 * dead-event listener exists. It goes through getEvent(key), so a holder that turns out to be
	 * expired is moved to the expired list instead, and no notification is sent here.
	 */
	private void removeEventByKey(long aEID) {
		if (myIndexManager != null && myIndexManager.hasInterest() || super.myDeadEventListener != null) {
			fBaseEvent theEvent = getEvent(aEID);
			if (theEvent != null) {
				super.del(theEvent);
			}
		}
	}

	/**
	 * Replays <name>.mem through a separate buffered stream: the leading long sets the last key,
	 * then records are restored until the byte count reaches the file's length. Any exception
	 * marks the store corrupted, and whatever was restored so far stays in memory.
	 */
	private void loader() {
		FileInputStream fis = null;
		fEventInputStream in = null;
		try {
			long start = fTimer.getTicks();
			fis = fFile.openFileInputStream(myFileName + ".mem");
			in = new fEventInputStream(new BufferedInputStream(fis), -1);
			// A memory exception during the reload is handled by fMixedReloadExceptionHandler,
			// which sets the file aside.
			in.setMemoryExceptionHandler(new fMixedReloadExceptionHandler(in));

			log(fLogLevel.INFO, "Startup: reloading file");
			// Get last key used
			setLastEIDMemoryOnly(in.readLong());
			long ln = myFileIn.length();
			while (in.getByteCount() < ln) {
				restoreEvent(in);
			}
			long end = fTimer.getTicks() - start;
			float rate = end;
			ln = myFileIn.length();
			if (end != 0 && ln > 0) {
				// The rate is the length in whole KB times 1000, divided by the elapsed ticks:
				// 2048000 bytes is 2000 KB, and over 500 ticks that gives 4000.
				rate = ((ln / 1024) * 1000) / rate;
			}
			if (rate != 0) {
				log(fLogLevel.INFO, "Startup: finished reloading file events:" + inmem.size() + " at " + rate + "KB/s");
			} else {
				log(fLogLevel.INFO, "Startup: finished reloading file events:" + inmem.size());
			}
		} catch (Exception e) {
			setCorrupted(true);
			log(fLogLevel.FATAL, e);
			log(fLogLevel.FATAL, "Startup: finished reloading file  vents:" + inmem.size());
		} finally {
			try {
				try {
					in.close();
				} catch (Exception ignore) {
				}
				fis.close();
			} catch (Throwable ignore) {
			}
		}
	}

	public boolean supportMemory() {
		return true;
	}

	public boolean supportDisk() {
		return true;
	}

	/**
	 * Reports, without changing anything, whether inmem keys strictly increase and whether each
	 * holder's position lies inside the file. For persistent holders it reads the tag, time and
	 * type id at that position and counts data, holder and bad entries.
	 */
	@Override
	public synchronized void validate() {
		report("--------------------------------------------------------------");
		report("Info : Starting validate run on " + getName());
		report("Info : Validating in memory list");
		report("Info :   Size = " + inmem.size());
		report("Info :Expired = " + myExpiredEvents.size());
		boolean outofsync = false;
		for (int i = 0; i < inmem.size() - 1; i++) {
			fMixedEventHolder r1 = (fMixedEventHolder) inmem.elementAt(i);
			fMixedEventHolder r2 = (fMixedEventHolder) inmem.elementAt(i + 1);
			if (r1.getKey() >= r2.getKey()) {
				outofsync = true;
				report("Fail : SortedVector objects not in order at pos " + i + " Key1 = " + r1.getKey() + " Key2 = " + r2.getKey());
			}
		}
		if (!outofsync) {
			report("Pass : SortedVector is in order");
		}
		long fileSize = 0;
		try {
			fileSize = myFileIn.length();
		} catch (Exception e) {
			report("Fail : File length through an exception,  ");
			log(fLogLevel.LOG, e);
		}
		report("Info : Checking file indexing for errors");
		int fileCnt = 0;
		int inmemcnt = 0;
		int holcnt = 0;
		for (int i = 0; i < inmem.size(); i++) {
			fMixedEventHolder rtn = (fMixedEventHolder) inmem.elementAt(i);
			if (rtn != null) {
				if (fileSize < rtn.getPos()) {
					report("Fail : File position for index " + i + " exceeds file length, POS = " + rtn.getPos() + " file length = "
							+ fileSize);
				} else {
					if (rtn.isPersistentEvent()) {
						try {
							myBufferedInput.seek(rtn.getPos());
							int type = myInputStream.readInt();
							switch (type) {
							case sEventData:
								// Event data
								fileCnt++;
								break;
							case sEventHolder:
								// Event holder indicating last key used
								holcnt++;
								break;
							case sEventPurge:
								// We should never hit a purge!!!!
								report("Fail : Index " + i + " Is a purged event ???, should not be in the memory list");
								inmemcnt++;
								break;
							default:
								inmemcnt++;
								report("Fail : Stream/file seems to be corrupt or input stream is out of sequence, pos=" + rtn.getPos());
								break;
							}
							long tm = myInputStream.readLong();
							if (tm < 0) {
								report("Fail : Time stored less than 0, pos = " + rtn.getPos());
							}
							int eid = myInputStream.readInt();
							fBaseEvent theEvent = myFactory.getEvent(eid);
							if (theEvent == null) {
								report("Fail : Unable to locate object type stored in file ID = " + eid + " POS = " + rtn.getPos());
							}
						} catch (Exception e) {
							report("Fail : myFileIn.seek through an exception, follows");
							log(fLogLevel.LOG, e);
						}
					} else if (!rtn.hasEvent()) {
						report("Fail : We have a non-persistent event with no entry in memory");
						inmemcnt++;
					} else {
						holcnt++;
					}
				}
			} else {
				report("Fail : Warning: Entry at " + i + " is null");
			}
		}
		report("Info : Read " + fileCnt + " Persistent events in file,  " + holcnt + " places holders and " + inmemcnt
				+ " in file indexing");
		report("Info : Finished validate run on " + getName());
		report("--------------------------------------------------------------");
	}

	/**
	 * Installed on the reload stream. On a memory exception it reports where loading stopped, runs
	 * validate, closes the files and renames <name>.mem to <name>.mem_corrupt, replacing any older
	 * one, then raises a memory error. With no .mem file present, the next init starts an empty
	 * store.
	 */
	public class fMixedReloadExceptionHandler implements fMemoryExceptionHandler {

		private final fEventInputStream myReloaderInputStream;

		public fMixedReloadExceptionHandler(fEventInputStream in) {
			this.myReloaderInputStream = in;
		}

		public void handleMemoryException(Throwable throwable) {
			report("Fatal exception while loading file " + myFileName + ", details follow");
			if (myReloaderInputStream != null) {
				report("Current file position : " + myReloaderInputStream.getByteCount());
			}
			report("Loaded  : " + inmem.size() + " events before corruption occurred");
			validate();

			report("Renaming file from " + myFileName + " to " + myFileName + ".mem_corrupt");
			report("Please contact " + fRuntime.sCoName + " support for further information, requesting application shutdown.");
			report("Next restart will start with an empty store.");
			// Handles are closed before the rename so the file is free to move.
			closeAllIO();
			if(myReloaderInputStream != null) {
				myReloaderInputStream.close();
			}
			File f = new File(myFileName + ".mem_corrupt");
			if (f.exists()) {
				fFile.delete(f);
			}
			File from = new File(myFileName + ".mem");
			fFile.rename(from, f);
			fBaseApplication.getApplication().memoryError("Corrupt store detected, renamed for next restart");
		}
	}
}
