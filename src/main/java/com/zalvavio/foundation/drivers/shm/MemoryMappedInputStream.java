package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

/**
 *
 * The reading end of a shared memory stream written by a
 * {@link MemoryMappedOutputStream}. A read blocks until bytes arrive; it
 * returns -1 once the writer has closed and everything it wrote has been read.
 *
 */
public class MemoryMappedInputStream extends InputStream {
	private final File myFile;
	private final MemoryMap myMemoryMap;
	private final MappedByteBuffer myBuffer;
	private final DirectBufferAccess myAccess;
	private final int myCapacity;
	private final fSHMDriver myDriver;
	private final long myTimeout;
	private final long myCreated;
	private long myReadPosition;
	private volatile boolean isClosed;

	/**
	 * @param timeout ms the writer may take to attach before the stream counts as timed out
	 */
	public MemoryMappedInputStream(File file, int bufferSize, fSHMDriver driver, long timeout) throws IOException {
		if (bufferSize <= 0) {
			throw new IOException("SHM> Invalid buffer size " + bufferSize);
		}
		myFile = file;
		myDriver = driver;
		myCapacity = bufferSize;
		myTimeout = timeout;
		myMemoryMap = new MemoryMap(file.getPath(), SHMConstants.HEADER_SIZE + bufferSize);
		myBuffer = myMemoryMap.getMap();
		myBuffer.order(ByteOrder.nativeOrder());
		myAccess = new DirectBufferAccess(myBuffer);
		myReadPosition = myAccess.getLongVolatile(SHMConstants.READ_POSITION);
		myCreated = fTimer.getTicks();
		myAccess.putLongVolatile(SHMConstants.READER_PID, ProcessHandle.current().pid());
	}

	/**
	 * @return true if the writer never attached within the timeout, or its process has gone
	 */
	public boolean hasTimedOut() {
		if (isClosed) {
			return false;
		}
		long pid = myAccess.getLongVolatile(SHMConstants.WRITER_PID);
		if (pid == 0L) {
			return fTimer.getTicks() - myCreated > myTimeout;
		}
		return !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		long available = waitForData();
		if (available < 0) {
			return -1;
		}
		int count = (int) Math.min(len, available);
		int index = (int) (myReadPosition % myCapacity);
		int first = Math.min(count, myCapacity - index);
		myBuffer.get(SHMConstants.HEADER_SIZE + index, b, off, first);
		if (first < count) {
			myBuffer.get(SHMConstants.HEADER_SIZE, b, off + first, count - first);
		}
		myReadPosition += count;
		myAccess.putOrderedLong(SHMConstants.READ_POSITION, myReadPosition);
		return count;
	}

	@Override
	public int available() throws IOException {
		if (isClosed) {
			return 0;
		}
		return (int) Math.min(Integer.MAX_VALUE, myAccess.getLongVolatile(SHMConstants.WRITE_POSITION) - myReadPosition);
	}

	/**
	 * @return the bytes ready to read, waiting until there is at least one; -1 at the end of the stream
	 */
	private long waitForData() throws IOException {
		int attempt = 0;
		while (true) {
			if (isClosed || myDriver.isClosed()) {
				throw new IOException("SHM> Stream closed : " + myFile.getName());
			}
			long available = myAccess.getLongVolatile(SHMConstants.WRITE_POSITION) - myReadPosition;
			if (available > 0) {
				return available;
			}
			if (myAccess.getLongVolatile(SHMConstants.WRITER_CLOSED) != 0L) {
				// the writer publishes its last bytes before it closes: look once more
				available = myAccess.getLongVolatile(SHMConstants.WRITE_POSITION) - myReadPosition;
				return available > 0 ? available : -1;
			}
			DirectBufferAccess.idle(attempt++);
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (isClosed) {
			return;
		}
		isClosed = true;
		myAccess.putLongVolatile(SHMConstants.READER_CLOSED, 1L);
		myAccess.close();
		myMemoryMap.close();
	}
}
