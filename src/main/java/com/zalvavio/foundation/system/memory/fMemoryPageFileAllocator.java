/*
 * Hands out fixed-size pages as memory-mapped regions of one backing file whose first 8 bytes hold
 * a header: the version float, then the page size int. The constructor either reloads an existing
 * file, keeping its stored page size, or sizes a new file to whole pages. allocate then maps
 * successive pages at a running offset that starts after the header. extend grows the file by 500
 * pages, trim moves the offset back and truncates, and release undoes an allocation's count and
 * mapping.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import sun.nio.ch.DirectBuffer;

/**
 * Memory Page Allocator implementation backed by a flat file. It uses a memory
 * mapped file to store buffers
 * 
 *
 */

public class fMemoryPageFileAllocator implements fMemoryAllocator {
	private static final int sFileExtensionSize = 500;
	private final static float sVersion = 1.0f;

	private final RandomAccessFile myFile;
	private final FileChannel myChannel;
	private final boolean reload;
	private final int myBufSize;
	private final int myInitSize;
	private final String myName;
	private int allocationCount;
	private long myFileOffset;

	/**
	 * Creates a new Memory Allocator of the specified size to the storage
	 * backing file so that it will be able to support a minimum number of pages
	 * at the specified buffer size. If the file exists then the initial size is
	 * ignored and any pages currently in the file are reloadable. If the file
	 * does not exist then the required size is made available prior to any
	 * pages being allocated. However more pages can still be allocated by
	 * extend the backing storage file.
	 * 
	 * @param filename
	 *            the backing store file name
	 * @param bufferSize
	 *            the page buffer size
	 * @param initSize
	 *            the initial store size needed for the required number of
	 *            records
	 * @throws Exception
	 *             if there is an issue accessing or creating the file.
	 */
	public fMemoryPageFileAllocator(String filename, int bufferSize,
			int initSize) throws Exception {
		myName = filename;
		File file = new File(myName);
		// A file holding no more than the 8-byte header is treated as new, not reloaded.
		reload = (file.exists() && (file.length() > 8));

		myFile = fFile.openRandomAccessFile(myName, "rw");
		int bf = bufferSize;
		
		if (reload) {
			float ver = myFile.readFloat();
			if (ver != sVersion) {
				fConstants.logger
						.info("File Page Allocator detected version change");
			}
			// The page size stored in the file wins over bufferSize, so existing pages keep their
			// layout; a stored zero falls back to the argument.
			bf = myFile.readInt();
			if (bf == 0)
				bf = bufferSize;
		}
		myBufSize = bf;
		
		// The header is rewritten in both cases, so a reloaded file gets the current version stamp
		// while keeping its page size.
		myFile.seek(0);
		myFile.writeFloat(sVersion);
		myFile.writeInt(myBufSize);
		
		if (!reload) {
			// Integer division rounds initSize down to whole pages, e.g. initSize 10000 with page
			// size 4096 gives 2 * 4096 = 8192 bytes.
			long bytes = ((long) (initSize / myBufSize) * myBufSize);
			myFile.setLength(Math.max(bytes, 8));
		} else {
			// On reload initSize becomes a page count rather than bytes, e.g. an 8192-byte file
			// with 4096-byte pages gives 2.
			initSize = (int) (myFile.length() / myBufSize);
		}
		// The offset is not restored from a reloaded file, so allocation always restarts at the
		// first page after the header.
		myFileOffset = 8;
		myInitSize = initSize;

		myChannel = myFile.getChannel();
	}

	/**
	 * returns the current length of the backing file
	 * 
	 * @return the current length of the backing file
	 */
	public long getCurrentSize() throws IOException {
		return myFile.length();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#getName()
	 */
	@Override
	public String getName() {
		return myName;
	}

	/**
	 * return the buffer size used by this allocator
	 * 
	 * @return the buffer size used by this allocator
	 */
	public int getBufferSize() {
		return myBufSize;
	}

	/**
	 * return the usable buffer size after overheads are taken into account
	 * 
	 * @return the usable buffer size after overheads are taken into account
	 */
	public int getUsableBufferSize() {
		// 16 bytes of each page are reserved as overhead, e.g. 4096 leaves 4080 usable.
		return myBufSize - 16;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#supportSwapOut
	 */
	public boolean supportSwapOut() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#unMapIdlePages()
	 */
	@Override
	public long unMapIdlePages() {
		return 0L;
	}

	/**
	 * close the allocator and all associated backing files
	 * 
	 * @throws IOException
	 *             on io error
	 */
	@Override
	public void close() throws IOException {
		if (myChannel.isOpen()) {
			// Flushes mapped content changes (not file metadata) to disk before the channel is
			// closed.
			myChannel.force(false);
			myChannel.close();
		}
		myFile.close();
	}

	/**
	 * @throws IOException
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#compact()
	 */
	@Override
	public void compact() throws IOException {
		// do Nothing
	}

	/**
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#allocate(long)
	 */
	@Override
	public fPage allocate(long usableSize) throws IOException {
		allocationCount++;
		// Each call maps one page at the current offset and then advances by one page size, e.g.
		// with 4096-byte pages the offsets run 8, 4104, 8200.
		MappedByteBuffer b = (MappedByteBuffer) allocate(myFileOffset, myBufSize);
		fMemoryPageFile page = new fMemoryPageFile(b, usableSize, this,
				myFileOffset);
		myFileOffset = myFileOffset + myBufSize;
		return page;
	}

	/**
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#reload()
	 */
	@Override
	public boolean reload() {
		return reload;
	}

	/**
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#initialAllocation()
	 */
	@Override
	public int initialAllocation() {
		return myInitSize;
	}

	/**
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#extend()
	 */
	@Override
	public long extend() throws IOException {
		long s = myBufSize;
		// Grows the file by 500 pages' worth of bytes, e.g. 500 * 4096 = 2,048,000, but returns
		// the page count 500, not bytes.
		long newSize = myFile.length() + (s * sFileExtensionSize);
		if (Constants.sDebug)
			Constants.debugMsg("Extending " + myName + " to " + newSize
					+ " Extended by " + sFileExtensionSize + " records");
		myFile.setLength(newSize);
		return sFileExtensionSize;
	}

	/**
	 * @throws IOException
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#trim(long)
	 */
	public void trim(long size) throws IOException {
		// On Windows trim returns without moving the offset or shrinking the file.
		if (fEnvironment.isWindows()) {
			if (Constants.sDebug)
				Constants.debugMsg("Trim not supported on Windows OS");
			return;
		}
		// size is in bytes; the offset moves back and the file is cut to it, so the next allocate
		// maps that region again.
		myFileOffset = myFileOffset - size;
		myFile.setLength(myFileOffset);
		myFile.seek(myFileOffset);
		if (Constants.sDebug)
			Constants.debugMsg("Trimming " + myName + " to " + myFileOffset);
	}

	/**
	 * @see com.zalvavio.foundation.system.memory.fMemoryAllocator#allocated()
	 */
	@Override
	public int allocated() {
		return allocationCount;
	}

	protected ByteBuffer allocate(long offset, int length) throws IOException {
		return fOffHeapAllocator.getAllocator().allocateMapped(myChannel, offset, length);
	}

	public void release(fPage page) throws IOException {
		allocationCount--;
		if (page.isMemoryMapped()) {
			// Only memory-mapped pages give their page size back to the off-heap allocator and
			// have their mapping cleaned at once rather than left for garbage collection; the
			// page's buffer must not be used afterwards.
			fOffHeapAllocator.getAllocator().release(myBufSize);
			if (((DirectBuffer) ((fMemoryPage) page).myMap).cleaner() != null) {
				((DirectBuffer) ((fMemoryPage) page).myMap).cleaner()
						.clean();
			}
		}
	}
}
