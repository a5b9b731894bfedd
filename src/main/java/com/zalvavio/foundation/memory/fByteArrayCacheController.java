package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.collections.fCircularQueue;

/**
 * ByteArray Cache controller. It currently only allows the allocation
 * of buffers of the defined size. asking for a buffer of any other size is done via
 * new.
 *
 */
public class fByteArrayCacheController extends fCacheController<byte[]> {

	private fCircularQueue myCache;
	private int myBufSize;
	private int myDepth;

	public fByteArrayCacheController(int depth,int bufSize,boolean prefill)
	{
		myCache = new fCircularQueue(depth,false,true);
		myBufSize = bufSize;
		myDepth=depth;
		if(prefill)
			for(int i=0;i<depth;i++)
				myCache.put(new byte[myBufSize]);
	}

	/**
	 * The methods returns number of bytes
	 * (cache size * buffer size) will be the number of bytes here
	 */
	public long usage()
	{
		//returning memory buff usage
		return myCache.size() * myBufSize;
	}

	public void clear()
	{
		myCache.reset();
	}

	public int getBufSize()
	{
		return myBufSize;
	}

	public byte[] allocate(int bufSize)
	{
		if(bufSize!=myBufSize)
			return new byte[bufSize];

		byte[] buff = null;

		synchronized(myCache)
		{
			if(myCache.size()!=0)
			{
				buff = (byte[])myCache.get();
				if(buff!=null)
				{
					hit++;
					return buff;
				}
			}
		}

		synchronized(myCache)
		{
			miss++;
		}
		return new byte[myBufSize];
	}

	public void deallocate(byte[] buffer)
	{
		synchronized(myCache)
		{
			if(myCache.size()<myDepth)
				myCache.put(buffer);
		}
	}

	public void close()
	{
		clear();
	}
	public void setDepth(int depth)
	{
		myDepth = depth;
		synchronized(myCache)
		{
                	while(myCache.size() > myDepth)
				myCache.get();

		}
	}
}
