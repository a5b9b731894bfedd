package com.zalvavio.foundation.drivers.shm;

import java.lang.invoke.VarHandle;
import java.nio.MappedByteBuffer;
import java.util.concurrent.locks.LockSupport;

/**
 *
 * Ordered access to longs in a memory mapped buffer shared with another thread
 * or process. Indexes are byte offsets and need not be aligned; values are read
 * and written in the buffer's byte order.
 *
 */
public class DirectBufferAccess {
	private final MappedByteBuffer myBuffer;
	private volatile boolean isClosed;

	public DirectBufferAccess(MappedByteBuffer buffer) {
		myBuffer = buffer;
	}

	/**
	 * Reads the long at index; later reads and writes are not moved before it.
	 */
	public long getLongVolatile(int index) {
		long value = myBuffer.getLong(index);
		VarHandle.acquireFence();
		return value;
	}

	/**
	 * Writes the long at index after every earlier write, and before any later read.
	 */
	public void putLongVolatile(int index, long value) {
		VarHandle.releaseFence();
		myBuffer.putLong(index, value);
		VarHandle.fullFence();
	}

	/**
	 * Writes the long at index after every earlier write (a lazy set).
	 */
	public void putOrderedLong(int index, long value) {
		VarHandle.releaseFence();
		myBuffer.putLong(index, value);
	}

	/**
	 * Waits while the long at index equals value.
	 *
	 * @param spins how many times to look before giving up
	 * @return the new value, or 0 if it did not change within the spins or this access was closed
	 */
	public int spinWhileEqual(int index, int value, int spins) {
		for (int i = 0; i < spins && !isClosed; i++) {
			long current = getLongVolatile(index);
			if (current != value) {
				return (int) current;
			}
			idle(i);
		}
		return 0;
	}

	/**
	 * Stops any spinWhileEqual in progress. The buffer itself stays mapped.
	 */
	public void close() {
		isClosed = true;
	}

	/**
	 * Back off while waiting on the other side: busy spin first, then park for longer.
	 *
	 * @param attempt how many times the caller has waited already
	 */
	static void idle(int attempt) {
		if (attempt < 100) {
			Thread.onSpinWait();
		} else if (attempt < 1000) {
			LockSupport.parkNanos(10_000L);
		} else {
			LockSupport.parkNanos(200_000L);
		}
	}
}
