package com.zalvavio.foundation.drivers.shm;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 *
 * A file mapped read/write into memory; the file is created, or grown, to the
 * size asked for.
 *
 */
public class MemoryMap {
	private final RandomAccessFile myFile;
	private final MappedByteBuffer myMap;

	public MemoryMap(String fileName, int size) throws IOException {
		myFile = new RandomAccessFile(fileName, "rw");
		try {
			myMap = myFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
		} catch (IOException e) {
			myFile.close();
			throw e;
		}
	}

	public MappedByteBuffer getMap() {
		return myMap;
	}

	/**
	 * Zeroes the whole mapping.
	 */
	public void clearAll() {
		myMap.put(0, new byte[myMap.capacity()]);
	}

	/**
	 * Writes the mapping's changes through to the file.
	 */
	public void flush() {
		myMap.force();
	}

	/**
	 * Closes the file. The mapping stays valid until it is garbage collected,
	 * so threads still using it are safe.
	 */
	public void close() throws IOException {
		myFile.close();
	}
}
