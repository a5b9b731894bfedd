/*
 * Abstract base for an event store: it keeps a key-ordered in-memory index of fBaseEventHolder
 * entries (inmem), hands out increasing keys from lastKey, and leaves storage, purging and syncing
 * to subclasses through the abstract methods. The shared readers (both copy methods and getEvents)
 * walk the index and call the subclass getEvent for each key. add and del pass each change on to
 * the index manager, the monitor and registered listeners. Writes are flushed through the
 * fFileSyncManager built in the constructor, and static helpers cover file mapping, path
 * normalisation and big-endian encoding for the CRC.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fAutoDeleteEventListener;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.memory.fMappedMemoryManager;
import com.zalvavio.foundation.memory.fMemoryUser;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;

public abstract class fEventManager implements fMemoryUser {
	protected final fBaseEventFactory myFactory;
	/**
	 * Sorted index of fBaseEventHolder entries ordered by key; it stays null when the constructor
	 * gets a cacheSize of zero or less, which is why most readers check it for null first.
	 */
	protected SortedVector inmem;
	/**
	 * Receives events removed by del while a purge listener is set and a full purge is not under
	 * way; getDeadEventQueue exposes it for draining.
	 */
	protected final ConcurrentLinkedQueue<fBaseEvent> myDeadEventList;

	protected boolean isActive = true;
	protected volatile boolean myEnableAutoPurge = true;
	protected boolean IOClosed = false;
	protected long myTTL = -1;
	protected long myCapacity = -1;
	protected fPurgeListener myDeadEventListener = null;
	protected final fIndexManagement myIndexManager;

	protected final ArrayList<fStoreChangeListener> myChangeListener;
	/**
	 * Running sum of getHeapUsageEstimate over events counted by incrementMemoryUsage, less those
	 * taken off by decrementMemoryUsage; getStoreSize builds on it.
	 */
	private long myStoreSize = 0;
	private long myOnHeapEvents = 0;
	private final fFileSyncManager mySyncManager;
	private fStoreMonitor myMonitor = null;
	protected fAutoDeleteEventListener autoDelListener;
	/**
	 * Last assigned key; starting at -1 makes the first getNextKey return 0.
	 */
	private CacheLinePadAtomicLong lastKey = new CacheLinePadAtomicLong(-1L);

	public fEventManager(int cacheSize, fBaseEventFactory factory, boolean syncWrites) {
		this(cacheSize, factory, syncWrites, null);
	}

	public fEventManager(int cacheSize, fBaseEventFactory factory, boolean syncWrites, fIndexManagement indexManager) {
		if (cacheSize > 0) {
			inmem = new SortedVector(cacheSize);
		}

		myFactory = factory;
		mySyncManager = new fFileSyncManager(this);
		mySyncManager.setSyncFlag(syncWrites);

		myChangeListener = new ArrayList<fStoreChangeListener>();

		myIndexManager = indexManager;
		myDeadEventList = new ConcurrentLinkedQueue<fBaseEvent>();
	}

	public void close() {
		isActive = false;
		mySyncManager.close();
	}

	public void setAutoDelEventListener(fAutoDeleteEventListener autoDelListener) {
		this.autoDelListener = autoDelListener;
	}

	public synchronized void addStoreListener(fStoreChangeListener listener) {
		if (!myChangeListener.contains(listener)) {
			myChangeListener.add(listener);
		}
	}

	public synchronized void delStoreListener(fStoreChangeListener listener) {
		myChangeListener.remove(listener);
	}

	public fFileSyncManager getSyncManager() {
		return mySyncManager;
	}

	public synchronized long getStoreSize() {
		if (inmem != null) {
			// Example: 1000 bytes of event heap plus 10 indexed holders at an estimate of 48 each
			// gives 1480.
			return myStoreSize + (inmem.size() * eventHolderSizeEstimate());
		}

		return myStoreSize;
	}

	protected abstract long eventHolderSizeEstimate();

	public void syncStream() throws IOException {
		mySyncManager.syncStream();
	}

	public synchronized void forceSync() throws IOException {
		mySyncManager.performSync();
	}

	public void setTTL(long ttl) {
		this.myTTL = ttl;
	}

	public synchronized void setCapacity(long capacity) {
		myCapacity = capacity;
	}

	public long getTTL() {
		return myTTL;
	}

	public synchronized long getCapacity() {
		return myCapacity;
	}

	public boolean isActive() {
		return isActive;
	}

	public long getSize() {
		if (inmem != null) {
			return inmem.size();
		}

		return 0;
	}

	public boolean supportCaching() {
		return true;
	}

	public void validate() {

	}

	public Queue<fBaseEvent> getDeadEventQueue() {
		return myDeadEventList;
	}

	public synchronized int releaseMemory(boolean mustFree) {
		if (inmem != null) {
			// Shrinks the index's backing storage first, then returns whatever count the subclass
			// reports for the store space it frees.
			inmem.trimToSize();
		}

		return releaseStoreSpace(mustFree);
	}

	public SortedVector getIndex() {
		return inmem;
	}

	public void setAutoPurge(boolean enabled) {
		myEnableAutoPurge = enabled;
	}

	public synchronized boolean isIOClosed() {
		return IOClosed;
	}

	public void addPurgeListener(fPurgeListener listener) {
		myDeadEventListener = listener;
	}

	public synchronized void addMonitor(fStoreMonitor mon) {
		myMonitor = mon;
	}

	public synchronized void updateEvent(fBaseEvent updatedEvent) throws fException {
		// Purge and put run under the same lock, so no other synchronized caller sees the key
		// missing between the two steps; an unknown key throws rather than inserting.
		if (containsEvent(updatedEvent.getKey())) {
			purgeEvents(updatedEvent.getKey());
			putEvent(updatedEvent);
		} else {
			throw new fException("Event not found in store");
		}
	}

	public synchronized void atomicSwapEvent(fBaseEvent updatedEvent, long eid) {
		// Unlike updateEvent there is no presence check: the range eid..eid is purged whether or
		// not it holds an event, then the new event is stored.
		purgeEvents(eid, eid);
		putEvent(updatedEvent);
	}

	public synchronized long getNoEvents() {
		if (inmem != null) {
			// Reading the count also enforces capacity: a positive capacity that the index exceeds
			// triggers checkCapacity before the size is reported.
			if ((inmem.size() > getCapacity()) && (getCapacity() > 0)) {
				checkCapacity(getCapacity());
			}
			return inmem.size();
		}

		return 0;
	}

	public synchronized long getOnHeapEvents() {
		return myOnHeapEvents;
	}

	public synchronized void purgeAll() {
		if ((inmem != null) && (inmem.size() != 0)) {
			// Purges from the first to the last stored key; with auto purge on, getFirstStoredKey
			// may start past entries beyond capacity.
			purgeEvents(getFirstStoredKey(), getLastStoredKey());
		}
	}

	public synchronized int copy(PrimitiveLongQueue myQueue, fFilter filter, long fromKey) {
		// Starts at the index findPreviousNearest gives for fromKey, or at 0 when that is
		// negative, then queues only keys strictly greater than fromKey whose event still exists
		// and passes the filter (a null filter accepts all). The return is the queue's total size,
		// including anything it already held.
		int indexStart = inmem.findPreviousNearest(fromKey);

		if (indexStart < 0) {
			// Key is lower than available keys
			// Start at the first key
			indexStart = 0;
		}

		for (int loop = indexStart; loop < inmem.size(); loop++) {
			long key = ((fBaseEventHolder)inmem.elementAt(loop)).getKey();
			if (key > fromKey) {
				fBaseEvent event = getEvent(key);
				if ((event != null) && ((filter == null) || (filter.isMatch(event)))) {
					myQueue.add(key);
				}
			}
		}

		return myQueue.size();
	}

	public synchronized long copy(final PrimitiveLongQueue myQueue, final fFilter filter, final long fromKey, final long toKey) {
		// An empty or reversed range returns -1 and queues nothing.
		long copyTo = -1;
		if (fromKey >= toKey) {
			return copyTo;
		}

		if (inmem.size() == 0) {
			// With nothing indexed, the caller is told the scan reached the last assigned key.
			copyTo = getLastKey();
		} else {
			// Example: keys 5, 7, 9, 12 with fromKey 7 and toKey 10; if findIdx(7) is 1, the loop
			// queues 9 when it matches, then meets 12 > 10, sets copyTo to 10 and stops, returning
			// 10. When no remaining key exceeds toKey, the last key visited is returned.
			int indexStart = inmem.findIdx(fromKey);

			for (int loop = indexStart + 1; loop < inmem.size(); loop++) {
				copyTo = ((fBaseEventHolder)inmem.elementAt(loop)).getKey();

				if (copyTo > toKey) {
					copyTo = toKey;
					break;
				}

				if (copyTo > fromKey) {
					fBaseEvent event = getEvent(copyTo);
					if ((event != null) && ((filter == null) || (filter.isMatch(event)))) {
						myQueue.add(copyTo);
					}
				}
			}
		}
		return copyTo;
	}

	public boolean eventCanOverrideTTL() {
		return false;
	}

	public abstract boolean supportMemory();

	public abstract boolean supportDisk();

	public abstract boolean putEvent(fBaseEvent event);

	public abstract int purgeEvents(long key);

	public abstract int purgeEvents(long firstKey, long lastKey);

	public abstract int purgeEvents(long firstKey, long lastKey, boolean override);

	public abstract int purgeEvents(long firstKey, long lastKey, fFilter filter);

	public abstract fBaseEvent getEvent(long key);

	public abstract int getEvents(long key, Object[] events);

	public abstract long getEventTimeStored(long key) throws fException;

	public abstract boolean containsEvent(long key);

	public abstract void updateEventId() throws IOException;

	public abstract long getPreviousKey(long currentKey);

	public abstract long getPercentFree();

	public abstract long size();

	public abstract void checkCapacity(long cap);

	public abstract long maintainCache(long cap);

	public abstract long checkTTL(long ttl);

	public abstract String getName();

	public abstract long usedSpace();

	public abstract void performSync() throws IOException;

	public boolean supportSyncOps() {
		return false;
	}

	protected abstract int releaseStoreSpace(boolean mustFree);

	public abstract void performMaintenance();

	public abstract void performMaintenance(fMaintenanceListener listener);

	public abstract void performMaintenance(String filename);

	public abstract void performMaintenance(fEventModifier modifier);

	public abstract void performMaintenance(String filename, fMaintenanceListener listener, fEventModifier modifier);

	public float getCacheHitRatio() {
		return (float) 100;
	}

	public synchronized fBaseEvent[] getEvents(fFilter selector) {
		if ((inmem == null) || (inmem.size() <= 0)) {
			return null;
		}

		long start = getFirstStoredKey();
		long end = getLastStoredKey();

		if (end < start) {
			return null;
		}

		fBaseEventHolder eh = null;

		// First phase: find a holder to begin at, trying the exact start key and otherwise the
		// next nearest index, advancing start by one per miss until end is passed or the manager
		// is deactivated.
		while ((eh == null) && (start <= end) && (isActive)) {
			eh = (fBaseEventHolder) inmem.find(start);
			if (eh == null) {
				try {
					int idx = inmem.findNextNearest(start);
					if ((idx > 0) && (idx < inmem.size())) {
						eh = (fBaseEventHolder) inmem.elementAt(idx);
					}
				} catch (Exception e) {
					fConstants.logger.warn(e);
				}

				if (eh != null) {
					start = eh.getKey();
				} else {
					start++;
				}
			}
		}

		if (eh == null) {
			return null;
		}

		ArrayList<fBaseEvent> events = new ArrayList<fBaseEvent>();

		int idx = inmem.findIdx(eh.getKey());

		// Second phase: walk the index from that holder, reading each event through getEvent and
		// keeping those the selector matches; start is pushed past end once the index runs out,
		// which ends the loop.
		while ((start <= end) && (inmem.size() >= idx) && (isActive)) {
			fBaseEvent event = getEvent(eh.getKey());
			// The event might of been purged
			boolean add = false;
			if (event != null) {
				add = selector.isMatch(event);
			}

			if (add) {
				events.add(event);
			}

			idx++;
			if (idx < inmem.size()) {
				eh = (fBaseEventHolder) inmem.elementAt(idx);
				if (eh != null) {
					start = eh.getKey();
				}
			} else {
				start = end + 1;
			}
		}

		// An empty result is reported as null, not as an empty array.
		if (events.size() > 0) {
			fBaseEvent[] ret = new fBaseEvent[events.size()];
			events.toArray(ret);
			return ret;
		}

		return null;
	}

	/**
	 * This function will assign and return the next key to be
	 * written to the store.
	 * 
	 * This is a critical section which we rely on the synchronize 
	 * call to ensure the value is not out of sequence
	 * 
	 * <b>Overriding this method is not recommended</b>
	 * 
	 * @see #setLastEID(long)
	 * @return the next key
	 */
	public synchronized long getNextKey() {
		// Atomic increment under the method lock, so keys rise by exactly one per call.
		return lastKey.incrementAndGet();
	}
	
	/**
	 * 
	 * @return the previously <u>assigned</u> sequence key
	 */
	public long getLastKey() {
		return lastKey.get();
	}
	
	protected void setLastEIDMemoryOnly(long eid) {
		lastKey.getAndSet(eid);
	}

	/**
	 * This function will reset the last key to the value 
	 * specified. This is a synchronized operation in case of 
	 * overlap.
	 *  
	 * <b>Ensure all events are purged before calling this method
	 * or already assigned keys will be reassigned and can 
	 * lead to a possible situation where you have duplicate keys
	 * or you reassign keys in low to high order</b> 
	 * 
	 * @see #getNextKey() 
	 * @param eid the value to assign the last key to
	 * @throws IOException possible exception writing the last key to disk
	 */
	public synchronized void setLastEID(long eid) throws IOException {
		long last = lastKey.get();

		// Only a change is written, so setting the current value costs no updateEventId call.
		if (last != eid) {
			setLastEIDMemoryOnly(eid);
			updateEventId();
		}
	}

	public synchronized long getFirstStoredKey() {
		try {
			if ((inmem != null) && (inmem.size() > 0)) {
				int idx = 0;
				// With auto purge on, entries beyond capacity at the low-key end are skipped:
				// capacity 3 with 5 entries starts at index 2. A negative capacity is stored back
				// as 0, which here means no limit.
				if (myEnableAutoPurge) {
					if (myCapacity < 0) {
						myCapacity = 0;
					}

					if ((myCapacity != 0) && (myCapacity < inmem.size())) {
						idx = (inmem.size() - (int) myCapacity);
					}
				}

				fBaseEventHolder eventHolder = (fBaseEventHolder) inmem.elementAt(idx);

				if (eventHolder != null) {
					return eventHolder.getKey();
				}
			}
		} catch (Exception e) {
			fConstants.logger.error(e);
		}

		// An empty or missing index, or a failed lookup, falls back to the last assigned key.
		return lastKey.get();
	}

	public synchronized long getLastStoredKey() {
		try {
			if ((inmem != null) && (inmem.size() > 0)) {
				fBaseEventHolder eventHolder = (fBaseEventHolder) inmem.elementAt(inmem.size() - 1);
				if (eventHolder != null) {
					return eventHolder.getKey();
				}
			}
		} catch (Exception e) {
			fConstants.logger.error(e);
		}

		return lastKey.get();
	}

	protected void add(fBaseEvent evt) {
		// Notifies in a fixed order: index manager, then monitor, then every change listener.
		if (myIndexManager != null) {
			myIndexManager.add(this, evt);
		}

		if (myMonitor != null) {
			myMonitor.eventAdded();
		}

		for (fStoreChangeListener listener : myChangeListener) {
			listener.add(evt);
		}
	}

	protected boolean hasDeleteInterest() {
		// True when a purge listener or an interested index manager would consume delete
		// notifications.
		return (myDeadEventListener != null) || ((myIndexManager != null) && (myIndexManager.hasInterest()));
	}

	protected boolean del(fBaseEvent evt) {
		return del(evt, true);
	}

	/**
	 * purgingAll true, the value del(evt) passes, keeps the event out of the dead queue; the
	 * result is always true.
	 */
	protected boolean del(fBaseEvent evt, boolean purgingAll) {
		boolean ret = true;
		if (myIndexManager != null) {
			myIndexManager.del(this, evt);
		}

		if ((myDeadEventListener != null) && (!purgingAll)) {
			myDeadEventList.add(evt);
		}

		if (myMonitor != null) {
			myMonitor.eventRemoved();
		}

		return ret;
	}

	protected void clearAllKeys() {
		// Each change listener drops every key here, while clearKey below drops a single one.
		for (fStoreChangeListener listener : myChangeListener) {
			listener.delAll();
		}
	}

	protected void clearKey(long eid) {
		for (fStoreChangeListener listener : myChangeListener) {
			listener.del(eid);
		}
	}

	public void destroy(boolean isDelete) {
		if (myIndexManager != null) {
			myIndexManager.destroy();
		}
	}

	/**
	 * Clears the file's mapping record before the memory manager releases the buffer; map likewise
	 * records the file before mapping it.
	 */
	public static void unmap(String name, RandomAccessFile file, MappedByteBuffer buffer) {
		fFile.unmappingFile(name);
		fMappedMemoryManager.getInstance().unmap(name, file, buffer);
	}

	protected static MappedByteBuffer map(String name, RandomAccessFile file) {
		return map(name, file, 8);
	}

	public static MappedByteBuffer map(String name, RandomAccessFile file, int size) {
		fFile.mappingFile(name);
		return fMappedMemoryManager.getInstance().map(name, file, size);
	}

	public static void checkIOException(IOException e) {
		// Only this exact message prints to standard output and ends the process with status 1;
		// any other IOException returns and is left to the caller.
		if ("The device is not ready".equals(e.getMessage())) {
			System.out.println("Fatal I/O Error> Unable to continue, exiting, please consult with Acme Systems support");
			System.exit(1);
		}
	}

	protected static String parseFileName(String filename) {
		// Example: a//b\c becomes a~~b~c, the loop collapses each run of ~ to one giving a~b~c,
		// and the result is a, b and c joined by the platform separator.
		String newFileName = filename.replace('/', '~');
		newFileName = newFileName.replace('\\', '~');

		int idx = newFileName.indexOf("~~");
		while (idx != -1) {
			newFileName = newFileName.substring(0, idx) + newFileName.substring(idx + 1);

			idx = newFileName.indexOf("~~");
		}

		newFileName = newFileName.replace('~', File.separatorChar);

		return newFileName;
	}

	protected static void makeDirectories(File producedFile) throws IOException {
		String fullpath = producedFile.getAbsolutePath();
		// The parent directory is whatever precedes the last separator.
		int idx = fullpath.lastIndexOf(File.separatorChar);
		if (idx == -1) { // No directories to make
			return;
		}

		String fullPathWithoutFilename = fullpath.substring(0, idx);
		File fullPathWithoutFilenameFile = new File(fullPathWithoutFilename);

		// mkdirs returns false when the path already exists, so an error is logged only when the
		// directory is still absent afterwards.
		if (!fullPathWithoutFilenameFile.mkdirs()) {
			if (!fullPathWithoutFilenameFile.exists()) {
				if (!fullPathWithoutFilenameFile.isDirectory()) {
					fConstants.logger.error("Unable to create directory path " + fullPathWithoutFilename);

				}
			}
		}
	}

	public synchronized long getStoreCRC() {
		CRC32 crc = new CRC32();

		if (inmem != null) {
			// Covers the entry count, the last stored key and every indexed key in order, so
			// adding, removing or reordering keys changes the input.
			crc.update(inmem.size());

			crc.update(writeNativeLong(getLastStoredKey()));

			for (int loop = 0; loop < inmem.size(); loop++) {
				crc.update(writeNativeLong(((fBaseEventHolder) inmem.elementAt(loop)).getKey()));
			}
		}
		return crc.getValue();
	}

	protected static byte[] writeNativeLong(long val) {
		byte[] result = new byte[8];

		// Big-endian layout: 0x0102 gives bytes 0,0,0,0,0,0,1,2, and readNativeLong reverses it.
		result[0] = (byte) ((val & 0xFF00000000000000L) >>> 56);
		result[1] = (byte) ((val & 0xFF000000000000L) >>> 48);
		result[2] = (byte) ((val & 0xFF0000000000L) >>> 40);
		result[3] = (byte) ((val & 0xFF00000000L) >>> 32);
		result[4] = (byte) ((val & 0xFF000000L) >>> 24);
		result[5] = (byte) ((val & 0xFF0000L) >>> 16);
		result[6] = (byte) ((val & 0xFF00L) >>> 8);
		result[7] = (byte) (val & 0xFFL);

		return result;
	}

	protected static byte[] writeNativeInt(int val) {
		byte[] result = new byte[4];

		// Same big-endian layout as writeNativeLong, in four bytes.
		result[0] = (byte) ((val & 0xFF000000) >>> 24);
		result[1] = (byte) ((val & 0xFF0000) >>> 16);
		result[2] = (byte) ((val & 0xFF00) >>> 8);
		result[3] = (byte) (val & 0xFF);

		return result;
	}

	protected static long readNativeLong(final byte[] val) {
		long result = 0;

		result |= (val[0] & 0xFFL) << 56;
		result |= (val[1] & 0xFFL) << 48;
		result |= (val[2] & 0xFFL) << 40;
		result |= (val[3] & 0xFFL) << 32;
		result |= (val[4] & 0xFFL) << 24;
		result |= (val[5] & 0xFFL) << 16;
		result |= (val[6] & 0xFFL) << 8;
		result |= (val[7] & 0xFF);

		return result;
	}

	protected void incrementMemoryUsage(fBaseEvent evt) {
		// Null events are ignored; the byte total and the on-heap count move together.
		if (evt != null) {
			myStoreSize += evt.getHeapUsageEstimate();
			myOnHeapEvents++;
		}
	}

	protected void decrementMemoryUsage(fBaseEvent evt) {
		if (evt != null) {
			myStoreSize -= evt.getHeapUsageEstimate();
			myOnHeapEvents--;
		}
	}

	protected void resetMemoryUsage() {
		myStoreSize = 0;
		myOnHeapEvents = 0;
	}
}
