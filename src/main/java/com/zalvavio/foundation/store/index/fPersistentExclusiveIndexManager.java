/*
 * Keeps an exclusive index of event ids in two file-backed queues. One holds available eids
 * waiting for delivery; the other holds pending eids handed to a consumer but not yet acknowledged
 * or rolled back. Each entry can carry RollbackData holding a redelivery count. Allocation (get,
 * allocateEvent) moves an eid from available to pending and records it on the consumer's
 * ConsumerDetails in myTransientLists; rollback moves it back and raises its count;
 * acknowledgement drops it from pending and may add it to the purge-ready list. At construction,
 * startUpReset returns every pending eid to available, drops all consumers and prunes eids the
 * event store no longer holds.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.storelogger.EventTraceLoggerContext;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.bitset.PagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongIterator;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueWithMetaData;
import com.zalvavio.foundation.persist.bitset.SynchronizedPagedPrimitiveLongQueueWithMetaData;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fStoreImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class fPersistentExclusiveIndexManager extends fEventExclusiveIndexManager {
	/**
	 * Eids allocated to some consumer but not yet settled, with their RollbackData; backed by the
	 * ".txn" file.
	 */
	private PrimitiveLongQueueWithMetaData<RollbackData> myPendingEvents;
	/**
	 * Eids waiting for delivery, with any RollbackData carried back from earlier rollbacks; backed
	 * by the ".idx" file.
	 */
	private PrimitiveLongQueueWithMetaData<RollbackData> myAvailableEvents;

	/**
	 * Opens both queues, then resets them so that nothing stays pending across a restart: every
	 * eid left in the pending file is rolled back into the available queue.
	 */
	public fPersistentExclusiveIndexManager(fStoreImpl store, String name, long startEid, fFilter selector,
	        int bitSetSize, fStoreIndexStatus inStatus, boolean maintainPurgeReadyList, StoreLogger inTraceLogger)
	        throws IOException {
		super(store, name, startEid, selector, bitSetSize, inStatus, maintainPurgeReadyList, inTraceLogger);
		// Only the available queue is seeded from the event store when its file is new, using the
		// selector and start EID.
		myAvailableEvents = openOrCreate(myName + ".idx", myStore.getEventStore(), startEID, selector);
		// The pending queue is never seeded, because it has no store; a new ".txn" file starts
		// empty.
		myPendingEvents = openOrCreate(myName + ".txn", null, -1, null);
		resume();

		// now we need to reset the index to a "right" state.
		// this will roll back pending events and requeue them
		startUpReset();
	}

	/**
	 * Returns a queue backed by fileName, creating it when the file does not exist. When a store
	 * is passed, the new queue is filled from it. Both branches call the same constructor, so an
	 * existing file differs only in skipping the seeding.
	 */
	protected PrimitiveLongQueueWithMetaData<RollbackData> openOrCreate(String fileName, fEventManager store,
	        long startEid, fFilter selector) {
		PrimitiveLongQueueWithMetaData<RollbackData> result = null;
		try {
			if (!new File(fileName).exists()) {
				result = new SynchronizedPagedPrimitiveLongQueueWithMetaData<RollbackData>(fileName,
				        myBitSetSize, new RollbackData());
				if (null != store) {
					// The copy fills the queue from the store using the selector from startEid.
					// The loop below then polls from the head while the head is at or below
					// startEid. For example, with startEid 100 and a head of 99, 100, 101, it
					// polls 99 and 100 and stops at 101.
					store.copy(result, selector, startEid);

					// remove any EID's at or below the start EID that are in the index
					while (startEid >= result.peek() && !result.isEmpty()) {
						result.poll();
					}
				}
				fConstants.logger.info("StoreIndex>" + getName() + " Added " + result.size()
				        + " events to the queue");
			} else {
				// An existing file is passed to the same constructor, and its size is logged as
				// reloaded.
				result = new SynchronizedPagedPrimitiveLongQueueWithMetaData<RollbackData>(fileName,
				        myBitSetSize, new RollbackData());
				fConstants.logger.info("StoreIndex>" + getName() + " Reloaded " + result.size()
				        + " events in the Index");
			}
		} catch (IOException e) {
			// The failure is reported to the application rather than thrown; if the queue
			// constructor itself threw, result is still null and null is returned.
			fBaseApplication.getApplication().fileOperationFailure(
			        "Failed during openOrCreate, fileName " + fileName + " message " + e.getMessage());
		}
		return result;
	}

	/**
	 * Must run after both queues are open. The steps run in this order: pending eids go back to
	 * available first, so the store check below also covers them, and the purge-ready list is
	 * rebuilt only after the queue contents are final.
	 */
	protected void startUpReset() {

		// rollback all (these are allocated events), this just moves the
		// elements around, data is not touched
		rollbackAllEvents();

		// remove any eid that is not in the store we will get them all and do
		// one pass
		PrimitiveLongIterator iter = getAvailableEvents().iterator();
		while (iter.hasNext()) {
			long nxt = iter.next();
			// Eids whose events are gone from the event store are removed through the iterator in
			// the same pass.
			if (!myStore.getEventStore().containsEvent(nxt)) {
				iter.remove();
			}
		}
		// rebuild the purge ready list
		rebuildPurgeReadyList();

		fConstants.logger.info("StoreIndex>" + getName() + " Startup reset complete");
	}

	@Override
	protected PrimitiveLongQueueWithMetaData<RollbackData> getAvailableEvents() {
		return myAvailableEvents;
	}

	@Override
	protected PrimitiveLongQueueWithMetaData<RollbackData> getPendingEvents() {
		return myPendingEvents;
	}

	/**
	 * A second register call with an existing uniqueID does nothing, so the first window size and
	 * autoAck setting stay in force.
	 */
	@Override
	public void register(String uniqueID, boolean isAsync, int windowSize, boolean autoAck) {
		// dont re-register an existing consumer
		ConsumerDetails tempObj = myTransientLists.get(uniqueID);
		if (tempObj == null) {
			// Each consumer's allocations are tracked in its own PagedPrimitiveLongQueue, built
			// without a file name, unlike the two index queues.
			ConsumerDetails pendingQueue = new ConsumerDetails(
			        myStatus.addConnection(uniqueID, isAsync, windowSize),
			        new PagedPrimitiveLongQueue(myBitSetSize), windowSize, autoAck);
			myTransientLists.put(uniqueID, pendingQueue);
			if (fConstants.logger.isInfoEnabled()) {
				fConstants.logger.info("StoreIndex> " + getName() + " Registered consumer " + uniqueID + ", async: "
				        + isAsync + ", windowSize: " + pendingQueue.getWindowSize() + ", autoAck: "
				        + pendingQueue.isAutoAck() + ", total consumers: " + myTransientLists.size());
			}
		}
	}

	/**
	 * Moves one eid from pending back to available and raises its redelivery count. It does not
	 * touch any consumer's ConsumerDetails; callers that track a consumer call its rollback first.
	 */
	@Override
	public void rollbackEvent(long eid) {

		if (getPendingEvents().contains(eid)) {
			getAvailableEvents().add(eid);
			// The metadata is read from the pending queue before clear removes the eid there. A
			// missing entry gets a fresh RollbackData, so every rollback through this method
			// records a count.
			RollbackData metaData = getPendingEvents().getMetaData(eid);
			if (null == metaData) {
				metaData = new RollbackData();
			}
			metaData.incrementRedeliveryCount();
			getAvailableEvents().putMetaData(eid, metaData);
			getPendingEvents().clear(eid);
			myStatus.setLastRead(fTimer.currentTimeMillis());
		} else {
			fConstants.logger
			        .info("StoreIndex> "
			                + getName()
			                + " Rollback for an event we have no record of, this typically means the event has been purged or removed from the Shared Durable, unable to rollback");
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger
				        .warn("Failed to rollback event, the event is not marked as pending acknowledgement/rollback. "
				                + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
			}
		}

	}

	/**
	 * Allocates minEid to consumerId whatever the consumer's window. It returns the eid's
	 * redelivery count, or -1 if minEid is not available. The metadata moves to pending unchanged;
	 * the count only rises on rollback.
	 */
	@Override
	public long get(String consumerId, long minEid) {
		long redeliveryCount = -1;
		if (getAvailableEvents().contains(minEid)) {
			RollbackData metaData = getAvailableEvents().getMetaData(minEid);
			if (null == metaData) {
				metaData = new RollbackData();
			}
			redeliveryCount = metaData.getRedeliveryCount();
			getPendingEvents().add(minEid);
			getPendingEvents().putMetaData(minEid, metaData);
			getAvailableEvents().clear(minEid);

			ConsumerDetails tempObj = myTransientLists.get(consumerId);
			if (tempObj == null) {
				// A consumer first seen here is registered as async with an unlimited window
				// (Integer.MAX_VALUE) and no auto-acknowledge, so atMaxPending never reports it
				// full.
				tempObj = new ConsumerDetails(myStatus.addConnection(consumerId, true, -1),
				        new PagedPrimitiveLongQueue(myBitSetSize), Integer.MAX_VALUE, false);
				myTransientLists.put(consumerId, tempObj);
				if (fConstants.logger.isInfoEnabled()) {
					fConstants.logger.info("StoreIndex> " + getName() + " Registered consumer " + consumerId
					        + ", async: " + true + ", windowSize: " + tempObj.getWindowSize() + ", autoAck: "
					        + tempObj.isAutoAck() + ", total consumers: " + myTransientLists.size());
				}
			}

			tempObj.allocate(minEid);

			myStatus.setLastRead(fTimer.currentTimeMillis());

		}
		return redeliveryCount;
	}

	/**
	 * Reads the count from the pending queue, so it returns 0 for an eid not currently allocated
	 * or one that has no metadata.
	 */
	@Override
	public long getRedeliveryCount(long currExpectedEid) {
		RollbackData metaData = getPendingEvents().getMetaData(currExpectedEid);
		if (null != metaData) {
			return metaData.getRedeliveryCount();
		}
		return 0;
	}

	/**
	 * Drains the whole pending queue into available and then forgets every consumer and
	 * connection. The loop ends because each poll removes one entry from pending.
	 */
	@Override
	public void rollbackAllEvents() {
		// Captured before the drain, for the log message only.
		long rolledBack = getPendingEvents().size();
		while (getPendingEvents().size() != 0) {
			long nextEid = getPendingEvents().peek();
			// The metadata is fetched while the eid is still pending, because poll removes it.
			RollbackData metaData = getPendingEvents().getMetaData(nextEid);
			long polledEventid = getPendingEvents().poll();
			if (nextEid != polledEventid) {
				fConstants.logger.error("StoreIndex> " + getName()
				        + " Peeked and polled eids do not match while rolling back all events, peeked eid=" + nextEid
				        + " polled " + polledEventid);
			}
			getAvailableEvents().add(nextEid);
			// Unlike rollbackEvent, an eid with no metadata gets none here, so its redelivery
			// count is not raised.
			if (null != metaData) {
				metaData.incrementRedeliveryCount();
				getAvailableEvents().putMetaData(nextEid, metaData);
			}
		}
		myTransientLists.clear();

		// For example, pending {5, 7} and available {9} end as available {5, 7, 9}, and the store
		// size is set to 3.
		int count = getAvailableEvents().size();
		myStatus.clearConnections();
		myStatus.setStoreSize(count);
		myStatus.setLastRead(fTimer.currentTimeMillis());
		if (fConstants.logger.isInfoEnabled()) {
			fConstants.logger.info("StoreIndex> " + getName() + " Reset for all outstanding events, Rolled back "
			        + rolledBack + " events, now have " + count + " events pending delivery");
		}
	}

	/**
	 * Allocates eid to a registered consumer within its window and returns its redelivery count.
	 * It returns -1 when the eid is not available, the consumer is unknown or the window is full.
	 */
	@Override
	public long allocateEvent(String consumerId, long eid, boolean readRedeliveryCount) {
		if (!getAvailableEvents().contains(eid)) {
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn("Can't find event to allocate. " + EventTraceLoggerContext.eidFormat(eid)
				        + ", consumerId=" + consumerId, CLASS_NAME);
			}
			return -1;
		}
		ConsumerDetails details = myTransientLists.get(consumerId);
		if (details == null) {
			fConstants.logger.warn("Unable to allocate event : " + consumerId + " EID:" + eid);
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn("Can't find consumer. consumerId=" + consumerId + ", "
				        + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
			}
			return -1;
		}

		// The window is full once pending reaches it: with window 10 and 10 pending, eid is
		// refused; with 9 pending, it is allocated.
		if (details.getPendingEventsSize() >= details.getWindowSize()) {
			if (fConstants.logger.isWarningEnabled()) {
				fConstants.logger.warn("Exceeded window for : " + consumerId + " EID:" + eid + " Window:"
				        + details.getWindowSize() + " Current:" + details.getPendingEventsSize());
			}
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn("Exceeded window for consumer. " + EventTraceLoggerContext.eidFormat(eid)
				        + ", consumerId=" + consumerId + ", queueSize=" + details.getQueue().size() + ", window="
				        + details.getWindowSize(), CLASS_NAME);
			}
			return -1;
		} else {
			long redeliveryCount = 0;
			RollbackData metaData = null;
			// Metadata is read only when asked for. Otherwise it is not copied to pending, 0 is
			// returned, and a later rollback through rollbackEvent starts from a fresh
			// RollbackData.
			if (readRedeliveryCount) {
				metaData = getAvailableEvents().getMetaData(eid);
				if (null != metaData) {
					redeliveryCount = metaData.getRedeliveryCount();
				}
			}
			// The eid is added to the index's pending queue and the consumer's queue before it is
			// cleared from available.
			getPendingEvents().add(eid);
			details.allocate(eid);
			if (null != metaData) {
				getPendingEvents().putMetaData(eid, metaData);
			}
			getAvailableEvents().clear(eid);
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace("Allocated event. consumerId=" + consumerId + ", redeliveryCount="
				        + redeliveryCount + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
			}
			return redeliveryCount;
		}
	}

	/**
	 * Rolls back every eid the consumer holds and returns how many it held, or 0 for an unknown
	 * consumer.
	 */
	@Override
	public int rollback(String consumerId) {
		ConsumerDetails details = myTransientLists.get(consumerId);
		if (details != null) {
			// The array is taken before the loop, so the count returned is the number of eids held
			// then, not the number that rollbackEvent found pending.
			long[] list = details.pendingEvents().toArray();
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace("Rolling back all events for the consumer. consumerId=" + consumerId
				        + ", " + EventTraceLoggerContext.eidFormat(list), CLASS_NAME);
			}
			for (long eid : list) {
				details.rollback(eid);
				rollbackEvent(eid);
			}
			// The consumer's pending events are emptied afterwards, whatever each rollback call
			// did.
			details.clearPendingEvents();
			return list.length;
		} else {
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn(
				        "StoreIndex> Failed to roll all events for consumer, because the consumer doesn't exist. consumerId="
				                + consumerId, CLASS_NAME);
			}
			return 0;
		}
	}

	/**
	 * Acknowledges every eid in the consumer's queue through the single-eid acknowledgeEvent and
	 * returns how many there were, or 0 for an unknown consumer.
	 */
	@Override
	public int acknowledge(String consumerId) {
		long[] toAck = new long[0];
		ConsumerDetails details = myTransientLists.get(consumerId);
		if (details != null) {
			PrimitiveLongQueue queue = details.getQueue();
			toAck = details.getQueue().toArray();
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace("Acknowledging all events for the consumer. consumerId=" + consumerId
				        + ", " + EventTraceLoggerContext.eidFormat(toAck), CLASS_NAME);
			}
			for (long eid : toAck) {
				details.ack(eid);
				acknowledgeEvent(eid);
			}
			// The queue is cleared after the loop, because the array was copied from it before any
			// ack.
			queue.clear();
		} else {
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn(
				        "Failed to acknowledge all events for consumer,because consumer is not found.  consumerId="
				                + consumerId, CLASS_NAME);
			}
		}
		return toAck.length;
	}

	/**
	 * Total across all consumers, since every allocation goes into the single pending queue.
	 */
	@Override
	public long getUnAcknowledgeDepth() {

		return getPendingEvents().size();
	}

	/**
	 * Returns 0 both for an unknown consumer and for one holding nothing.
	 */
	@Override
	public long getUnAcknowledgeDepth(String consumerId) {

		ConsumerDetails details = myTransientLists.get(consumerId);
		if (details != null) {
			return details.getPendingEventsSize();
		}
		return 0;
	}

	/**
	 * Gets the next available eid from the passed in value
	 *
	 * @param currEid current event id
	 * @return next eid
	 */
	@Override
	public long getNextAfter(long currEid) {
		// Searches only the available queue, so eids allocated to a consumer are skipped.
		return getAvailableEvents().nextFrom(currEid);
	}

	/**
	 * Settles all of a consumer's eids by rollback or ack, removes the consumer, and returns which
	 * eids were settled and how.
	 */
	@Override
	public ClearConsumerResult clearConsumer(String consumerId, boolean rollback) {
		ClearConsumerResult result = null;
		ConsumerDetails details = myTransientLists.get(consumerId);
		if (details != null) {
			// Taken before the loop, so the result lists every eid the consumer held, whether or
			// not each settle call succeeded.
			long[] toAck = details.pendingEvents().toArray();
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace("Clearing consumer and " + (rollback ? "rolling" : "acking")
				        + " events. consumerId=" + consumerId + ", " + EventTraceLoggerContext.eidFormat(toAck),
				        CLASS_NAME);
			}
			if (rollback) {
				result = new ClearConsumerResult(consumerId, toAck, ClearConsumerOperation.ROLLBACK);
				for (long eid : toAck) {
					details.rollback(eid);
					rollbackEvent(eid);
				}
			} else {
				result = new ClearConsumerResult(consumerId, toAck, ClearConsumerOperation.ACK);
				for (long eid : toAck) {
					details.ack(eid);
					acknowledgeEvent(eid);
				}
			}
			myTransientLists.remove(consumerId);
			if (fConstants.logger.isInfoEnabled()) {
				fConstants.logger.info("StoreIndex> " + getName() + " Cleared consumer " + consumerId
				        + ", total consumers: " + myTransientLists.size());
			}
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace(
				        "StoreIndex> Destroying Volatile TX Queue. uniqueID=" + consumerId + ", currentSize="
				                + myTransientLists.size(), CLASS_NAME);
			}
		}
		// The connection is removed from the status even when no consumer was found.
		myStatus.removeConnection(consumerId);
		if (null == result) {
			// no consumer found rollback and return empty list
			return new ClearConsumerResult(consumerId, new long[] {}, ClearConsumerOperation.ROLLBACK);
		} else {
			return result;
		}
	}

	/**
	 * Acknowledges the pending eids of an auto-ack consumer and rolls back those of any other; an
	 * unknown consumer takes the rollback path and gets an empty result.
	 */
	@Override
	public ClearConsumerResult clearConsumer(String consumerId) {
		ConsumerDetails consumerDetails = getConsumerDetails(consumerId);
		boolean rollback = true; // default

		if (consumerDetails != null) {
			// if this is an auto ack consumer pending events should be
			// acknowledged by default
			rollback = !consumerDetails.isAutoAck();
		}
		return clearConsumer(consumerId, rollback);
	}

	/**
	 * Returns 1 only when the consumer held eid and gave it up; negative eids and unknown
	 * consumers return 0.
	 */
	@Override
	public int rollbackEvent(String uniqueID, long eid) {
		int count = 0;
		ConsumerDetails cd = myTransientLists.get(uniqueID);
		if (cd == null) {
			fConstants.logger.info("StoreIndex> " + getName()
			        + " Rolling back an event we have no record of, consumer " + uniqueID + ", eid = " + eid);
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn("Failed to rollback event, consumer not found. , consumerId=" + uniqueID
				        + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
			}
		} else {
			if (eid >= 0) {
				// The consumer's own record is checked first, so an eid held by another consumer
				// is not moved back by this caller.
				if (cd.rollback(eid)) {
					rollbackEvent(eid);
					traceRollback(eid, uniqueID);
					count++;
				}
			}
		}
		return count;
	}

	private void traceRollback(long eid, String uniqueID) {
		if (storeTraceLogger.isInfoEnabled()) {
			storeTraceLogger.info("Rolled back event for consumer. consumerId=" + uniqueID + ", "
			        + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
		}
	}

	/**
	 * Window minus pending, e.g. window 10 with 3 pending gives 7. An unknown consumer gives -1.
	 */
	@Override
	public int getFreeEventSize(String uniqueID) {
		ConsumerDetails cd = myTransientLists.get(uniqueID);
		if (cd != null) {
			return cd.getWindowSize() - cd.getPendingEventsSize();
		}
		return -1;
	}

	/**
	 * Same checks as the single-eid rollbackEvent, applied to each eid; the count covers only eids
	 * this consumer actually held.
	 */
	@Override
	public int rollbackEvents(String uniqueID, long[] eids) {
		int count = 0;
		ConsumerDetails cd = myTransientLists.get(uniqueID);
		if (cd == null) {
			fConstants.logger.info("StoreIndex> " + getName() + " Rolling back event(s) we have no record of, consumer "
			        + uniqueID + ", eids = " + Arrays.toString(eids));
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn(
				        "Failed to rollback events, consumer not found. , consumerId=" + uniqueID + ", "
				                + EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
			}
		} else {
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace("Rolling back events for consumer. consumerId=" + uniqueID
				        + ", toRollCount=" + eids.length + ", " + EventTraceLoggerContext.eidFormat(eids),
				        CLASS_NAME);
			}
			for (long eid : eids) {
				if (eid >= 0) {
					if (cd.rollback(eid)) {
						rollbackEvent(eid);
						count++;
					}
				}
			}
		}
		if (storeTraceLogger.isTraceEnabled()) {
			storeTraceLogger
			        .trace("Rolled back events. consumerId=" + uniqueID + ", rolledCount=" + count, CLASS_NAME);
		}

		return count;
	}

	/**
	 * Settles one eid for good: it leaves the consumer and the pending queue and does not go back
	 * to available. Returns 1 on success, else 0.
	 */
	@Override
	public int acknowledgeEvent(String uniqueID, long eid) {
		int count = 0;
		// The last-read time is updated before the consumer lookup, so it moves even when the
		// consumer is unknown.
		myStatus.setLastRead(fTimer.currentTimeMillis());
		ConsumerDetails cd = myTransientLists.get(uniqueID);
		if (cd == null) {
			fConstants.logger.info("StoreIndex> " + getName()
			        + " Acknowledging an event we have no record of, consumer " + uniqueID + ", eid = " + eid);
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn("Failed to acknowledge event, consumer not found. , consumerId=" + uniqueID
				        + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
			}
		} else {
			if (eid >= 0) {
				if (cd.ack(eid)) {
					// The eid can be queued for purging only after it is cleared from pending,
					// since no consumer may receive it again.
					getPendingEvents().clear(eid);
					if (maintainPurgeReadyList) {
						purgeReadyList.add(eid);
					}
					traceAck(eid, uniqueID);
					count++;
				}
			}
		}
		return count;
	}

	private void traceAck(long eid, String uniqueID) {
		if (storeTraceLogger.isInfoEnabled()) {
			storeTraceLogger.info("Acknowledged event for consumer. consumerId=" + uniqueID + ", "
			        + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
		}
	}

	/**
	 * Same steps as acknowledgeEvent for each eid, returning how many this consumer actually held.
	 */
	@Override
	public int acknowledgeEvents(String uniqueID, long[] eids) {
		int count = 0;
		myStatus.setLastRead(fTimer.currentTimeMillis());
		ConsumerDetails cd = myTransientLists.get(uniqueID);
		if (cd == null) {
			fConstants.logger.info("StoreIndex> " + getName() + " Acknowledging event(s) we have no record of, consumer "
			        + uniqueID + ", eids = " + Arrays.toString(eids));
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn("Failed to acknowledge events, consumer not found.  consumerId=" + uniqueID
				        + ", " + EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
			}
		} else {
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace("Acknowledging events for consumer. consumerId=" + uniqueID
				        + ", toAckCount=" + eids.length + ", " + EventTraceLoggerContext.eidFormat(eids),
				        CLASS_NAME);
			}
			for (long eid : eids) {
				if (eid >= 0) {
					if (cd.ack(eid)) {
						getPendingEvents().clear(eid);
						if (maintainPurgeReadyList) {
							purgeReadyList.add(eid);
						}
						count++;
					}
				}
			}
		}
		if (storeTraceLogger.isTraceEnabled()) {
			storeTraceLogger.trace("Acknowledged events. consumerId=" + uniqueID + ", ackCount=" + count,
			        CLASS_NAME);
		}
		return count;
	}

	/**
	 * Rolls back each eid the consumer holds that is at or above eid, e.g. held 3, 5, 8 with eid 5
	 * rolls back 5 and 8.
	 */
	@Override
	public int rollbackEventsStartingFrom(String uniqueID, long eid) {
		int count = 0;
		myStatus.setLastRead(fTimer.currentTimeMillis());
		ConsumerDetails cd = myTransientLists.get(uniqueID);
		if (cd == null) {
			fConstants.logger.info("StoreIndex> " + getName()
			        + " Rolling back event(s) we have no record of, consumer " + uniqueID + ", eid >= " + eid);
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn("Failed to rollback events, consumer not found.  consumerId=" + uniqueID
				        + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
			}
		} else {
			PrimitiveLongQueue pendingQueue = cd.getQueue();
			List<Long> eventsToRoll = new ArrayList<Long>();
			// The eids are collected into a list first, so the loop below does not iterate the
			// consumer's queue while rolling its entries back.
			getEidsStartingFrom(eventsToRoll, pendingQueue, eid);
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace("Rollback events. startEID=" + eid + ", consumerId=" + uniqueID
				        + ", eventsToRoll=" + eventsToRoll.size(), CLASS_NAME);
			}
			for (long eventToRoll : eventsToRoll) {
				if (eventToRoll >= 0) {
					if (cd.rollback(eventToRoll)) {
						rollbackEvent(eventToRoll);
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Acknowledges each eid the consumer holds that is at or below eid, e.g. held 3, 5, 8 with eid
	 * 5 acknowledges 3 and 5.
	 */
	@Override
	public int acknowledgeUpToEvent(String uniqueID, long eid) {
		int count = 0;
		myStatus.setLastRead(fTimer.currentTimeMillis());
		ConsumerDetails cd = myTransientLists.get(uniqueID);
		if (cd == null) {
			fConstants.logger.info("StoreIndex> " + getName()
			        + " Acknowledging event(s) we have no record of, consumer " + uniqueID + ", eid <= " + eid);
			if (storeTraceLogger.isWarnEnabled()) {
				storeTraceLogger.warn(
				        "Failed to acknowledge events up to and including given EID, consumer not found.  consumerId="
				                + uniqueID + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
			}
		} else {
			PrimitiveLongQueue pendingQueue = cd.getQueue();
			List<Long> eventsToAck = new ArrayList<Long>();
			// Collected into a list before any ack, for the same reason as in
			// rollbackEventsStartingFrom.
			getEidsUpToEvent(eventsToAck, pendingQueue, eid);
			if (storeTraceLogger.isTraceEnabled()) {
				storeTraceLogger.trace("Acknowledging events. upToAndIncluding=" + eid + ", consumerId="
				        + uniqueID + ", eventsToAck=" + eventsToAck.size(), CLASS_NAME);
			}
			for (long eventToAck : eventsToAck) {
				if (eventToAck >= 0) {
					if (cd.ack(eventToAck)) {
						getPendingEvents().clear(eventToAck);
						if (maintainPurgeReadyList) {
							purgeReadyList.add(eventToAck);
						}
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Uses the same full-window test as allocateEvent, so a true result means the next
	 * allocateEvent for this consumer returns -1.
	 */
	@Override
	public boolean atMaxPending(String uniqueID) {
		ConsumerDetails cd = myTransientLists.get(uniqueID);

		if (cd == null) {
			return false; // not even queued yet so definitely not at max size
		}

		return cd.getPendingEventsSize() >= cd.getWindowSize();
	}

	/**
	 * Returns the consumer's held eids at or below eid when upToEid is set, else those at or above
	 * it, or an empty array for an unknown consumer.
	 */
	@Override
	public long[] getPendingEidSequence(String uniqueID, long eid, boolean upToEid) {
		ConsumerDetails cd = myTransientLists.get(uniqueID);

		if (null != cd) {
			PrimitiveLongQueue pendingQueue = cd.getQueue();

			List<Long> eventsList = new ArrayList<Long>();

			if (upToEid) {
				getEidsUpToEvent(eventsList, pendingQueue, eid);
			} else {

				getEidsStartingFrom(eventsList, pendingQueue, eid);
			}

			long[] result = new long[eventsList.size()];

			for (int i = 0; i < eventsList.size(); i++) {
				result[i] = eventsList.get(i);
			}

			return result;
		} else {
			fConstants.logger.info("StoreIndex> " + getName() + " could not find ConsumerDetails with id: "
			        + uniqueID + " to retrieve event eids.");
		}

		return new long[] {};
	}

	/**
	 * The scan stops at the first eid above the bound, so it relies on the queue iterating in
	 * ascending order; an eid returned out of order after a larger one would be missed.
	 */
	private static void getEidsUpToEvent(List<Long> eventsToAck, PrimitiveLongQueue pendingQueue, long eid) {
		PrimitiveLongIterator pendingEidsIterator = pendingQueue.iterator();

		while (pendingEidsIterator.hasNext()) {
			long nextEid = pendingEidsIterator.next();
			if (nextEid > eid) {
				break;
			}
			eventsToAck.add(nextEid);
		}
	}

	/**
	 * Unlike getEidsUpToEvent, this scans the whole queue, so its result does not depend on the
	 * iteration order.
	 */
	private static void getEidsStartingFrom(List<Long> eventsToRoll, PrimitiveLongQueue pendingQueue, long eid) {
		PrimitiveLongIterator pendingEidsIterator = pendingQueue.iterator();

		while (pendingEidsIterator.hasNext()) {
			long nextEid = pendingEidsIterator.next();
			// skip eids below the start, keep scanning for later ones
			if (nextEid < eid) {
				continue;
			}
			eventsToRoll.add(nextEid);

		}
	}

	/**
	 * Writes the available queue tagged outstanding and then the pending queue tagged
	 * transactional, so a reader can tell the two sections apart.
	 */
	@Override
	public void clusterRecoveryWrite(PrimitiveLongQueueSerializer serializer) throws Exception {
		serializer.setIndexType(IndexType.outstanding);
		getAvailableEvents().writeExternal(serializer);
		serializer.setIndexType(IndexType.transactional);
		getPendingEvents().writeExternal(serializer);
	}

	/**
	 * Each call restores one section chosen by its tag; any tag other than outstanding is read
	 * into the pending queue.
	 */
	@Override
	public void clusterRecoveryRead(PrimitiveLongQueueDeserialize deserialize) throws Exception {
		if (deserialize.getIndexType() == IndexType.outstanding) {
			getAvailableEvents().readExternal(deserialize);
		} else {
			getPendingEvents().readExternal(deserialize);
		}
	}
}
