/*
 * Per-event metadata holding a redelivery counter, stored in one of two forms. In a random-access
 * file it is a fixed-length native-encoded record at an offset the caller supplies; in an event
 * stream it is a plain long. size reports the fixed record length, so callers can place records,
 * and instance hands out fresh records that start at zero.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fEventStreamConstants;
import com.zalvavio.foundation.persist.bitset.MetaData;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RollbackData implements MetaData<RollbackData>
{

	/** The size of a long in bytes **/
	private final static int S_BYTE_SIZE = 8;

	/**
	 * Starts at zero; volatile makes each write visible to reads from other threads.
	 */
	private volatile long redeliveryCount = 0;

	/**
	 * @return the redeliveryCount
	 */
	public long getRedeliveryCount()
	{
		return redeliveryCount;
	}

	/**
	 * Increments the redeliveryCount by one
	 */
	public void incrementRedeliveryCount()
	{
		this.redeliveryCount++;
	}

	public RollbackData instance()
	{
		return new RollbackData();
	}

	public int size()
	{
		// Every record takes exactly eight bytes, the same length that load reads and save writes.
		return S_BYTE_SIZE;
	}

	public void load(RandomAccessFile raf, long offset) throws IOException
	{
		byte[] readData = new byte[S_BYTE_SIZE];
		// The offset is applied on every load and save, because the file position is shared and
		// says nothing about which record comes next.
		raf.seek(offset);
		raf.read(readData, 0, readData.length);
		redeliveryCount = fEventStreamConstants.decodeNative(S_BYTE_SIZE, readData);
	}

	public void save(RandomAccessFile raf, long offset) throws IOException
	{
		byte[] buffer = new byte[S_BYTE_SIZE];
		// save uses the same native codec and length as load, so a save followed by a load at the
		// same offset returns the same count.
		fEventStreamConstants.encodeNative(redeliveryCount, S_BYTE_SIZE, buffer);
		raf.seek(offset);
		raf.write(buffer, 0, buffer.length);
	}

	public void write(fEventOutputStream stream) throws IOException
	{
		// The stream form is written with writeLong, separate from the file encoding; read must be
		// used on the matching stream format.
		stream.writeLong(redeliveryCount);
	}

	public void read(fEventInputStream input) throws IOException
	{
		redeliveryCount = input.readLong();
	}

}
