package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Provides a basic storage service that allocates a defined area within a file
 *
 */
public class fMapFileManager {
	/**
	 * Controls the file references
	 */
	protected static class fFileStore {
		protected RandomAccessFile myFile;
		protected String myName;
		private long myEmpty = 0;
	}

	protected Vector<fMap> myMaps = new Vector<fMap>();
	protected fFileStore myFileStore;
	private fManagerTask myReOrderTask = new fManagerTask();

	/**
	 * Provides a basic storage service that allocates a defined area within a
	 * file
	 *
	 * @param aFileName
	 * @throws IOException
	 */
	public fMapFileManager(String aFileName) throws IOException {
		File file = new File(aFileName);
		boolean exists = fFile.exists(file) || fFile.exists(new File(aFileName + "_tmp"));

		myFileStore = new fFileStore();
		myFileStore.myName = aFileName;
		myFileStore.myFile = fFile.openRandomAccessFile(file, "rw");
		if (exists) {
			try {
				reload();
			} catch (IOException e) {
				myFileStore.myFile.close();
				throw e;
			}
		}
	}

	/**
	 * Closes the file for this FileManager
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		synchronized (this) {
			while (myReOrderTask.myQueue.size() != 0) {
				fMap map = myReOrderTask.myQueue.remove();
				if (!map.deleted)
					myReOrderTask.moveMap(map);
			}
			if (myReOrderTask.myOldFile != null)
				myReOrderTask.myOldFile.myFile.close();
			myFileStore.myFile.close();
		}
	}

	/**
	 * Allocates a fixed block within the file
	 *
	 * @param amount
	 * @return A fMap object representing the allocation
	 * @throws IOException
	 */
	public synchronized fMap allocate(int amount) throws IOException {
		myFileStore.myFile.seek(myFileStore.myFile.length());
		myFileStore.myFile.writeBoolean(true);
		myFileStore.myFile.writeInt(amount);
		long offset = myFileStore.myFile.getFilePointer();
		for (int i = 0; i < amount; i++)
			myFileStore.myFile.write(0);
		fMap map = new fMap(this, amount, offset);
		myMaps.add(map);
		return map;
	}

	/**
	 * Deletes a fMap object from this file
	 *
	 * @param aMap
	 *            The allocation object
	 * @throws IOException
	 */
	public synchronized void delete(fMap aMap) throws IOException {
		myMaps.remove(aMap);
		aMap.delete();
		aMap.myFileStore.myFile.seek(aMap.getFilePointer() - 5);
		aMap.myFileStore.myFile.writeBoolean(false);
		aMap.myFileStore.myFile.skipBytes(4); // The file pointer is already
		// here but just to make sure
		for (int i = 0; i < aMap.getSize(); i++)
			aMap.myFileStore.myFile.write(0);
		aMap.myFileStore.myEmpty += aMap.getSize();
		if (aMap.myFileStore.myEmpty * 100 / aMap.myFileStore.myFile.length() > 50
				&& !myReOrderTask.isScheduled) {
			myReOrderTask.schedule();
		}
	}

	/**
	 * Returns a list of all the fMap objects already allocated
	 *
	 * @return an Enumeration of the allocated fMap objects
	 */
	public Enumeration<fMap> getMaps() {
		return myMaps.elements();
	}

	/**
	 * Copies in the maps an interrupted reorder left in the temporary file,
	 * then reloads the fMap objects from the file
	 *
	 * @throws IOException
	 */
	private void reload() throws IOException {
		File tmp = new File(myFileStore.myName + "_tmp");
		if (fFile.exists(tmp)) {
			RandomAccessFile old = fFile.openRandomAccessFile(tmp, "r");
			myFileStore.myFile.seek(myFileStore.myFile.length());
			while (old.length() != old.getFilePointer()) {
				boolean allocated = old.readBoolean();
				byte[] buffer = new byte[old.readInt()];
				old.readFully(buffer);
				if (allocated) {
					myFileStore.myFile.writeBoolean(true);
					myFileStore.myFile.writeInt(buffer.length);
					myFileStore.myFile.write(buffer);
				}
			}
			old.close();
			fFile.delete(tmp);
			myFileStore.myFile.seek(0);
		}
		while (myFileStore.myFile.length() != myFileStore.myFile
				.getFilePointer()) {
			boolean allocated = myFileStore.myFile.readBoolean();
			int size = myFileStore.myFile.readInt();
			if (allocated) {
				fMap map = new fMap(this, size,
						myFileStore.myFile.getFilePointer());
				myMaps.add(map);
			} else {
				myFileStore.myEmpty += size;
			}
			myFileStore.myFile.skipBytes(size);
		}
	}

	/**
	 * Private inner class to schedule the reordering of the file
	 */
	private class fManagerTask implements fTask {
		private boolean isScheduled = false;
		private LinkedList<fMap> myQueue = new LinkedList<fMap>();
		private fFileStore myOldFile = null;

		/**
		 * Constructor
		 */
		public fManagerTask() {
		}

		/**
		 * Schedules the task to run
		 */
		public void schedule() {
			if (!isScheduled) {
				isScheduled = true;
				synchronized (fMapFileManager.this) {
					fFileStore fs = myFileStore;
					myOldFile = fs;
					try {
						fs.myFile.close();
						File oldFile = new File(fs.myName);
						File newFile = new File(fs.myName + "_tmp");
						if (fFile.exists(newFile)) {
							if (!newFile.delete()) {
								fConstants.logger
										.debug("File "
												+ newFile.toString()
												+ " exists but unable to delete");
							}
						}
						fFile.rename(oldFile, newFile);
						fs.myFile = fFile.openRandomAccessFile(newFile, "rw");

						myFileStore = new fFileStore();
						myFileStore.myFile = fFile.openRandomAccessFile(
								fs.myName, "rw");
						myFileStore.myName = fs.myName;
					} catch (Exception e) {
						fConstants.logger.error(e);
					}
					for (int i = 0; i < myMaps.size(); i++) {
						myQueue.add(myMaps.elementAt(i));
					}
				}
				fThreadPool.getCommonThreadPool().addTask(this);
			}
		}

		/**
		 * Tells the task if it needs to be queued again
		 *
		 * @return true if the task needs to stay on the list - otherwise false
		 */
		public boolean reQueue() {
			synchronized (fMapFileManager.this) {
			isScheduled = myQueue.size() != 0;
			if (!isScheduled)
				try {
					myOldFile.myFile.close();
					File oldFile = new File(myOldFile.myName + "_tmp");
					if (!oldFile.delete())
						fConstants.logger.debug("File " + oldFile.toString()
								+ " exists but unable to delete");
				} catch (Exception e) {
				}
			return isScheduled;
			}
		}

		/**
		 * Moves the maps within the file
		 *
		 */
		public void execute() {
			if (myQueue.size() != 0) {
				int counter = 0;
				while (myQueue.size() != 0 && counter < 10) {
					counter++;
					try {
						synchronized (fMapFileManager.this) {
							fMap map = myQueue.poll();
							if (map != null && !map.deleted) { // Has it been deleted already
								// if so ignore
								moveMap(map);
							}
						}
					} catch (Exception e) {
						fConstants.logger.error(e);
					}
				}
			}
		}

		/**
		 * Moves a map to the end of the file
		 *
		 * @param aMap
		 *            The map to move
		 * @throws IOException
		 */
		private void moveMap(fMap aMap) throws IOException {
			int size = aMap.getSize();
			int cp = aMap.myOffset;
			long old = aMap.myFilePointer;
			myFileStore.myFile.seek(myFileStore.myFile.length());
			myFileStore.myFile.writeBoolean(true);
			myFileStore.myFile.writeInt(size);
			long offset = myFileStore.myFile.getFilePointer();
			byte[] buffer = new byte[size];
			aMap.reset();
			aMap.read(buffer);
			aMap.reset();
			aMap.myFilePointer = offset;
			aMap.myFileStore = myFileStore;
			aMap.write(buffer);
			aMap.myOffset = cp; // Seek back to the correct place within the
			// underlying stream
			myOldFile.myFile.seek(old - 5);
			myOldFile.myFile.writeBoolean(false);
		}
	}
}
