package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fFileSyncManager;
import com.zalvavio.foundation.persist.fPersistentConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * The periodic upkeep of one store, run on the shared {@link fThreadScheduler}. Each run expires
 * the events older than the TTL, trims the store to its capacity, drops cached events that have not
 * been read for a while, compacts the file once enough of it is free, and syncs the writes that a
 * time-batched sync still holds. The next run comes after the check period (the maximum schedule
 * time if none), sooner if the TTL is shorter or the store reports work due earlier, and never
 * sooner than the minimum nor later than the maximum schedule time.
 */
public class fStoreTaskManager extends fScheduledTask {
	/** Cached events not read for this many ms are dropped from memory */
	private static final long sCacheAge = 10000;
	private static long sMaxScheduleTime = 60000;

	private final Object myParent;
	private final fEventManager myManager;
	private final long myTTL;
	private final long myCapacity;
	private final int myPercentFree;
	private final long myCheckPeriod;
	private final boolean honorCapacity;
	private volatile boolean myAutoPurge = true;
	private volatile boolean isClosed = false;
	private volatile long myNextRun;

	/**
	 * Starts the tasks of a store.
	 *
	 * @param manager the store
	 * @param ttl the age in ms after which events are purged, 0 for none
	 * @param capacity the number of events kept, 0 for no limit
	 * @param percentFree the percentage of purged space in the file from which the file is
	 *            compacted (once it is at least {@link fPersistentConstants#getMaxMemSize()} bytes),
	 *            0 for no compaction
	 */
	public fStoreTaskManager(fEventManager manager, long ttl, long capacity, int percentFree) {
		this(null, manager, ttl, capacity, percentFree, 0, true);
	}

	/**
	 * Starts the tasks of a store owned by parent, without compaction.
	 *
	 * @param parent the owner of the store, which names the task
	 * @param changeNotifier the owner's change notifier (a marker: the task has nothing to call on it)
	 * @param manager the store
	 * @param ttl the age in ms after which events are purged, 0 for none
	 * @param capacity the number of events kept, 0 for no limit
	 * @param checkPeriod the time in ms between runs
	 * @param honorCapacity false to leave the capacity unenforced
	 */
	public fStoreTaskManager(Object parent, fChangeNotifiable changeNotifier, fEventManager manager, long ttl, long capacity, long checkPeriod,
			boolean honorCapacity) {
		this(parent, manager, ttl, capacity, 0, checkPeriod, honorCapacity);
	}

	private fStoreTaskManager(Object parent, fEventManager manager, long ttl, long capacity, int percentFree, long checkPeriod, boolean honorCapacity) {
		myParent = parent;
		myManager = manager;
		myTTL = ttl;
		myCapacity = capacity;
		myPercentFree = percentFree;
		myCheckPeriod = checkPeriod;
		this.honorCapacity = honorCapacity;
		myNextRun = nextDelay(-1);
		fThreadScheduler.getInstance().addTask(this, myNextRun);
	}

	public static long getMinScheduleTime() {
		return Constants.sMyMinScheduleTime;
	}

	public static void setMinScheduleTime(long time) {
		Constants.sMyMinScheduleTime = time;
	}

	public static long getMaxScheduleTime() {
		return sMaxScheduleTime;
	}

	public static void setMaxScheduleTime(long time) {
		sMaxScheduleTime = time;
	}

	/**
	 * Turns the TTL and capacity purges on or off, here and in the store (which also expires
	 * events when they are read).
	 */
	public void setAutoPurge(boolean enabled) {
		myAutoPurge = enabled;
		myManager.setAutoPurge(enabled);
	}

	/**
	 * Stops the tasks.
	 */
	public void close() {
		isClosed = true;
		fThreadScheduler.getInstance().delTask(this);
	}

	@Override
	public String getName() {
		return "Store tasks for " + ((myParent != null) ? myParent : myManager.getName());
	}

	@Override
	public void execute() {
		if (isClosed) {
			return;
		}
		if (!myManager.isActive()) {
			close();
			return;
		}
		long due = -1;
		try {
			if (myAutoPurge) {
				long ttl = (myTTL > 0) ? myTTL : myManager.getTTL();
				if (ttl > 0) {
					myManager.checkTTL(ttl);
				}
				if (honorCapacity && (myCapacity > 0)) {
					myManager.checkCapacity(myCapacity);
				}
			}
			due = myManager.maintainCache(sCacheAge);
			if ((myPercentFree > 0) && myManager.supportDisk() && (myManager.getPercentFree() >= myPercentFree)
					&& (myManager.getUsage() >= fPersistentConstants.getMaxMemSize())) {
				myManager.performMaintenance();
			}
			fFileSyncManager sync = myManager.getSyncManager();
			if (sync.getSyncFlag()) {
				sync.syncStream(false);
			}
		} catch (Throwable t) {
			fConstants.logger.error("Store tasks failed for " + myManager.getName(), t);
		}
		myNextRun = nextDelay(due);
	}

	/**
	 * @return the delay before the next run, or -1 once closed
	 */
	@Override
	public long reSchedule() {
		return isClosed ? -1 : myNextRun;
	}

	/**
	 * @param due the delay within which the store wants the next run, or -1
	 */
	private long nextDelay(long due) {
		long delay = (myCheckPeriod > 0) ? myCheckPeriod : getMaxScheduleTime();
		long ttl = (myTTL > 0) ? myTTL : myManager.getTTL();
		if ((ttl > 0) && (ttl < delay)) {
			delay = ttl;
		}
		if ((due > 0) && (due < delay)) {
			delay = due;
		}
		return Math.max(getMinScheduleTime(), Math.min(delay, getMaxScheduleTime()));
	}
}
