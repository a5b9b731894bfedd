/*
 * Wraps every public operation of the paged queue in a lock on syncObject, which is the queue
 * itself. Callers can synchronize on getSyncObject() to make a sequence of calls atomic with
 * respect to these methods.
 */
package com.zalvavio.foundation.persist.bitset;

import java.io.IOException;
import java.util.List;

/**
 * Synchronised PagedPrimitiveLongQueue
 * 
 */
public class SynchronizedPagedPrimitiveLongQueue extends PagedPrimitiveLongQueue implements SynchronizedObject {
	/**
	 * Set to this, so locking it is the same as synchronizing on the queue instance.
	 */
	private final Object syncObject;

	/**
	 * Constructor
	 * 
	 * @param bitsetSize bits per page
	 */
	public SynchronizedPagedPrimitiveLongQueue(int bitsetSize) {
		super(bitsetSize);
		this.syncObject = this;
	}

	@Override
	public void close() throws IOException {
		synchronized (syncObject) {
			super.close();
		}
	}

	@Override
	public int size() {
		synchronized (syncObject) {
			return super.size();
		}
	}

	@Override
	public void delete() {
		synchronized (syncObject) {
			super.delete();
		}
	}

	@Override
	public long peek() {
		synchronized (syncObject) {
			return super.peek();
		}
	}

	@Override
	public boolean retainAll(PrimitiveLongQueue other) {
		synchronized (syncObject) {
			return super.retainAll(other);
		}
	}

	@Override
	public boolean addAll(PrimitiveLongQueue other) {
		synchronized (syncObject) {
			return super.addAll(other);
		}
	}

	@Override
	public long last() {
		synchronized (syncObject) {
			return super.last();
		}
	}

	@Override
	public long nextFrom(long startingPoint) {
		synchronized (syncObject) {
			return super.nextFrom(startingPoint);
		}
	}

	@Override
	public long remove() {
		synchronized (syncObject) {
			return super.remove();
		}
	}

	@Override
	public long poll() {
		synchronized (syncObject) {
			return super.poll();
		}
	}

	@Override
	public void add(long identifier) {
		synchronized (syncObject) {
			super.add(identifier);
		}
	}

	@Override
	public boolean contains(long identifier) {
		synchronized (syncObject) {
			return super.contains(identifier);
		}
	}

	@Override
	public boolean clear(long startingPoint) {
		synchronized (syncObject) {
			return super.clear(startingPoint);
		}
	}

	/**
	 * Only creating the iterator is locked; callers stepping through it should hold
	 * getSyncObject() to keep other threads out meanwhile.
	 */
	@Override
	public PrimitiveLongIterator iterator() {
		synchronized (syncObject) {
			return super.iterator();
		}
	}

	@Override
	public long[] toArray() {
		synchronized (syncObject) {
			return super.toArray();
		}
	}

	@Override
	public boolean isEmpty() {
		synchronized (syncObject) {
			return super.isEmpty();
		}
	}

	@Override
	public void clear() {
		synchronized (syncObject) {
			super.clear();
		}
	}
	
	/**
	 * Not locked; code reaching the page list directly, rather than from inside a locked method,
	 * must hold getSyncObject() itself.
	 */
	@Override
	protected List<MappedBitSet> getMappedBitSets() {
		return super.getMappedBitSets();
	}

	@Override
	public Object getSyncObject() {
		return syncObject;
	}
}
