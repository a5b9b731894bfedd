package com.zalvavio.foundation.persist;

import java.io.RandomAccessFile;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;

/**
 * A read/write memory mapping of the start of a store file, used for the values a store updates
 * in place: the last key at the head of a ".mem" file, the ring of last keys of a reliable store,
 * the per-key offsets of a multi-file spindle. Offsets given to the get/put methods are byte
 * offsets from the start of the file.
 */
public class fMemoryMappedBuffer {
	/** Default size of the mapping: the 8-byte last key */
	private static final int sDefaultSize = 8;

	private final String myName;
	private final RandomAccessFile myFile;
	private MappedByteBuffer myBuffer;

	/**
	 * Maps the first 8 bytes of the file.
	 *
	 * @param name the name the mapping is known by (the store name)
	 * @param file the open file
	 */
	public fMemoryMappedBuffer(String name, RandomAccessFile file) {
		this(name, file, sDefaultSize);
	}

	/**
	 * Maps the first size bytes of the file, growing the file if it is shorter.
	 */
	public fMemoryMappedBuffer(String name, RandomAccessFile file, int size) {
		myName = name;
		myFile = file;
		myBuffer = fEventManager.map(name, file, size);
	}

	/**
	 * @return a view of the whole mapping as longs, positioned at the first one
	 */
	public LongBuffer asLongBuffer() {
		return myBuffer.asLongBuffer();
	}

	/**
	 * Writes the mapped bytes to disk.
	 */
	public void flush() {
		myBuffer.force();
	}

	/**
	 * Writes the mapped bytes to disk and releases the mapping; later calls do nothing.
	 */
	public synchronized void close() {
		if (myBuffer != null) {
			myBuffer.force();
			fEventManager.unmap(myName, myFile, myBuffer);
			myBuffer = null;
		}
	}

	/**
	 * Sets the offset at which {@link #put(byte[])} writes next.
	 */
	public void position(int pos) {
		myBuffer.position(pos);
	}

	/**
	 * Writes the bytes at the current offset and moves it past them.
	 */
	public void put(byte[] bytes) {
		myBuffer.put(bytes);
	}

	public int getInt(int pos) {
		return myBuffer.getInt(pos);
	}

	public void putInt(int pos, int value) {
		myBuffer.putInt(pos, value);
	}

	public long getLong(int pos) {
		return myBuffer.getLong(pos);
	}

	public void putLong(int pos, long value) {
		myBuffer.putLong(pos, value);
	}

	public double getDouble(int pos) {
		return myBuffer.getDouble(pos);
	}

	public void putDouble(int pos, double value) {
		myBuffer.putDouble(pos, value);
	}
}
