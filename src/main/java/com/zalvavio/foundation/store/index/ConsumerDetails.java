/*
 * Tracks one consumer's outstanding event keys in a long queue and records its activity in a
 * shared connection status. allocate stamps the last-read time and adds a key; ack and rollback
 * take a key off the queue and stamp the last-ack time. analyze checks for a stalled consumer in
 * three steps, reading then acking then key spread, and returns a warning text or null.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.Analyzable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;

public final class ConsumerDetails implements Analyzable
{
	private final PrimitiveLongQueue myQueue;
	private final fStoreIndexConnectionStatus myStatus;
	/**
	 * Only stored and reported here, in getWindowSize, toString and the analyze messages; nothing
	 * in this class limits the queue to it.
	 */
	private final int myWindowSize;
	private final boolean isAutoAck;
	private final boolean isMasterRealmConsumer;

	/**
	 * A warning fires when the last queued key minus the first is strictly greater than this
	 * value.
	 */
	static final long UNACKED_RANGE_WARNING_THRESHOLD = 10000; // 10 thousands
	/**
	 * 5 * 60 * 1000 = 300000 ms; the messages divide it by 1000 and show 300 sec.
	 */
	static final long LAST_READ_ACK_WARNING_THRESHOLD = 5 * 60 * 1000; // 5 minutes

	public ConsumerDetails(fStoreIndexConnectionStatus status, PrimitiveLongQueue primitiveLongQueue, int windowSize, boolean isAutoAck)
	{
		this.myQueue = primitiveLongQueue;
		this.myStatus = status;
		this.myWindowSize = windowSize;
		this.isAutoAck = isAutoAck;
		// Consumers built with this constructor are never master realm consumers.
		this.isMasterRealmConsumer = false;
	}

	public ConsumerDetails(fStoreIndexConnectionStatus status, PrimitiveLongQueue primitiveLongQueue, int windowSize, boolean isAutoAck, boolean isMasterConsumer)
	{
		this.myQueue = primitiveLongQueue;
		this.myStatus = status;
		this.myWindowSize = windowSize;
		this.isAutoAck = isAutoAck;
		this.isMasterRealmConsumer = isMasterConsumer;
	}

	private void setLastRead()
	{
		this.myStatus.setLastRead(fTimer.currentTimeMillis());
	}

	public boolean rollback(long key)
	{
		// Returns true only when the key was in the queue; an unknown key returns false and leaves
		// the counters and timestamps unchanged.
		if (myQueue.clear(key))
		{
			this.myStatus.incrementEventsRolled();
			// A rollback stamps the last-ack time just as ack does, so it also resets the ack gap
			// that analyze checks.
			this.myStatus.setLastAck(fTimer.currentTimeMillis());
			return true;
		}
		return false;
	}

	public boolean ack(long key)
	{
		if (myQueue.clear(key))
		{
			this.myStatus.incrementEventsAcked();
			this.myStatus.setLastAck(fTimer.currentTimeMillis());
			return true;
		}
		return false;
	}

	public int getWindowSize()
	{
		return this.myWindowSize;
	}

	public void allocate(long key)
	{
		// The read time is stamped before the key is queued, so a key only appears pending once
		// its read is recorded.
		this.setLastRead();
		this.myQueue.add(key);
	}

	public int getPendingEventsSize()
	{
		return this.myQueue.size();
	}

	public PrimitiveLongQueue pendingEvents()
	{
		// Returns the same live queue as getQueue, so changes made by a caller act directly on
		// this consumer's pending keys.
		return this.myQueue;
	}

	public void clearPendingEvents()
	{
		this.myQueue.clear();
	}

	public boolean isAutoAck()
	{
		return isAutoAck;
	}

	public boolean isMasterRealmConsumer()
	{
		return this.isMasterRealmConsumer;
	}

	public PrimitiveLongQueue getQueue()
	{
		return this.myQueue;
	}

	public fStoreIndexConnectionStatus getStatus()
	{
		return myStatus;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Status:");
		sb.append(myStatus.toString());
		sb.append("WindowSize:");
		sb.append(myWindowSize);
		sb.append("\n");
		sb.append(myQueue.toString());
		return sb.toString();
	}

	@Override
	public String analyze()
	{
		// An empty or null queue gives null. The checks run in order and only the first that trips
		// is reported: read gap, then ack gap, then key range. For example, a last read 360000 ms
		// ago exceeds 300000 and gives "didn't read for 300 sec. Last Read before: 360 sec."
		if (this.myQueue != null && this.myQueue.size() > 0) // equivalent of getting pending events
		{
			long lastReadGap = fTimer.currentTimeMillis() - this.myStatus.getLastRead();
			if (lastReadGap > LAST_READ_ACK_WARNING_THRESHOLD)
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("The consumer didn't read for ");
				sb.append((LAST_READ_ACK_WARNING_THRESHOLD/1000));
				sb.append(" sec.");
				sb.append(" Last Read before: ");
				sb.append(lastReadGap/1000);
				sb.append(" sec.");
				sb.append(", Unacked events:");
				sb.append(this.myQueue.size());
				sb.append(", Window: ");
				sb.append(this.myWindowSize);
				sb.append(", Sync: ");
				// Sync is shown as the negation of the status's async flag.
				sb.append(!this.myStatus.isAsync());
				return sb.toString();
			}

			long lastAckGap = fTimer.currentTimeMillis() - this.myStatus.getLastAck();
			if (lastAckGap > LAST_READ_ACK_WARNING_THRESHOLD)
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("The consumer didn't ack for ");
				sb.append((LAST_READ_ACK_WARNING_THRESHOLD/1000));
				sb.append(" sec.");
				sb.append("Last Ack before: ");
				sb.append(lastAckGap/1000);
				sb.append(" sec.");
				sb.append(", Unacked events:");
				sb.append(this.myQueue.size());
				sb.append(", Window: ");
				sb.append(this.myWindowSize);
				sb.append(", Sync: ");
				sb.append(!this.myStatus.isAsync());
				return sb.toString();
			}

			long firstEventKey = this.myQueue.peek();
			long lastEventKey = this.myQueue.last();

			// With a first key of 100 and a last key of 10101, the gap is 10001, which is over
			// 10000 and warns; a last key of 10100 gives exactly 10000 and does not.
			if (lastEventKey - firstEventKey > UNACKED_RANGE_WARNING_THRESHOLD)
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("The gap between first and last pending events is above the threshold ");
				sb.append(UNACKED_RANGE_WARNING_THRESHOLD);
				sb.append(". First unacked EID: ");
				sb.append(firstEventKey);
				sb.append(", last unacked EID: ");
				sb.append(lastEventKey);
				sb.append(", Unacked events:");
				sb.append(this.myQueue.size());
				sb.append(", Window: ");
				sb.append(this.myWindowSize);
				sb.append(", Sync: ");
				sb.append(!this.myStatus.isAsync());
				return sb.toString();
			}
		}
		return null;
	}
}
