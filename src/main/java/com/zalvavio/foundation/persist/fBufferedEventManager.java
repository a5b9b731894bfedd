package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base of the stores that keep an in-memory index of event holders over an append-only file,
 * named after the store with a ".mem" suffix. The file starts with the 8-byte last key, kept up to
 * date through a memory mapping; each record that follows is a 4-byte marker, the time the event
 * was written in milliseconds, the factory id of the event and the event itself.
 * <p>
 * The subclasses open the file, write, purge and restore the records. This class holds the file
 * handles and the space accounting (every record written adds to the storage space, every record
 * purged to the free space), reads the record of a holder back, and implements the parts of
 * {@link fEventManager} they share.
 */
public abstract class fBufferedEventManager extends fEventManager {
	/** Size of the file header: the last key */
	private static final int sHeaderSize = 8;

	/** The store's file name, without the ".mem" suffix */
	protected String myFileName;
	/** Read/write handle on the file: reads records and overwrites their markers on purge */
	protected RandomAccessFile myFileIn;
	protected BufferedRandomAccessFileReader myBufferedInput;
	/** Reads records through myBufferedInput */
	protected fEventInputStream myInputStream;
	/** Append handle on the file */
	protected FileOutputStream myFileOut;
	/** Writes records through myFileOut */
	protected fEventOutputStream myOutputStream;
	/** Mapping of the header: the last key */
	protected fMemoryMappedBuffer myMappedBuffer;
	/** File offset at which the next record is written */
	protected long myFileOutPtr;
	/** Bytes of the records in the file, live and purged */
	protected long myStorageSpace;
	/** Bytes of the purged records in the file */
	protected long myFreeSpace;
	/** Keep events in memory once written or read */
	protected boolean allowCaching;
	/** Keep the events read while reloading the file in memory */
	protected boolean cacheReloadedEvents;
	/** Some holder may hold its event, so the cache is worth scanning */
	protected boolean hasCachedEvents;
	private boolean isCorrupted = false;

	/**
	 * @param cacheSize initial size of the index
	 * @param factory makes the events read back
	 * @param fileName the store's file name, without the ".mem" suffix
	 * @param allowCaching keep events in memory once written or read
	 * @param syncWrites sync the file to disk after writes
	 * @param indexManager told of every event added and deleted, or null
	 */
	protected fBufferedEventManager(int cacheSize, fBaseEventFactory factory, String fileName, boolean allowCaching, boolean syncWrites,
			fIndexManagement indexManager) {
		super(cacheSize, factory, syncWrites, indexManager);
		if (inmem == null) {
			inmem = new SortedVector();
		}
		myFileName = fileName;
		this.allowCaching = allowCaching;
	}

	public String getName() {
		return myFileName;
	}

	public long size() {
		return inmem.size();
	}

	/**
	 * @return the bytes of the records in the file, live and purged
	 */
	public long getUsage() {
		return myStorageSpace;
	}

	/**
	 * @return the bytes of the live records in the file
	 */
	public long usedSpace() {
		return myStorageSpace - myFreeSpace;
	}

	/**
	 * @return the share of the records' bytes that is purged, in percent
	 */
	public synchronized long getPercentFree() {
		if (myStorageSpace <= 0) {
			return 0;
		}
		return (myFreeSpace * 100) / myStorageSpace;
	}

	/**
	 * @return true if reloading the file found corrupt records
	 */
	public boolean isCorrupted() {
		return isCorrupted;
	}

	protected void setCorrupted(boolean corrupted) {
		isCorrupted = corrupted;
	}

	/**
	 * Writes what has been written so far to disk.
	 */
	public synchronized void performSync() throws IOException {
		if (myOutputStream != null) {
			myOutputStream.flush();
		}
		if (myFileOut != null) {
			myFileOut.getFD().sync();
		}
	}

	public synchronized void performMaintenance() {
		performMaintenance(null, null, null);
	}

	public synchronized void performMaintenance(fMaintenanceListener listener) {
		performMaintenance(null, listener, null);
	}

	public synchronized void performMaintenance(String filename) {
		performMaintenance(filename, null, null);
	}

	public synchronized void performMaintenance(fEventModifier modifier) {
		performMaintenance(null, null, modifier);
	}

	/**
	 * Compacts the file: the subclasses copy the live records to a new file, named filename if
	 * given, passing each event through the modifier and reporting progress to the listener. This
	 * part flushes the records written so far, so that all of them can be read back for the copy.
	 */
	public void performMaintenance(String filename, fMaintenanceListener listener, fEventModifier modifier) {
		try {
			if (myOutputStream != null) {
				myOutputStream.flush();
			}
		} catch (IOException e) {
			checkIOException(e);
			log(fLogLevel.ERROR, e);
		}
	}

	/**
	 * Reads the event of a holder: the one it holds, else the one in its record in the file. An
	 * event read from the file is kept in the holder when caching is allowed.
	 *
	 * @return the event, or null if it cannot be read
	 */
	protected synchronized fBaseEvent getEvent(fBaseEventHolder holder) {
		fBaseEvent event = holder.getEvent();
		if ((event != null) || IOClosed || (myInputStream == null)) {
			return event;
		}
		try {
			myBufferedInput.seek(holder.getPos());
			myInputStream.readInt(); // marker
			myInputStream.readLong(); // time written
			event = readEvent(myInputStream);
		} catch (IOException e) {
			checkIOException(e);
			log(fLogLevel.ERROR, "Unable to read event " + holder.getKey() + " at offset " + holder.getPos());
			log(fLogLevel.ERROR, e);
			return null;
		}
		if (allowCaching) {
			incrementMemoryUsage(event);
			holder.setEvent(event);
			hasCachedEvents = true;
		}
		return event;
	}

	/**
	 * Reads an event written as its factory id followed by its external form.
	 *
	 * @throws IOException if the read fails or the factory does not know the id
	 */
	protected fBaseEvent readEvent(fEventInputStream in) throws IOException {
		int id = in.readInt();
		fBaseEvent event = myFactory.getEvent(id);
		if (event == null) {
			throw new IOException("Unknown event id " + id + " in " + myFileName + ".mem");
		}
		event.readExternal(in);
		return event;
	}

	/**
	 * Writes id as the last key in the file header.
	 */
	protected void updateMappedId(long id) {
		if ((myMappedBuffer != null) && !IOClosed) {
			myMappedBuffer.putLong(0, id);
		}
	}

	/**
	 * Empties the store: drops every holder and cuts the file back to its header, keeping the last
	 * key.
	 */
	protected synchronized void reset() {
		for (int i = 0; i < inmem.size(); i++) {
			((fBaseEventHolder) inmem.elementAt(i)).setEvent(null);
		}
		inmem.removeAllElements();
		resetMemoryUsage();
		hasCachedEvents = false;
		try {
			myOutputStream.flush();
			myFileIn.setLength(sHeaderSize);
			updateMappedId(getLastKey());
		} catch (IOException e) {
			checkIOException(e);
			log(fLogLevel.ERROR, e);
		}
		myFileOutPtr = sHeaderSize;
		myStorageSpace = 0;
		myFreeSpace = 0;
	}

	/**
	 * Closes the file handles and streams; they are null afterwards.
	 */
	protected synchronized void closeAllIO() {
		IOClosed = true;
		try {
			if (myOutputStream != null) {
				myOutputStream.close();
			}
			if (myFileOut != null) {
				myFileOut.close();
			}
		} catch (IOException e) {
			log(fLogLevel.WARN, e);
		}
		if (myInputStream != null) {
			myInputStream.close();
		}
		try {
			if (myFileIn != null) {
				myFileIn.close();
			}
		} catch (IOException e) {
			log(fLogLevel.WARN, e);
		}
		myOutputStream = null;
		myFileOut = null;
		myInputStream = null;
		myBufferedInput = null;
		myFileIn = null;
	}

	protected void log(fLogLevel level, String message) {
		if (fConstants.logger.canLog(level)) {
			fConstants.logger.report(level, "EventManager > [" + myFileName + "] " + message);
		}
	}

	protected void log(fLogLevel level, Throwable t) {
		if (fConstants.logger.canLog(level)) {
			fConstants.logger.report(level, "EventManager > [" + myFileName + "] " + t, t);
		}
	}

	/**
	 * Writes a line of a diagnostic report (validation, corrupt file) to the log.
	 */
	protected void report(String message) {
		log(fLogLevel.LOG, message);
	}
}
