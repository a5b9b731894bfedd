/*
 * Keeps a pool of equally sized ByteBuffers for network I/O so that buffers are handed out and
 * taken back rather than allocated for each use. The constructor fills the pool when fNIOManager
 * allows reuse. allocate pops a pooled buffer or makes a new one, and release clears a buffer and
 * puts it back if it has the current size. setBufferSize replaces the pool with buffers of the new
 * size, and older buffers are then dropped when released. Each allocation asks fNIOManager whether
 * to make a direct or a heap buffer.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.collections.fLockingCircularQueue;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.fConstants;

import java.nio.ByteBuffer;

/**
 * The BufferManager, handles the allocation of direct buffers for the network
 * layer. Purpose of this is to, at startup, create a fixed number of DirectByte
 * buffers ie outside of the jvms heap and reuse them. The NIOManager settings
 * denote whether this should be used at all, or fall back to allocating HEAP
 * bytebuffers, the amount of buffers, and buffer size.
 */
public class fBufferManager implements fBufferManagement {
	/**
	 * This is the buffer queue,
	 */
	private final fLockingCircularQueue<ByteBuffer> myQueue;
	/**
	 * The size of each buffer to expect
	 */
	private int myBufSize;

	/**
	 * The size of the q
	 */
	private int myQueueSize;

	/**
	 * Counter of the number of buffers that have been used rather than created
	 */
	private volatile long myBufReused;

	/**
	 * Counter of the number of buffers that have been created rather than reused
	 */
	private volatile long myBufCreated;

	/**
	 * Constructs a BufferManager
	 */
	public fBufferManager() {
		// Pool count and buffer size are taken from the fNIOManager settings.
		this(fNIOManager.getBufferCount(),fNIOManager.getBufferSize());
	}
	
	public fBufferManager(int bufCount,int size) {
		// Capacity is twice the pre-filled count, which leaves room for buffers created on demand
		// in allocate and later released.
		myQueue = new fLockingCircularQueue<ByteBuffer>(bufCount * 2);
		// create the buffer required buffers
		myQueueSize = bufCount;
		myBufSize = size;
		myBufReused = 0;
		myBufCreated = 0;

		// Should the manager actually store any byte buffers or should it just
		// allocate
		if (fNIOManager.allowBufferReuse()) {
			try {
				for (int j = 0; j < myQueueSize; j++) {
					myQueue.put(allocateBuffer(myBufSize));
					// Only buffers made to fill the pool are counted here; buffers created on
					// demand in allocate do not change myBufCreated.
					myBufCreated++;
				}
			} catch (Throwable t) {
				System.err.println("*****************************************************************************************************");
				System.err.println("Unable to allocate " + myQueueSize
						+ " of network buffers of " + myBufSize + " bytes");
				System.err.println("Server Unable to start. Please review the MaxDirectMemorySize and the Xmx Xms settings for the server");
				System.err.println("*****************************************************************************************************");
				fConstants.logger.info("*****************************************************************************************************");
				fConstants.logger.info("Unable to allocate " + myQueueSize
						+ " of network buffers of " + myBufSize + " bytes");
				fConstants.logger.info("Server Unable to start. Please review the MaxDirectMemorySize and the Xmx Xms settings for the server");
				fConstants.logger.info("*****************************************************************************************************");
				// If the full pool cannot be built, for example because direct memory is too
				// small, the JVM exits with code 2 instead of running with a partial pool.
				System.exit(2);
			}
		}
	}

	/**
	 * Closes the buffer queue
	 */
	public void close() {
		myQueue.reset();
	}

	/**
	 * Returns the buffer size being used
	 * 
	 * @return int buffer size
	 */
	public int getBufferSize() {
		return myBufSize;
	}

	/**
	 * Allocates a buffer from the queue IF available otherwise it allocates one
	 * 
	 * @return ByteBuffer a byte buffer for the network
	 */
	public ByteBuffer allocate() {
		// A null pop means the pool is empty, so a fresh buffer of the current size is made; it
		// joins the pool only if it is released later.
		ByteBuffer b = myQueue.pop();
		if (b == null) {
			b = allocateBuffer(myBufSize);
		} else
			myBufReused++;

		return b;
	}

	/**
	 * Releases a buffer to the queue -only if it is the correct size we allocate
	 * 
	 * @param byteBuffer
	 *            a byte buffer to release
	 */
	public void release(ByteBuffer byteBuffer) {
		// Buffers of any other capacity are discarded. For example, after setBufferSize changes
		// 8192 to 16384, an 8192-byte buffer handed out earlier is dropped on release.
		if (byteBuffer.capacity() != myBufSize) {
			return;
		}
		// clear sets position to 0 and limit to capacity, so the next caller gets a full, empty
		// buffer; the old bytes are not erased.
		byteBuffer.clear();
		myQueue.put(byteBuffer);
		return;
	}

	/**
	 * Returns the number of buffers being created
	 * 
	 * @return long buffer creation count
	 */
	public long buffersCreated() {
		return myBufCreated;
	}

	/**
	 * Returns the number of buffers being reused
	 * 
	 * @return long buffer reuse count
	 */
	public long buffersReused() {
		return myBufReused;
	}
	
	public void setBufferCount(int bufCount) {
	}

	public void setBufferSize(int bufSize) {
		// An unchanged size returns at once and keeps the current pool, rather than discarding and
		// reallocating it.
		if(bufSize == this.myBufSize) {
			return;
		}
		this.myBufSize = bufSize;
		// The old-size buffers are removed before the refill; those still held by callers are
		// later refused by the capacity check in release.
		myQueue.reset();
		if (fNIOManager.allowBufferReuse()) {
			
			for (int j = 0; j < myQueueSize; j++) {
				ByteBuffer b = allocateBuffer(myBufSize);
				b.clear();
				myQueue.put(b);
				myBufCreated++;
			}
		}
	}
	
	private ByteBuffer allocateBuffer(int bufSize) {
		// The direct or heap choice is read on every call, so pooled buffers and on-demand buffers
		// follow the same setting.
		if (fNIOManager.useDirectByteBuffers()) {
			return ByteBuffer.allocateDirect(bufSize);
		} else {
			return ByteBuffer.allocate(bufSize);
		}
	}
}
