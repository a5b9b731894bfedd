package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

/**
 *
 * The writing end of a shared memory stream: bytes go into a ring buffer in a
 * memory mapped file, which a {@link MemoryMappedInputStream} on the same file
 * reads. The writer blocks while the buffer is full.
 *
 */
public class MemoryMappedOutputStream extends OutputStream {
	private final File myFile;
	private final MemoryMap myMemoryMap;
	private final MappedByteBuffer myBuffer;
	private final DirectBufferAccess myAccess;
	private final int myCapacity;
	private final fSHMDriver myDriver;
	private long myWritePosition;
	private volatile boolean isClosed;

	public MemoryMappedOutputStream(File file, int bufferSize, fSHMDriver driver) throws IOException {
		if (bufferSize <= 0) {
			throw new IOException("SHM> Invalid buffer size " + bufferSize);
		}
		myFile = file;
		myDriver = driver;
		myCapacity = bufferSize;
		myMemoryMap = new MemoryMap(file.getPath(), SHMConstants.HEADER_SIZE + bufferSize);
		myBuffer = myMemoryMap.getMap();
		myBuffer.order(ByteOrder.nativeOrder());
		myAccess = new DirectBufferAccess(myBuffer);
		myWritePosition = myAccess.getLongVolatile(SHMConstants.WRITE_POSITION);
		myAccess.putLongVolatile(SHMConstants.WRITER_PID, ProcessHandle.current().pid());
	}

	/**
	 * Waits until a reader has attached to the other end of the file.
	 *
	 * @param timeout ms to wait
	 * @throws IOException if none attached in time
	 */
	public void waitForReader(long timeout) throws IOException {
		long end = fTimer.getTicks() + timeout;
		int attempt = 0;
		while (myAccess.getLongVolatile(SHMConstants.READER_PID) == 0L) {
			if (isClosed || fTimer.getTicks() >= end) {
				throw new IOException("SHM> Timed out waiting for a reader on " + myFile.getName());
			}
			DirectBufferAccess.idle(attempt++);
		}
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		while (len > 0) {
			int chunk = (int) Math.min(len, waitForSpace());
			int index = (int) (myWritePosition % myCapacity);
			int first = Math.min(chunk, myCapacity - index);
			myBuffer.put(SHMConstants.HEADER_SIZE + index, b, off, first);
			if (first < chunk) {
				myBuffer.put(SHMConstants.HEADER_SIZE, b, off + first, chunk - first);
			}
			myWritePosition += chunk;
			myAccess.putOrderedLong(SHMConstants.WRITE_POSITION, myWritePosition);
			off += chunk;
			len -= chunk;
		}
	}

	/**
	 * @return the free bytes in the ring buffer, waiting until there is at least one
	 */
	private long waitForSpace() throws IOException {
		int attempt = 0;
		while (true) {
			if (isClosed || myDriver.isClosed()) {
				throw new IOException("SHM> Stream closed : " + myFile.getName());
			}
			if (myAccess.getLongVolatile(SHMConstants.READER_CLOSED) != 0L) {
				throw new IOException("SHM> Reader has closed : " + myFile.getName());
			}
			long free = myCapacity - (myWritePosition - myAccess.getLongVolatile(SHMConstants.READ_POSITION));
			if (free > 0) {
				return free;
			}
			DirectBufferAccess.idle(attempt++);
		}
	}

	/**
	 * Marks the end of the stream for the reader, once it has read what is left.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (isClosed) {
			return;
		}
		isClosed = true;
		myAccess.putLongVolatile(SHMConstants.WRITER_CLOSED, 1L);
		myAccess.close();
		myMemoryMap.close();
	}
}
