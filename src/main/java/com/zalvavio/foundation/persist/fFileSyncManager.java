/*
 * Decides when the owning fEventManager flushes its writes: each syncStream call counts an event,
 * and a flush runs once the count reaches the batch size or the sync interval has passed since the
 * last flush. A flush goes through performSync, which brackets the manager's own performSync with
 * the optional listener's start and complete callbacks and stops the timer used to log slow
 * flushes. Nothing happens unless the sync flag is set.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fDuration;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;

public class fFileSyncManager {

	private final fEventManager myManager;

	private fManagerSyncListener mySyncListener = null;
	private fDuration myTimer;

	private int myBatchBeforeSync;
	private int myTimeBetweenSync;
	private long myLastSync;
	/**
	 * Events counted since the last flush; reset to 0 after each one.
	 */
	private long myEventCount;

	protected boolean syncWrites;

	public fFileSyncManager(fEventManager manager) {
		myManager = manager;
		myEventCount = 0;

		myBatchBeforeSync = fPersistentConstants.getDefaultBatchSize();
		myTimeBetweenSync = fPersistentConstants.getMaxTimeBetweenSync();
	}

	public void close() {

	}

	public void syncStream(boolean requiresEvent) throws IOException {
		if (syncWrites) {
			if (requiresEvent) {
				myEventCount++;
			}

			// Example: a batch size of 100 makes the 100th counted call flush. With a positive
			// interval, a flush also runs once the ticks pass myLastSync plus that interval, and
			// since myLastSync starts at 0 the first call can flush on time alone.
			if (((myEventCount > 0) && (myEventCount >= myBatchBeforeSync)) || ((myTimeBetweenSync > 0) && ((myLastSync + myTimeBetweenSync) < fTimer.getTicks()))) {
				if (myTimer == null) {
					myTimer = new fDuration();
				} else {
					myTimer.start();
				}

				performSync();

				// Only log if the sync took longer than the configured maximum sync time
				if (myTimer.getDuration() > fPersistentConstants.getMaxSyncTime()) {
					fConstants.logger.error("Time to sync " + myTimer.getDuration() + " on store " + myManager.getName());
				}

				myLastSync = fTimer.getTicks();
				myEventCount = 0;
			}
		}
	}

	protected void syncStream() throws IOException {
		syncStream(true);
	}

	public void performSync() throws IOException {
		if (mySyncListener != null) {
			mySyncListener.syncStart(myManager);
		}

		myManager.performSync();
		if (myTimer != null) {
			myTimer.stop();
		}

		if (mySyncListener != null) {
			mySyncListener.syncComplete(myManager);
		}
	}

	public boolean getSyncFlag() {
		return syncWrites;
	}

	public void setSyncFlag(boolean flag) {
		syncWrites = flag;
	}

	public int getSyncBatchSize() {
		return myBatchBeforeSync;
	}

	public void setSyncBatchSize(int batchSize) {
		myBatchBeforeSync = batchSize;
	}

	public int getSyncBatchTime() {
		return myTimeBetweenSync;
	}

	public void setSyncBatchTime(int timeBetweenSync) {
		myTimeBetweenSync = timeBetweenSync;
	}

	public fManagerSyncListener getSyncListener() {
		return mySyncListener;
	}

	public void setSyncListener(fManagerSyncListener listener) {
		mySyncListener = listener;
	}

}
