/*
 * Keeps an append-only file of serialized events, named after the store with a ".mem" suffix, plus
 * an in-memory index of holders that record each event's key, file offset, byte size and store
 * time. The file starts with an 8-byte last key. Each record that follows is the marker, the write
 * time in milliseconds, the factory class id and the event's external form. On open, init and
 * loader rebuild the index by replaying the file. Purges overwrite a record's marker with zeros
 * and add its size to the free-space count. performMaintenance later copies the live records into
 * a fresh file and swaps it in. Reads are served from the holder's cached event when present, and
 * the cache is trimmed by maintainCache and releaseStoreSpace.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.base.fTimer;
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
import com.zalvavio.foundation.persist.event.fPersistentEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Persistent extensible storage mechanism.
 * 
 */
public class fPersistantEventManager extends fBufferedEventManager {
	/**
	 * Written over a record's four marker bytes to mark it purged; restoreEvent treats a leading
	 * int of 0 as a dead record.
	 */
	private static final byte myZero[] = new byte[] { 0, 0, 0, 0 };
	/**
	 * Four-byte tag at the start of every live record; resync scans for it to find the next record
	 * boundary after corrupt data.
	 */
	private static final byte marker[] = new byte[] { (byte) 'E',
			(byte) 'F', (byte) 'G', (byte) 'H' };

	/**
	 * When true, restoreEvent revives records whose marker was zeroed; only the (String, factory,
	 * boolean) constructor can set it true.
	 */
	private final boolean restorePurgedEvents;
	/**
	 * Number of zeroed records brought back by restoreEvent in the latest init.
	 */
	int restoredEvents;

	/**
	 * Default constructor to create an instance of the event manager
	 * 
	 * @param attributes
	 *            The fStoreAttibutes to use
	 */
	public fPersistantEventManager(fStoreAttributes attributes) {
		// Delegates to the full constructor, so restorePurgedEvents is always false on this path.
		this(attributes.getFileName(), attributes.getEventFactory(), attributes.getInitialID(), attributes
				.getIndexManagement(), attributes.getTtl(), attributes.getCapacity(), attributes
				.isSyncWrites(), attributes.isAllowCaching(),attributes.isCacheOnReload());
	}
	
	
	/**
	 * Create a new Persistent Event Manager for the given store name
	 * 
	 * @param fileName
	 * @param eventFac
	 */
	public fPersistantEventManager(String fileName, fBaseEventFactory eventFac) {
		this(fileName, eventFac, false);
	}
	
	/**
	 * init must run after the super constructor has set myFileName, and the mapped buffer is built
	 * afterwards because it needs the myFileIn that init opened.
	 */
	public fPersistantEventManager(String fileName, fBaseEventFactory eventFac, boolean restorePurgedEvents) {
		super(1, eventFac, parseFileName(fileName), fPersistentConstants
				.getAllowCaching(), false, null);
		this.restorePurgedEvents = restorePurgedEvents;
		init();
		myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
	}

	/**
	 * Create a new Persistent Event Manager
	 * 
	 * @param fileName
	 *            the name of the store
	 * @param eventFac
	 *            the factory that should be used for this manager
	 * @param initialID
	 *            the initial event id of this manager. (used if there is no
	 *            data load)
	 */
	public fPersistantEventManager(String fileName, fBaseEventFactory eventFac,
			long initialID) {
		this(fileName, eventFac, initialID, null, 0, 0, false);
	}

	/**
	 * Create a new Persistent Event Manager
	 * 
	 * @param fileName
	 *            the name of the store
	 * @param eventFac
	 *            the factory that should be used for this manager
	 * @param initialID
	 *            the initial event id of this manager. (used if there is no
	 *            data load)
	 * @param indexManager
	 *            the Index manager that should be used.
	 */
	public fPersistantEventManager(String fileName, fBaseEventFactory eventFac,
			long initialID, fIndexManagement indexManager, long ttl,
			long capacity) {
		this(fileName, eventFac, initialID, indexManager, ttl, capacity, false);
	}

	/**
	 * Create a new Persistent Event Manager
	 * 
	 * @param fileName
	 *            the name of the store
	 * @param eventFac
	 *            the factory that should be used for this manager
	 * @param initialID
	 *            the initial event id of this manager. (used if there is no
	 *            data load)
	 * @param indexManager
	 *            the Index manager that should be used.
	 */
	public fPersistantEventManager(String fileName, fBaseEventFactory eventFac,
			long initialID, fIndexManagement indexManager, long ttl,
			long capacity, boolean syncWrites) {
		this(fileName, eventFac, initialID, indexManager, ttl, capacity,
				syncWrites, fPersistentConstants.getAllowCaching(), false);
	}

	/**
	 * Create a new Persistent Event Manager
	 * 
	 * @param fileName
	 *            the name of the store
	 * @param eventFac
	 *            the factory that should be used for this manager
	 * @param initialID
	 *            the initial event id of this manager. (used if there is no
	 *            data load)
	 * @param indexManager
	 *            the Index manager that should be used.
	 */
	public fPersistantEventManager(String fileName, fBaseEventFactory eventFac,
			long initialID, fIndexManagement indexManager, long ttl,
			long capacity, boolean syncWrites, boolean allowCaching, boolean cacheReloadedEvents) {
		super(1, eventFac, parseFileName(fileName), allowCaching,
				syncWrites, indexManager);
		myTTL = ttl;
		myCapacity = capacity;
		restorePurgedEvents = false;
		// Set before init so that a brand-new file gets initialID in its 8-byte header; when a
		// file already exists, loader overwrites it with the value stored there.
		setLastEIDMemoryOnly(initialID);
		this.cacheReloadedEvents = cacheReloadedEvents; 
		init();
		myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
	}
	
	
	/**
	 * return the amount of memory needed for event holder objects. Used for approximating memory use in the 
	 * core. 
	 */
	protected long eventHolderSizeEstimate() {
		// Fixed per-holder overhead used by the memory accounting, independent of event size.
		return fPersistentEventHolder.SIZE_ESTIMATE;	
	}

	/**
	 * Registers for memory management, then either replays an existing file or creates its
	 * directories, and finally opens a separate append stream used for all writes while myFileIn
	 * serves reads and marker zeroing.
	 */
	protected void init() {
		fMemoryManager.getInstance().addMemoryUser(this);

		restoredEvents = 0;
		File file = new File(myFileName + ".mem");
		myStorageSpace = 0;
		myFreeSpace = 0;
		boolean newFile = true;

		// An exception while opening or loading an existing file is only logged, and newFile stays
		// true in that case.
		if (fFile.exists(file)) {
			try {
				myFileIn = fFile.openRandomAccessFile(file, "rw");
				myBufferedInput = new BufferedRandomAccessFileReader(myFileIn,
						fPersistentConstants.getBufferSize());
				myInputStream = new fEventInputStream(myBufferedInput, -1);
				loader();
				log(fLogLevel.INFO, "File free space ratio = "
						+ getPercentFree() + "%");
				newFile = false;
			} catch (Exception e) {
				log(fLogLevel.FATAL, e);
			}
		} else {
			try {
				makeDirectories(file);
				myFileIn = fFile.openRandomAccessFile(file, "rw");
				myBufferedInput = new BufferedRandomAccessFileReader(myFileIn,
						fPersistentConstants.getBufferSize());
				myInputStream = new fEventInputStream(myBufferedInput, -1);
			} catch (Exception e) {
				log(fLogLevel.FATAL, e);
			}
		}

		try {
			// Opened in append mode, so records always go to the end of the file whatever position
			// myFileIn holds.
			myFileOut = fFile.openFileOutputStream(myFileName + ".mem", true);
			myOutputStream = new fEventOutputStream(
					new BufferedOutputStream(myFileOut, fPersistentConstants
							.getBufferSize()));
			// A new file gets its header first, so the first record begins at offset 8 and
			// myFileOutPtr starts there.
			if (newFile) {
				myOutputStream.writeLong(getLastKey());
				myOutputStream.flush();
				myFileOutPtr = 8L;
			} else
				myFileOutPtr = file.length();
		} catch (Exception e) {
			// Failing to open the writer unregisters the manager from the memory manager.
			fMemoryManager.getInstance().delMemoryUser(this);
			log(fLogLevel.FATAL, "Unable to open data file for write.. ");
		}
	}

	/**
	 * Reopens the read handle, the append stream and the mapped buffer on the current myFileName
	 * after maintenance has swapped files. Storage space is taken as the whole file length and
	 * free space as zero, because the file was just compacted.
	 */
	private void reInit() {
		File file = new File(myFileName + ".mem");

		try {
			myFileIn = fFile.openRandomAccessFile(file, "rw");
			myBufferedInput = new BufferedRandomAccessFileReader(myFileIn,
					fPersistentConstants.getBufferSize());
			myInputStream = new fEventInputStream(myBufferedInput, -1);

			myStorageSpace = myFileIn.length();
			myFreeSpace = 0L;
			log(fLogLevel.INFO, "File free space ratio = " + getPercentFree()
					+ "%");
		} catch (Exception e) {
			log(fLogLevel.FATAL, e);
		}

		try {
			myFileOut = fFile.openFileOutputStream(myFileName + ".mem", true);
			myOutputStream = new fEventOutputStream(new BufferedOutputStream(
					myFileOut, fPersistentConstants.getBufferSize()));
			myFileOutPtr = file.length();
		} catch (Exception e) {
			log(fLogLevel.FATAL, e);
		}

		myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
		IOClosed = false;
	}

	@Override
	public synchronized void destroy(boolean deleteFile) {
		// Closed before deleting so the file handles are released first.
		close();
		if (deleteFile) {
			File f = new File(myFileName + ".mem");
			if (f.exists()) {
				if (f.delete()) {
					log(fLogLevel.LOG, "File " + myFileName + ".mem"
							+ " has been deleted");
				} else {
					log(fLogLevel.LOG, "File " + myFileName + ".mem"
							+ " has failed to be deleted");
				}
			}
		}
		super.destroy(deleteFile);
	}

	@Override
	public synchronized void close() {
		// Cached event objects are detached from every holder and the memory usage reset before
		// the index is emptied, so no cached memory stays counted against this manager.
		super.close();
		if (myMappedBuffer != null)
			myMappedBuffer.close();
		closeAllIO();
		for (int x = 0; x < inmem.size(); x++) {
			((fPersistentEventHolder) inmem.elementAt(x)).setEvent(null);
		}
		resetMemoryUsage();
		inmem.removeAllElements();
		fMemoryManager.getInstance().delMemoryUser(this);
	}

	
	public boolean supportSyncOps() {
		return true;
	}

	public synchronized boolean containsEvent(long id) {
		// Checks only the in-memory index; purged keys are absent even though their bytes remain
		// in the file.
		return inmem.get(id) != null;
	}

	@Override
	public synchronized int purgeEvents(long firstKey, long lastKey) {
		return purgeEvents(firstKey, lastKey, true);
	}

	/**
	 * Clamps [firstKey, lastKey] to the stored key range and walks forward from the first holder
	 * found. Each record's marker is zeroed, and the contiguous index slice is then removed in one
	 * removeBlock call. For stored keys 10..50 and a request of 5..20, the range becomes 10..20.
	 */
	public synchronized int purgeEvents(long firstKey, long lastKey,
			boolean generateCallback) {
		long myFirst = getFirstStoredKey();
		long myLast = getLastStoredKey();
		int count = 0;

		// If External client assigned keys are used, then check for these
		// bounds. Always use the internal ones first
		if (firstKey > myFirst)
			myFirst = firstKey;
		if (lastKey < myLast)
			myLast = lastKey;

		// Outside of the range
		if (myLast < myFirst) {
			return 0;
		}

		// Find the start key given the keys specified or defaults
		fPersistentEventHolder holder = null;
		// Missing keys are stepped over one at a time. findNextNearest is used to jump straight to
		// the next existing holder, but only when it returns an index above 0 and inside the
		// index.
		while (holder == null && myFirst <= myLast && isActive) {
			holder = (fPersistentEventHolder) this.inmem.find(myFirst);
			if (holder == null) {
				try {
					int ix = inmem.findNextNearest(myFirst);
					if (ix > 0 && ix < inmem.size())
						holder = (fPersistentEventHolder) inmem.elementAt(ix);
				} catch (Exception ioe) {
					fConstants.logger.warn(ioe);
				}
				if (holder != null) {
					myFirst = holder.getKey();
				} else
					myFirst++;
			}
		}

		// Now roll through the keys skipping over and misses and purging events
		if (holder != null) {
			int startIdx = this.inmem.findIdx(holder.getKey());
			int idx = startIdx;
			/*
			 * If the store is physically filled past its maximum file size,
			 * reset it to free up some disk space
			 */
			if (myFileOutPtr > fPersistentConstants.sMaxFileSize
					&& myFirst == getFirstStoredKey()
					&& myLast == getLastStoredKey()
					&& (myIndexManager == null || !myIndexManager
							.hasInterest()) && myDeadEventListener == null) {
				int count2 = inmem.size();
				reset();
				return count2;
			}

			// idx counts the holders visited from startIdx; once elementAt runs past the end it
			// throws, and the catch ends the loop by pushing myFirst beyond myLast.
			while (myFirst <= myLast && inmem.size() >= idx && isActive) {
				if (hasDeleteInterest()) {
					// Loads the event before its marker is zeroed so index and dead-event
					// listeners can be told of the deletion.
					del(getEvent(holder), generateCallback);
				}

				try {
					if (holder != null) {
						removeEvent(holder);
					}
					count++;
					idx++;
					holder = (fPersistentEventHolder) this.inmem.elementAt(idx);

					if (holder != null)
						myFirst = holder.getKey();
				} catch (Exception e) {
					myFirst = myLast + 1;
				}
			}
			// The holders were only zeroed on disk above; they leave the index here as the block
			// startIdx..idx-1, skipped if the manager went inactive mid-loop.
			if (isActive)
				inmem.removeBlock(startIdx, idx - 1);
		}
		return count;
	}

	/**
	 * Same range clamping and start search as the callback variant, but only events that the
	 * filter matches are purged. Matched holders are removed from the index one at a time.
	 */
	public synchronized int purgeEvents(long firstKey, long lastKey,
			fFilter filter) {
		long myFirst = getFirstStoredKey();
		long myLast = getLastStoredKey();
		int count = 0;

		// If External client assigned keys are used, then check for these
		// bounds. Always use the internal ones first
		if (firstKey > myFirst)
			myFirst = firstKey;
		if (lastKey < myLast)
			myLast = lastKey;

		// Outside of the range
		if (myLast < myFirst) {
			return 0;
		}

		// Find the start key given the keys specified or defaults
		fPersistentEventHolder holder = null;
		while (holder == null && myFirst <= myLast && isActive) {
			holder = (fPersistentEventHolder) this.inmem.find(myFirst);
			if (holder == null) {
				try {
					int ix = inmem.findNextNearest(myFirst);
					if (ix > 0 && ix < inmem.size())
						holder = (fPersistentEventHolder) inmem.elementAt(ix);
				} catch (Exception ioe) {
					fConstants.logger.warn(ioe);
				}
				if (holder != null) {
					myFirst = holder.getKey();
				} else
					myFirst++;
			}
		}

		// Now roll through the keys skipping over and misses and purging events
		if (holder != null) {
			// After a match, inmem.remove(idx) shifts the next holder into idx, so idx advances
			// only on a non-match; an event that cannot be loaded counts as a non-match.
			int idx = this.inmem.findIdx(holder.getKey());
			while (myFirst <= myLast && inmem.size() >= idx && isActive) {
				fBaseEvent be = getEvent(holder);

				boolean ok = false;
				if (be != null)
					ok = filter.isMatch(be);
				if (ok) {
					if (myDeadEventListener != null
							|| (myIndexManager != null && myIndexManager
									.hasInterest())) {
						del(getEvent(holder));
					}

					try {
						removeEvent(holder);
						this.inmem.remove(idx);
						count++;
					} catch (Exception e) {
						myFirst = myLast + 1;
					}
				} else {
					idx++;
				}

				if (idx < inmem.size()) {
					holder = (fPersistentEventHolder) this.inmem
							.elementAt(idx);

					if (holder != null)
						myFirst = holder.getKey();
				} else
					myFirst = myLast + 1;
			}
		}
		return count;

	}

	/**
	 * Removes the holder by key first, then notifies listeners and zeros its marker; returns 1 if
	 * a holder existed, otherwise 0.
	 */
	public synchronized int purgeEvents(long key) {
		int value = 0;
		fPersistentEventHolder holder = (fPersistentEventHolder) inmem
				.remove(key);

		if (myDeadEventListener != null
				|| (myIndexManager != null && myIndexManager.hasInterest())) {
			if (holder != null) {
				fBaseEvent be = getEvent(holder);
				if (be != null)
					del(be);
			}
		}

		if (holder != null) {
			removeEvent(holder);
			value = 1;
		}
		return value;
	}

	/**
	 * Drops the oldest holders so that about c remain, zeroing each record. It stops early if the
	 * block is null or the manager goes inactive. With 10 holders and c = 7, extractBlock is
	 * called with 0 and 10 - 7 - 1 = 2.
	 */
	public synchronized void checkCapacity(long c) {
		if (inmem.size() > c) {
			long tRef = c;
			Object[] block = inmem
					.extractBlock(0, (int) (inmem.size() - tRef - 1));
			if (block == null) {
				log(fLogLevel.INFO,
						"We received a null block from the vector: Size = "
								+ tRef + " vectorSize = " + inmem.size());
				return;
			}
			// Now transfer this block to the free page queue
			for (int idx = 0; idx < block.length; idx++) {
				fPersistentEventHolder holder = (fPersistentEventHolder) block[idx];
				if (hasDeleteInterest()) {
					del(getEvent(holder), false);
				}

				removeEvent(holder);
				block[idx] = null;
				if (!isActive) {
					return;
				}
			}
			block = null;
		}
	}

	/**
	 * Expiry check against a lifetime t in ticks, run only when auto purge is on. The holders are
	 * scanned in index order, and the expired stretch is handed to purgeEvents without callbacks.
	 * Returns how many holders the second loop counted, or 0 when nothing had expired.
	 */
	public synchronized long checkTTL(long t) {
		long maxSt = 0;
		long ttl = t;
		fPersistentEventHolder ep;
		if (inmem.size() > 0 && myEnableAutoPurge) {
			int idx = 0;
			int startIdx = 0;
			int endIdx = 0;
			long currTime = fTimer.getTicks();
			// Skip over the events that have not yet expired
			while (idx < inmem.size()) {
				ep = (fPersistentEventHolder) this.inmem.elementAt(idx);
				long l = ep.getTime();
				// The first loop stops at the first holder whose store time plus t is before now;
				// if it reaches the end, nothing is purged.
				if (l + ttl < currTime)
					break;
				startIdx = idx;
				endIdx = startIdx;
				idx++;
			}

			// Nothing to throw away
			if (idx >= inmem.size())
				return 0;

			// Now release all the events that has expired keeping a count
			while (idx < inmem.size()) {
				ep = (fPersistentEventHolder) this.inmem.elementAt(idx);
				long l = ep.getTime();
				// Counts consecutive holders whose time plus t is strictly before now, stopping at
				// the first that is not.
				if (l + ttl < currTime) {
					endIdx = idx;
					maxSt++;
					idx++;
				} else
					break;
			}
			purgeEvents(((fPersistentEventHolder) this.inmem
					.elementAt(startIdx)).getKey(),
					((fPersistentEventHolder) this.inmem.elementAt(endIdx))
							.getKey(), false);
		}
		return maxSt;
	}

	public synchronized long getEventTimeStored(long eid) throws fException {
		fPersistentEventHolder ep = (fPersistentEventHolder) this.inmem
				.get(eid);
		if (ep != null)
			return ep.getTime();
		throw new fException("getEventTimeStored: Event does not exist");
	}

	/**
	 * Key of the holder just before num's index, or -1 when that index is below 0; not
	 * synchronized, unlike most other readers.
	 */
	public long getPreviousKey(long num) {
		int idx = inmem.findIdx(num) - 1;
		if (idx > -1)
			return ((fPersistentEventHolder) this.inmem.elementAt(idx))
					.getKey();
		return -1;
	}

	@Override
	public synchronized fBaseEvent getEvent(long key) {
		fPersistentEventHolder ep = (fPersistentEventHolder) this.inmem
				.get(key);
		if (ep != null) {
			// Expiry is enforced lazily on read: a holder older than myTTL ticks is purged here
			// and null is returned.
			if (myTTL > 0 && ep.getTime() + myTTL < fTimer.getTicks()
					&& myEnableAutoPurge) {
				purgeEvents(key);
				return null;
			}
			if (ep.getEvent() != null) {
				// A cache hit refreshes the cache time, which keeps the event alive in
				// maintainCache and releaseStoreSpace.
				ep.setCacheTime(fTimer.getTicks());
				return ep.getEvent();
			}
			return getEvent(ep);
		}
		return null;
	}

	@Override
	public synchronized int getEvents(long firstKey, Object[] eventDest) {
		long myFirst = getFirstStoredKey();
		long myLast = getLastStoredKey();
		// A first key below the first stored key starts at the first stored key
		if (firstKey > myFirst)
			myFirst = firstKey;

		// Outside of the range
		if (firstKey > myLast || inmem.size() == 0) {
			return 0;
		}

		// Find the start key
		fPersistentEventHolder holder = null;
		while (holder == null && myFirst <= myLast && isActive) {
			try {
				// findNextNearest locates the first holder at or after myFirst; if that throws,
				// the key is stepped by one and the lookup retried.
				int ix = inmem.findNextNearest(myFirst);
				holder = (fPersistentEventHolder) inmem.elementAt(ix);
			} catch (Exception ioe) {
				fConstants.logger.warn(ioe);
			}
			if (holder == null) {
				myFirst++;
			}
		}

		int count = 0;
		int dLen = eventDest.length;
		int max = 10 * 1024 * 1024;
		int total = 0;

		// Now roll through the keys till we reach the end of the range or
		// the destination is full
		if (holder != null) {
			int idx = inmem.findIdx(holder.getKey());
			while (idx < inmem.size() && count < dLen && isActive) {
				// With a TTL set, expired holders are skipped rather than returned, and
				// hasCachedEvents is raised so the next maintenance pass walks the index.
				if (myTTL > 0)
					if (holder.getTime() + myTTL < fTimer.getTicks()
							&& myEnableAutoPurge) {
						hasCachedEvents = true;
					} else {
						fBaseEvent bp = getEvent(holder);
						if (bp != null) {
							eventDest[count] = bp;
							total += holder.getSize();
							count++;
							// The record that crosses the limit is still included; the early
							// return happens after it is counted.
							if (total > max)
								return count;
						} else {
							log(fLogLevel.FATAL,
									"Event unable to be loaded from store for EID:"+ holder.getKey());
						}
					}
				else {
					fBaseEvent bp = getEvent(holder);
					if (bp != null) {
						eventDest[count] = bp;
						count++;
						total += holder.getSize();
						if (total > max)
							return count;
					} else {
						log(fLogLevel.FATAL, "Event unable to be loaded from store for EID:"+ holder.getKey());
					}
				}

				idx++;
				if (idx < inmem.size())
					holder = (fPersistentEventHolder) this.inmem
							.elementAt(idx);
			}
		}
		return count;
	}

	public boolean supportCaching() {
		return true;
	}

	/**
	 * Drops cached events whose last access is older than ttl. It returns the ticks left until the
	 * oldest remaining cached event expires, or -1 when none remain. For a cache time of 1000, ttl
	 * 500 and now 1200, it returns 1000 + 500 - 1200 = 300.
	 */
	public synchronized long maintainCache(long ttl) {
		long result = -1;
		if (hasCachedEvents) {
			// Assume no events in cache
			hasCachedEvents = false;
			// Get time now;
			long timeNow = fTimer.getTicks();

			for (int i = 0; i < inmem.size(); i++) {
				fPersistentEventHolder holder = (fPersistentEventHolder) inmem
						.elementAt(i);
				if (holder.getEvent() != null) {
					if (holder.getCacheTime() + ttl < timeNow) {
						// Timed out remove
						clearCacheEvent(holder);
					} else {
						// Event in cache will have to keep checking
						hasCachedEvents = true;
						// Oldest event
						if (result == -1 | (result > holder.getCacheTime()))
							result = holder.getCacheTime();
					}
				}
			}
		}
		// Time left until the oldest cached event expires
		if (result != -1) {
			result = result + ttl - fTimer.getTicks();
		}
		return result;
	}

	@Override
	public synchronized boolean putEvent(fBaseEvent event) {
		fPersistentEventHolder eh = null;
		try {
			eh = writeEvent(event);
			this.inmem.add(eh);
			super.add(event);
			return true;
		} catch (Exception e) {
			if (eh != null) {
				removeEvent(eh);
			}
			fConstants.logger.error("ID: " + event.getKey() + ", "
					+ e.getMessage());
			fConstants.logger.trace(e);
			return false;
		}
	}

	@Override
	public void performMaintenance(String name, fMaintenanceListener el,
			fEventModifier em) {
		super.performMaintenance(name, el, em);
		long i = 0;
		fPersistantEventManager pem;
		if (fConstants.logger.isDebugEnabled())
			log(fLogLevel.DEBUG, "Starting to perform maintenance");

		// Find free file and create a temporary file
		String tempName = myFileName;
		if (name != null) {
			tempName = name;
		}

		File temp = new File(tempName + "_new");
		if (fFile.exists(temp))
			if (!temp.delete()) {
				fConstants.logger
						.info("Persistent> Unable to delete previous temporary file : "
								+ temp.getName());
			}
		pem = new fPersistantEventManager(tempName + "_new", myFactory,
				getLastKey());
		boolean allowCaching = this.allowCaching;
		// Caching is turned off in both managers so the copy does not fill memory; each holder's
		// event is set to null again after it is written.
		this.allowCaching = false;
		pem.allowCaching = false;

		// Roll through the events building up a new file
		fPersistentEventHolder holder;
		fBaseEvent event;
		// Progress is reported to the listener at most once every 2000 milliseconds, passing the
		// current index position.
		long time = System.currentTimeMillis() + 2000;
		for (int idx = 0; idx < inmem.size(); idx++) {
			holder = (fPersistentEventHolder) this.inmem.elementAt(idx);
			event = getEvent(holder);
			if (event != null) {
				try {
					if (em != null)
						event = em.modify(event);
					holder.setEvent(event);
					pem.writeEvent(holder);
					i++;
				} catch (Exception e) {
					fConstants.logger.warn(e);
				}
			}
			holder.setEvent(null);

			if (el != null && time < System.currentTimeMillis()) {
				el.status(this, idx);
				time = System.currentTimeMillis() + 2000;
			}
		}
		this.allowCaching = allowCaching;

		try {
			// The copy writes through writeEvent(holder), which does not flush, so the temp stream
			// is flushed before the new manager is closed.
			pem.myOutputStream.flush();
		} catch (IOException ioe) {
			checkIOException(ioe);
			log(fLogLevel.FATAL, ioe);
		}
		pem.close();
		if (myMappedBuffer != null)
			myMappedBuffer.close();
		// Close the current streams
		try {
			if (myFileIn != null) {
				myFileIn.close();
			}
			if (myFileOut != null) {
				myFileOut.close();
			}
		} catch (Exception e) {
			log(fLogLevel.ERROR, e);
		}
		// Nulled so later code cannot use the handles of the file about to be deleted; reInit
		// replaces them.
		myFileIn = null;
		myFileOut = null;
		myInputStream = null;
		myOutputStream = null;

		// Replace the current file with the newly written one
		String tempFileName = tempName + "_new" + ".mem";
		File toss = new File(myFileName + ".mem");
		File keep = new File(tempFileName);
		if (fFile.exists(toss)) {
			if (!toss.delete())
				log(fLogLevel.DEBUG, "File " + toss.toString()
						+ " exists but unable to delete");
		}

		// The new file is renamed to tempName.mem, which differs from the original file when a
		// name was supplied; myFileName then follows it.
		if (!fFile.rename(keep, new File(tempName + ".mem"))) {
			log(fLogLevel.ERROR, "Unable to rename the new file");
		}

		resetMemoryUsage();
		myFileName = tempName;
		reInit();

		log(fLogLevel.DEBUG,
				"Finished performing maintenance for persistent store, Moved Events = "
						+ i);
	}

	/**
	 * Rewrites an event in place in the index. The old record's marker is zeroed, and the event is
	 * appended as a new record. The new position, size, time and event are then copied into the
	 * existing holder, so index order is kept. If no holder matches the key, nothing happens. Any
	 * exception on the way is rethrown as fException.
	 */
	public synchronized void updateEvent(fBaseEvent event) throws fException {
		try {
			fPersistentEventHolder holder = (fPersistentEventHolder) inmem
					.find(event.getKey());
			if (holder != null) {
				removeEvent(holder);
				fPersistentEventHolder written = writeEvent(event);
				// A cache time of 0 makes the event the first to be evicted by the next cache
				// pass.
				holder.setCacheTime(0);
				holder.setPos(written.getPos());
				holder.setSize(written.getSize());
				holder.setTime(written.getTime());
				holder.setEvent(written.getEvent());
			}
		} catch (Exception e) {
			throw new fException("Event not found in store", e);
		}
	}

	/**
	 * Drops the cached copy, then zeros the record's marker through the read/write handle while
	 * holding its lock. The freed bytes are added to myFreeSpace; on an I/O error only a log entry
	 * results and the free count is unchanged.
	 */
	private void removeEvent(fPersistentEventHolder ep) {
		clearCacheEvent(ep);
		try {
			synchronized (myFileIn) {
				myFileIn.seek(ep.getPos());
				myFileIn.write(myZero);
			}
			myFreeSpace += ep.getSize();
		} catch (Exception e) {
			log(fLogLevel.ERROR, e);
		}
	}

	/**
	 * Cached events are counted in the memory manager; clearing one must lower the count by the
	 * same event it was raised for.
	 */
	private void clearCacheEvent(fBaseEventHolder ep) {
		fBaseEvent b = ep.getEvent();
		if (b != null) {
			decrementMemoryUsage(b);
			ep.setEvent(null);
		}
	}

	/**
	 * Raises hasCachedEvents so the next maintainCache or releaseStoreSpace pass scans the index.
	 */
	private void addToCache(fBaseEventHolder ep, fBaseEvent b) {
		if (b != null) {
			incrementMemoryUsage(b);
			ep.setEvent(b);
			hasCachedEvents = true;
		}
	}

	/**
	 * Appends one record and returns a new holder for it. The record size is the stream byte count
	 * difference, and the position comes from myFileOutPtr, the running end-of-file offset. For a
	 * payload of 84 bytes, 4 + 8 + 4 + 84 = 100 bytes are written and myFileOutPtr advances by
	 * 100.
	 */
	private fPersistentEventHolder writeEvent(fBaseEvent event)
			throws IOException {
		long nowInMillisecData = fTimer.currentTimeMillis();
		long initialPos = myOutputStream.getByteCount();
		try {
			myOutputStream.write(marker);
			myOutputStream.writeLong(nowInMillisecData);
			myOutputStream.writeInt(myFactory.getEventId(event));
			event.writeExternal(myOutputStream);
			myOutputStream.flush();
			syncStream();
		} catch (IOException e) {
			try {
				myOutputStream.close();
				myFileOut.close();
			} catch (Exception e2) {
				fConstants.logger.warn(e2);
			}
			// On a write failure both output streams are closed, and the file length is set to the
			// end-of-file offset held before the write. The application is then told of a disk
			// error and the exception rethrown.
			myFileIn.setLength(myFileOutPtr);
			fBaseApplication.getApplication().diskSpaceError(
					"Failed to write event due to error " + e.getMessage());
			throw e;
		}
		long diff = myOutputStream.getByteCount() - initialPos;

		fPersistentEventHolder holder = new fPersistentEventHolder();
		holder.setKey(event.getKey());
		holder.setPos(myFileOutPtr);
		holder.setSize((int) diff);
		// The holder records ticks, while the file stores milliseconds; restoreEvent converts back
		// with convertMillisToTick.
		holder.setTime(fTimer.getTicks());
		if (allowCaching)
			addToCache(holder, event);

		myStorageSpace += holder.getSize();
		myFileOutPtr += holder.getSize();
		return holder;
	}

	public synchronized void updateEventId() throws IOException {
		updateMappedId(getLastKey());
	}

	/*
	 * writeEvent against an existing holder. Used when rebuilding the store
	 * file during maintenance.
	 */
	private fPersistentEventHolder writeEvent(fPersistentEventHolder holder)
			throws IOException {
		// The stored tick time is converted back to milliseconds, so the rewritten record keeps
		// its original store time across compaction.
		fBaseEvent eventObject = holder.getEvent();
		long before = myOutputStream.getByteCount();
		myOutputStream.write(marker);
		myOutputStream.writeLong(fTimer.convertTickToMillis(holder.getTime()));
		myOutputStream.writeInt(myFactory.getEventId(eventObject));
		eventObject.writeExternal(myOutputStream);
		long after = myOutputStream.getByteCount();
		long diff = after - before;
		// A mismatch still uses the newly written size, so myFileOutPtr stays in step with the
		// bytes actually written.
		if (holder.getSize() != diff) {
			// Log an error if the read and write sizes are different
			// as this will create inconsistencies when the file is
			// loaded next.
			log(fLogLevel.ERROR,
					"Mismatch in size between read/write of the event "
							+ eventObject.getClass().toString()
							+ " Read size = " + holder.getSize()
							+ " Write Size = " + diff);
			holder.setSize((int) diff);
		}
		if (allowCaching)
			addToCache(holder, eventObject);
		holder.setPos(myFileOutPtr);
		myFileOutPtr += holder.getSize();
		return holder;
	}

	/**
	 * Frees cached event objects under memory pressure. It evicts those not accessed within 10000
	 * ticks, or all of them when mustFree is true, and calls resetCache on every cached event
	 * either way. Always returns 0.
	 */
	public synchronized int releaseStoreSpace(boolean mustFree) {
		if (hasCachedEvents) {
			// Assume none are in cache
			hasCachedEvents = false;
			// Get time now;
			long timeNow = fTimer.getTicks();
			int offset = 10000;
			if (mustFree)
				offset = 0;
			// Walk through the events object
			for (int i = 0; i < inmem.size(); i++) {
				fPersistentEventHolder holder = (fPersistentEventHolder) inmem
						.elementAt(i);
				if (holder.getEvent() != null) {
					holder.getEvent().resetCache();
					if (holder.getCacheTime() + offset < timeNow) {
						// Remove event from cache
						clearCacheEvent(holder);
						holder.setEvent(null);
					} else {
						// Event in cache will have to keep checking
						hasCachedEvents = true;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Recovers from a bad record by scanning the file with a separate handle for the next four
	 * marker bytes from the stream's current offset. The buffered stream is then read forward byte
	 * by byte to that offset, so the next restoreEvent starts on a marker. This relies on the
	 * stream's byte count equalling the file offset, which holds because loader's stream starts at
	 * offset 0.
	 */
	private void resync(fEventInputStream in) throws Exception {
		// Start from the start position
		long pos = in.getByteCount();

		RandomAccessFile raf = null;
		try {
			raf = fFile.openRandomAccessFile(myFileName + ".mem", "rw");
			raf.seek(pos);
			byte tmp = 0;
			boolean notFound = true;
			while (raf.length() > raf.getFilePointer() && notFound) {
				while (tmp != marker[0]) {
					tmp = raf.readByte();
					if (raf.length() == raf.getFilePointer())
						break;
				}
				if (tmp == marker[0]) {
					long cp = raf.getFilePointer() - 1;
					if (raf.readByte() == marker[1]
							&& raf.readByte() == marker[2]
							&& raf.readByte() == marker[3]) {
						while (in.getByteCount() < cp)
							in.readByte();
						notFound = false;
					} else {
						// A partial match rewinds to one byte past the candidate start, so
						// overlapping marker prefixes are not missed.
						raf.seek(cp + 1);
						tmp = 0;
					}
				}
			}
			// With no marker found, the stream is drained until it throws at end of file, which
			// ends loader's loop.
			if (notFound)
				while (true)
					in.readByte();
		} catch (Exception e) {
			// This means we ran off the end of the file
		} finally {
			if (raf != null) {
				raf.close();
			}
		}
	}

	/**
	 * Reads one record at the stream's current offset; the holder's position is that offset and
	 * its size the bytes consumed. Records starting with 0 are purged: they are still parsed to
	 * skip their bytes, then counted as free and stored space. Any other leading value is
	 * rejected, and loader treats the rejection as corruption.
	 */
	private void restoreEvent(fEventInputStream fis) throws IOException {
		long initialSize = fis.getByteCount();
		int start = fis.readInt();
		long time = fis.readLong();
		int classId = fis.readInt();
		// 1162233672 is the marker bytes read as an int
		if (start != 0 && start != 1162233672) {
			throw new IOException("Unknown start of stream :" + start);
		}

		fBaseEvent event = null;
		try {
			event = myFactory.getEvent(classId);
		} catch (Exception e) {
			throw new IOException("Unknown Class ID", e);
		}
		event.readExternal(fis);

		// The last key only ever grows here, so after reload it is the larger of the header value
		// and the highest key seen, purged records included.
		if (event.getKey() > getLastKey()) {
			setLastEIDMemoryOnly(event.getKey());
		}
		if (restorePurgedEvents && start == 0) {
			// Treats the zeroed record as live, so the branch below indexes it.
			start = 1162233672;
			restoredEvents++;
		}
		if (start != 0) {
			fPersistentEventHolder holder = new fPersistentEventHolder();
			holder.setKey(event.getKey());
			holder.setPos(initialSize);
			holder.setSize((int) (fis.getByteCount() - initialSize));
			holder.setTime(fTimer.convertMillisToTick(time));
			if (cacheReloadedEvents)
				addToCache(holder, event);
			else
				holder.setEvent(null);
			
			myStorageSpace += holder.getSize();

			try {
				inmem.add(holder);
				super.add(event);
			} catch (Exception e) {
				log(fLogLevel.ERROR, e);
			}
		} else {
			long diff = fis.getByteCount() - initialSize;
			myFreeSpace += diff;
			myStorageSpace += diff;
		}
	}

	/**
	 * Replays the whole file into the index at startup: the 8-byte header sets the last key, then
	 * records are restored until the byte count reaches fLen. Corrupt records set the corrupted
	 * flag and are handled by position. Fewer than 20 bytes left from the record start ends the
	 * scan there; otherwise resync skips to the next marker. After 1000 corrupt records, fLen is
	 * set to 0 to abort.
	 */
	private void loader() {
		FileInputStream fis = null;
		fEventInputStream fin = null;
		try {
			long then = fTimer.getTicks();
			fis = fFile.openFileInputStream(myFileName + ".mem");
			fin = new fEventInputStream(new BufferedInputStream(fis), -1);

			log(fLogLevel.INFO, "Startup: Reloading file");
			setLastEIDMemoryOnly(fin.readLong());
			int corrupt = 0;
			// A memory exception during reload goes to fPersistantReloadExceptionHandler, which
			// moves the file aside for the next restart.
			fin.setMemoryExceptionHandler(new fPersistantReloadExceptionHandler(
					fin));
			File f = new File(myFileName + ".mem");
			long fLen = f.length();
			while (fin.getByteCount() < fLen) {
				long storedPos = fin.getByteCount();
				try {
					restoreEvent(fin);
				} catch (Exception e) {
					corrupt++;
					setCorrupted(true);
					if (storedPos + 20 > fLen) {
						log(fLogLevel.ERROR,
								"Startup: Detected corrupt data at the end of file "
										+ myFileName
										+ ".mem"
										+ ". Will attempt to trim and remove it.");
						fLen = storedPos;
					} else {
						resync(fin);
						// The error and abort messages apply only while resync left data to read;
						// a resync that hit end of file just ends the loop.
						if (fin.getByteCount() < f.length()) {
							if (corrupt == 1) {
								log(fLogLevel.ERROR,
										"Startup: Detected corrupt data at offset "
												+ storedPos + " in "
												+ myFileName
												+ ".mem"
												+ " resync started. Scanning for valid entries.");
								log(fLogLevel.ERROR, e);
							} else if (corrupt >= 1000) {
								log(
										fLogLevel.ERROR,
										"Startup: Aborting reload of file "
												+ myFileName
												+ ".mem"
												+ " due to corruption in the underlying store.");
								fLen = 0;
							}
						}
					}
				}
			}
			long now = fTimer.getTicks() - then;
			float i = now;
			if (now != 0 && fLen > 0)
				i = (fLen / 1024 * 1000 / i);
			if (i != 0)
				log(fLogLevel.INFO, "Startup: Finished reloading file, events:"
						+ inmem.size() + " at " + i + "KB/s ");
			else
				log(fLogLevel.INFO, "Startup: Finished reloading file, events:"
						+ inmem.size());
		} catch (Exception e) {
			log(fLogLevel.LOG, e);
			log(fLogLevel.LOG, "Startup: Finsihed reloading file, events:"
					+ inmem.size());
		} finally {
			try {
				fin.close();
				fis.close();
			} catch (Throwable t) {
				log(fLogLevel.WARN, t);
			}
		}
	}

	
	public boolean supportsCaching() {
		return true;
	}

	
	public boolean supportMemory() {
		return false;
	}

	
	public boolean supportDisk() {
		return true;
	}

	/**
	 * Memory-exception callback installed on the reload stream. It reports the file position and
	 * the number of events loaded, then runs validate and closes all I/O. It then renames the .mem
	 * file to .mem_corrupt, deleting any earlier one first, and raises a memory error with the
	 * application so that the next start begins with an empty store.
	 */
	public class fPersistantReloadExceptionHandler implements
			fMemoryExceptionHandler {

		private final fEventInputStream myReloaderInputStream;

		public fPersistantReloadExceptionHandler(
				fEventInputStream myReloaderInputStream) {
			this.myReloaderInputStream = myReloaderInputStream;
		}

		public void handleMemoryException(Throwable t) {
			report("Fatal exception while loading file " + myFileName
					+ ", details follow");

			if (myReloaderInputStream != null) {

				report("Current file position : "
						+ myReloaderInputStream.getByteCount());
			}

			report("Loaded  : " + inmem.size()
					+ " events before corruption occured");

			validate();

			report("Renaming file from " + myFileName + " to " + myFileName
					+ ".mem_corrupt");
			report("Please contact " + fRuntime.sCoName
					+ " support for further information, requesting application shutdown.");
			report("Next restart will start with an empty store.");

			closeAllIO();
			if (myReloaderInputStream != null) {
				myReloaderInputStream.close();
			}
			File f = new File(myFileName + ".mem_corrupt");
			if (f.exists()) {
				fFile.delete(f);
			}

			fFile.rename(new File(myFileName + ".mem"), f);

			fBaseApplication.getApplication().memoryError(
					"Corrupt store detected, renamed for next restart");
		}

	}

}
