package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.persist.cache.fEventCache;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.event.fMultiFileReliableEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.store.Constants;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A store that actually store the data in files */
public class fMultiFileStore implements Comparable<Long>{
	final static long INDEX_OUT_OF_RANGE = -1;
	
	private final fEventCache myCache;
	
	private final long myStartKey;
	private final long myEndKey;
	private final long myTTL;
	private final AtomicLong myFileLength;
	private final String myFileName;
	private final fBaseEventFactory myFactory;
	private final fMultiFileStoreDeleteListener myListener;
	private final BitSet myBitSet;
	private final SortedVector<fMultiFileReliableEventHolder> myInMemoryEvents;
	private final RandomAccessFile myFile;
	private final BufferedRandomAccessFileReader myBufferedReader;
	private final boolean myDiskOnly;
	private fMemoryMappedBuffer myMap;
	private LongBuffer myMappedBuffer;
	private fEventInputStream myInputStream;
	private fEventOutputStream myFileStreamOut;
	private FileOutputStream myFileOut;
	private long myEventCount;
	private long myEarliestTTL;
	private boolean isClosed;
	private boolean myEnableAutoPurge = true;

	public void setEnableAutoPurge(boolean enableAutoPurge) {
		myEnableAutoPurge = enableAutoPurge;
	}
	
	/**
	 * A MultiFileStore store
	 * 
	 * @param myStartKey the start EID
	 * @param myEndKey the end EID
	 * @param myFileName the file name
	 * @param factory the factory to use to create the events
	 * @param ttl the time to live of this bucket
	 * @param myListener the delete listening 
	 * @param diskOnly only store on disk 
	 * @param cacheType the cache type
	 * @throws IOException
	 */
	fMultiFileStore(long myStartKey, long myEndKey, String myFileName, fBaseEventFactory factory, long ttl, fMultiFileStoreDeleteListener myListener, boolean diskOnly, fEventCacheFactory.CACHE_TYPE cacheType) throws IOException
	{
		myDiskOnly = diskOnly;
		this.myEventCount = 0;
		isClosed = false;
		this.myStartKey = myStartKey;
		this.myEndKey = myEndKey;
		this.myTTL = ttl;
		this.myFactory = factory;
		this.myFileName = myFileName;
		this.myListener = myListener;
		myEarliestTTL = 0;
		myCache = fEventCacheFactory.create(cacheType);
		int estimate = (int)((myEndKey - myStartKey) + 1)/10;
		myInMemoryEvents = new SortedVector<fMultiFileReliableEventHolder>(estimate);
		myBitSet = new BitSet((int)((myEndKey - myStartKey) + 1));
		File f = new File(myFileName);
		myFile = fFile.openRandomAccessFile(f, "rw");
		long keyCount = (myEndKey - myStartKey) + 1;
		boolean initialised = true;
		
		if(myFile.length() < (keyCount * 16))
		{
			myFile.setLength((keyCount * 16));
			initialised = false;
		}

		myMap = new fMemoryMappedBuffer(myFileName, myFile, (int)keyCount * 16);
		myMappedBuffer = myMap.asLongBuffer();

		if(initialised == false)
		{
			for(int i = 0; i < keyCount; i++)
			{
				myMappedBuffer.put(0L);
				myMappedBuffer.put(1L);
			}
		}
		else
		{
			for(int i = 0; i < keyCount; i++)
			{
				long offset = myMappedBuffer.get();
				if(offset > 0)
				{
					myEventCount++;
					myBitSet.set(i);
				}
				else if(offset < 0)
				{
					// Unflushed offset
					myMappedBuffer.put(i << 1, 0L);
				}
				long ttlTime = myMappedBuffer.get();
				if(offset > 0)
					updateStoreTTL(ttlTime);
			}
		}
		myMap.flush();
		myFileOut = fFile.openFileOutputStream(f,true);
		myFileStreamOut = new fEventOutputStream(new BufferedOutputStream(myFileOut,fPersistentConstants.getBufferSize()),factory,false);
		myBufferedReader = new BufferedRandomAccessFileReader(myFile, fPersistentConstants.getBufferSize());

		myInputStream = fStreamFactory.createInputStream(myBufferedReader, myFactory, false);
		myInputStream.setMaxBufferSize(-1);
		
		myFileLength = new AtomicLong(myFile.length());	
	}
	
	int getAllIncludingPurged(ArrayList<fBaseEvent> buffer,BitSet aPurgedEvents) throws IOException{
		
		long headerSize = (myEndKey - myStartKey) + 1;		
		myBufferedReader.seek( headerSize * 16);
		
		boolean notDone = true;
		
		while(notDone)
		{
			try
			{
				// Read timestamp
				myInputStream.readLong();
				// Read event
				fBaseEvent fEvent = myFactory.getEvent(myInputStream.readInt());
				if (fEvent != null)
				{	
					fEvent.readExternal(myInputStream);
					buffer.add(fEvent);
					int idx = (int)(fEvent.getKey() - myStartKey);
					if (!myBitSet.get(idx))
					{
						aPurgedEvents.set((int)fEvent.getKey());
					}
				}
			}
			catch(EOFException e)
			{
				notDone = false;
			}
		}
		return buffer.size();
	}
	
	/**
	 * Close the store
	 */
	public void close() throws IOException
	{
		if(isClosed == false)
		{
			myMap.close();
			myCache.clear();
			isClosed = true;
			myInputStream.close();
			myFileStreamOut.close();
			myFile.close();
		}
	}

	/**
	 * Deleted the store
	 */
	public void delete() throws IOException
	{
		close();
		File f = new File(myFileName);
		fFile.delete(f);
	}
	
	/**
	 * @return the number of events in this store
	 */
	public long getEventCount()
	{
		return myEventCount;
	}

	/**
	 * @return true if there are no events in this file store
	 */
	public boolean isEmpty()
	{
		return myEventCount == 0;
	}
	
	/**
	 * @return the start EID  for this store
	 */
	public long getStartKey()
	{
		return myStartKey;
	}
	
	/**
	 * @return the end EID for this store
	 */
	public long getEndKey()
	{
		return myEndKey;
	}
	
	/**
	 * Add an event straight to our store
	 * 
	 * @param anEvent the event to store
	 * @throws IOException
	 */
	public void add(fBaseEvent anEvent) throws IOException
	{
		int eIndex = (int)(anEvent.getKey() - myStartKey);
		if(eIndex < 0 || anEvent.getKey() > myEndKey)
		{
			throw new IOException("Event Key outside of range for store");
		}
		myBitSet.set(eIndex);
		eIndex = eIndex << 1;
		long ttl = 0;
		long augmentedTTL = myTTL;
		if(anEvent.getTTL() > 0)
		{
			augmentedTTL = anEvent.getTTL();
		}
		
		if(augmentedTTL > 0)
		{
 			augmentedTTL += fTimer.currentTimeMillis();
			updateStoreTTL(augmentedTTL);
			ttl = augmentedTTL;
		}
		
		// If event is not persistent and this is not a disk only store
		// we keep the event in memory, otherwise it is written to disk
		if(anEvent.isPersistant() == false && myDiskOnly == false)
		{
			try
			{
				myInMemoryEvents.add(new fMultiFileReliableEventHolder(anEvent));
			}
			catch (Exception ec) {
				// duplicate key exception should not happen, just log it
				fConstants.logger.warn(ec);
			}
			//Store NEGATIVE File Offset
			myMappedBuffer.put(eIndex, -1);
			myMappedBuffer.put((eIndex +1) , ttl);
		}
		else try
		{
			myMappedBuffer.put(eIndex, myFileLength.get());
			myMappedBuffer.put((eIndex +1) , ttl);
			long pre = myFileStreamOut.getByteCount();
			myFileStreamOut.writeLong(fTimer.currentTimeMillis());
			myFileStreamOut.writeEvent(anEvent);
			long post = myFileStreamOut.getByteCount();
			post = post - pre;
			myFileLength.addAndGet(post);
			myFileStreamOut.flush();
			myCache.put(anEvent);
		}
		// If an error occurs ensure our MMAP is cleared for this event as it
		// has not been fully written to disk
		catch (IOException e)
		{
			myMappedBuffer.put(eIndex, 0);
			myMappedBuffer.put((eIndex +1) , 0);
			myBitSet.clear(eIndex >> 1);
			throw new IOException("Multi file store, reset file headers due to underlying exception, key:"+anEvent.getKey(),e);
		}
		myEventCount++;
	}

	/**
	 * Delete an event from the store
	 * 
	 * @param anEID the eid to delete */
	public void delete(long anEID) throws IOException
	{
		int eIndex = (int)(anEID - myStartKey);
		if(eIndex < 0 || anEID > myEndKey)
		{
			throw new IOException("Event Key outside of range for store");
		}

		if(myBitSet.get(eIndex) == true)
		{
			clearEntry(eIndex << 1);
			myInMemoryEvents.remove(anEID);
			myCache.remove(anEID);
		}
	}

	/**
	 * Return an event
	 * 
	 * @param anEID the eid to fetch
	 * @return the event or null if not found
	 * @throws IOException
	 */
	public fBaseEvent get(long anEID) throws IOException
	{
		return get(anEID, false);
	}

	/**
	 * Return an event
	 * 
	 * @param anEID the eid to fetch
	 * @param noFileLookup do we skip file lookups
	 * @return the event or null if  not found
	 * @throws IOException
	 */
	public fBaseEvent get(long anEID, boolean noFileLookup) throws IOException
	{
		int eIndex = (int)(anEID - myStartKey);
		boolean valid = (eIndex >= 0 && anEID <= myEndKey);
		if(!valid)
		{
			throw new IOException("Event Key outside of range for store "+"Key:" + anEID + " StartKey:" + myStartKey + " EndKey:" + myEndKey);
		}
		if(isClosed)
		{
			return null;
		}
		
		boolean fromCache = false;
		fBaseEvent fEvent = null;
		// Check if we have it in the map
		if(myBitSet.get(eIndex) == true)
		{
			eIndex = eIndex << 1;
			myMappedBuffer.position(eIndex);
			long offset = myMappedBuffer.get();
			
			if (noFileLookup && offset > 0)
			{
				return (null);
			}
			
			long ttl = myMappedBuffer.get();
			fEvent = myCache.get(anEID);
			if (fEvent != null)
			{
				fromCache = true;
			}			
			if(offset > 0)
			{
				try
				{
					if (myEnableAutoPurge)
					{
						if (ttl != 0)
						{
							long now = fTimer.currentTimeMillis();
							if (ttl < now)
							{
								purge(anEID,fEvent,false);
								fEvent = null;
								return (fEvent);
							}
						}
					}
					
					if (fEvent == null)
					{
						if (Constants.sDebug)
						{
							long cacheMisses = myCache.getCacheMiss();
							if(cacheMisses % 10000 == 0)
							{
								fConstants.logger.log("MultiFileStore: "+myFileName+" did not find event "+anEID+" in cache, total cache misses: "+cacheMisses);
							}
						}
						fEvent = loadEvent(offset);
					}
				}
				// If the pointer in our mmap fails we will get an EOF read error
				// when reading the event...ensure we remove the mmap pointer.
				catch(EOFException e)
				{
					fEvent = null;
					myMappedBuffer.put(eIndex, 0);
					myMappedBuffer.put((eIndex + 1) , 0);
					fConstants.logger.log("MultiFileStore: "+myFileName+" attempted to lookup event with ID "+anEID+" however the event was corrupt, removed reference "+offset+" to event."); 
				}
			}
			// Event must be in memory
			else if(offset < 0)
			{
				try
				{
					fMultiFileReliableEventHolder holder = myInMemoryEvents.find(anEID);
					if(holder != null)
					{
						fEvent = holder.getEvent();
						if (myEnableAutoPurge)
						{
							if (ttl != 0)
							{
								long now = fTimer.currentTimeMillis();
								if (ttl < now)
								{
									fEvent = null;
								}
							}
						}
					}
				}
				catch (Exception e) {
					// duplicate key exceptions should not occur and if they do, just ignore
					fConstants.logger.warn(e);
				}
				
			}
		}
		else
		{
			fEvent = myCache.get(anEID);
			if (fEvent != null)
			{
				fromCache = true;
			}						 
		}
		
		if(fEvent != null && fEvent.getKey() != anEID)
		{
			throw new IOException("Store inconsistency. Event Key: " + fEvent.getKey() + " is different than the store index: " +
								  anEID + ". Store file name: " + myFileName + ". Persistent: " + fEvent.isPersistant() + 
								  ", from cache: " + fromCache);
		}
		
		return (fEvent);
	}

	/**
	 * @return the number of cache hits
	 */
	public long getCacheHits()
	{
		return myCache.getCacheHits();
	}

	/**
	 * @return the number of cache misses
	 */
	public long getCacheMiss()
	{
		return myCache.getCacheMiss();
	}
	
	/**
	 * Test if we contain a give event
	 * 
	 * @param anEID the eid to fetch
	 * @return true if the event is contains
	 * @throws IOException
	 */
	public boolean contains(long anEID) throws IOException
	{
		int eIndex = (int)(anEID - myStartKey);
		if(eIndex < 0 || anEID > myEndKey)
		{
			throw new IOException("Event Key outside of range for store. Key:" + anEID);
		}
		
		return(myBitSet.get(eIndex));
	}

	/**
	 * @param anEventId the event ID to start from
	 * @return returns the next key in the store or INDEX_OUT_OF_RANGE if no more keys
	 */
	public long getNextKey(long anEventId)
	{
		
		int index = myBitSet.nextSetBit((int)(anEventId - myStartKey) + 1);
		if (index < 0) return (INDEX_OUT_OF_RANGE);
		return (index + myStartKey);
	}

	/**
	 * @param anEventId the event ID to start from
	 * @return returns the previous key in the store or INDEX_OUT_OF_RANGE if no more keys
	 */
	public long getPreviousKey(long anEventId)
	{
		int index = previousBit((int) (anEventId - myStartKey));
		if(index != INDEX_OUT_OF_RANGE)
		{
			return(myStartKey+index);
		}
		return (INDEX_OUT_OF_RANGE);
	}
	
	/**
	 * @return the first EID in the store
	 */
	public long getFirstEID()
	{		
		return (myStartKey + myBitSet.nextSetBit(0));
	}
	
	public long getLastEID()
	{
		return (myStartKey + myBitSet.length() - 1);
	}
		
	/**
	 * @return the number of in-memory events whose cached data was reset
	 */
	public int releaseStoreSpace()
	{
		int count = 0;
		for(int i = 0; i < myInMemoryEvents.size(); i++)
		{
			fMultiFileReliableEventHolder holder = myInMemoryEvents.elementAt(i);
			if(holder.getEvent() != null)
			{
				count++;
				holder.getEvent().resetCache();
			}
		}
		if(Constants.sDebug)
		{
			fConstants.logger.log("MultiFileStore: "+myFileName+" clearing cache, removed "+myCache.size()+" cached events.");
		}
		myCache.clear();
		return (count);
	}
	
	/**
	 * Check for any TTL	 */
	public void checkTTL()
	{
		long now = fTimer.currentTimeMillis();
		// Has an TTL on this store expired
		if(myEnableAutoPurge && myEarliestTTL > 0 && myEarliestTTL < now )
		{
			myEarliestTTL = 0;
			for(int i = myBitSet.nextSetBit(0); i != -1; i = myBitSet.nextSetBit(i + 1))
			{
				long aLongVal = myMappedBuffer.get((i << 1) + 1);
				if (aLongVal != 0 && aLongVal < now)
				{
					try
					{
						purge(myStartKey+i,null,false);
					}
					catch(IOException e)
					{
						fConstants.logger.error(e);
					}
				}
				else
				{
					updateStoreTTL(aLongVal);			
				}
			}
		}
	}

	/**
	 * Sync the underlying file
	 * 
	 * @throws IOException
	 */
	public void sync() throws IOException
	{
		myFile.getFD().sync();
		myFileOut.getFD().sync();
	}

	/**
	 * Used for navigation of time map, check of the given eid falls internal this store
	 * 
	 * @param anEID the eid to check
	 * @return 0 = within range, -1 = eid is later than this store, 1 = eid is before this store
	 */
	public int compareTo(long anEID)
	{
		if(getStartKey() <= anEID)
		{
			if(anEID <= getEndKey())
			{
				return 0;
			}
			return -1;
		}
		return 1;
	}
	
	public boolean equals(Object o)
	{
		if(o instanceof fMultiFileStore)
		{
			fMultiFileStore source = (fMultiFileStore) o;
			return(source.myStartKey == myStartKey && source.myEndKey == myEndKey);
				   
		}
		return (false);
	}

	public int hashCode()
	{
		return super.hashCode();
	}

	/**
	 * Used for navigation of time map, check of the given eid falls internal this store
	 * 
	 * @param anEID the eid to check
	 * @return 0 = within range, -1 = eid is later than this store, 1 = eid is before this store
	 */
	public int compareTo(Long anEID)
	{
		if(anEID == null)
		{
			throw new NullPointerException("Key must not be null");
		}
		
		if(getStartKey() <= anEID)
		{
			if(anEID <= getEndKey())
			{
				return 0;
			}
			return -1;
		}
		return 1;
	}

	public String toString()
	{
		return myFileName + ", EventCount:" + myEventCount +  ", Earliest TTL:" + myEarliestTTL;
	}

	void shrink() throws IOException
	{
	}
	
	long getEarliestTTL()
	{
		return myEarliestTTL;
	}
	
	long getFileSize()
	{
		try
		{
			return(myFile.length());
		}
		catch (IOException e)
		{
		}
		return(0);
	}
	
	long getTimeStored(long eID)
	{
		long time = 0;
		int index = (int)(eID - myStartKey);
		long offset = 0;
		myMappedBuffer.position(index << 1);
		offset = myMappedBuffer.get();
		if(offset < 0)
		{
			fMultiFileReliableEventHolder holder = myInMemoryEvents.find(eID);
			if(holder != null)
			{
				time = holder.getTime();
			}
		}
		else if (offset > 0)
		{
			try
			{
				myBufferedReader.seek(offset);
				time = myInputStream.readLong();
			}
			catch (IOException e)
			{
				fConstants.logger.warn(e);
			}
		}
		
		return time;
	}
	
	BitSet getInternalBitSet()
	{
		return myBitSet;
	}
	private void updateStoreTTL(long ttl)
	{
		// Does this event have an TTL
		if(ttl != 0)
		{
			// Is this event earlier than the earliest event
			if(myEarliestTTL == 0 || ttl < myEarliestTTL)
			{
				myEarliestTTL = ttl;
			}
		}
	}
	
	private void clearEntry(int index)
	{
		myMappedBuffer.put(index, 0);
		myMappedBuffer.put((index + 1) , 0);
		myEventCount--;
		index = index >> 1;
		myBitSet.clear(index);
	}
	
	private int previousBit(int end)
	{
		if(end < 0)
		{
			return -1;
		}
		return(myBitSet.previousSetBit(end));
	}
	
	private fBaseEvent loadEvent(long offset) throws IOException
	{
		// Jump to the offset of event (we add 8 because the first 8 bytes
		// are the time the event was stored)
		myBufferedReader.seek(offset + 8);
		fBaseEvent fEvent = myFactory.getEvent(myInputStream.readInt());
		if (fEvent != null)
		{
			fEvent.readExternal(myInputStream);
			myCache.put(fEvent);
		}
		return fEvent;
	}
	
	public void purge(long anEID, fBaseEvent aPurgeEvent, boolean preparing) throws IOException
	{
		int eIndex = (int)(anEID - myStartKey);
		boolean rangeCheck = (eIndex >= 0 && anEID <= myEndKey);
		if(rangeCheck == false)
		{
			throw new IOException("Purge Event Key outside of range for store Key:" + anEID + " StartKey:" + myStartKey + " EndKey:" + myEndKey);
		}
		
		
		if(myBitSet.get(eIndex) == true)
		{
	
			fBaseEvent aTempEvent = aPurgeEvent;
			myMappedBuffer.position(eIndex << 1);
			long offset = myMappedBuffer.get();
			
			// No event supplied, look it up for the listener
			if(aTempEvent == null)
			{
				if(offset > 0 && myListener.hasInterest())
				{
					try
					{
						aTempEvent = myCache.get(anEID);
						if(aTempEvent == null)
						{
							if (Constants.sDebug)
							{
								long cacheMisses = myCache.getCacheMiss();
								if(cacheMisses % 10000 == 0)
								{
									fConstants.logger.log("MultiFileStore: "+myFileName+" did not find event "+anEID+" in cache, total cache misses: "+cacheMisses);
								}
							}
							aTempEvent = loadEvent(offset);	
						}
					}
					// If the pointer in our mmap fails we will get an EOF read error
					// when reading the event
					catch(EOFException e)
					{
						aTempEvent = null;
						fConstants.logger.log("MultiFileStore: "+myFileName+" attempted to lookup event with ID "+anEID+" however the event was corrupt, removed reference "+offset+" to event."); 				
					}
				}
				else if(offset < 0)
				{
					try
					{
						fMultiFileReliableEventHolder holder = myInMemoryEvents.find(anEID);
						if(holder != null)
						{
							aTempEvent = holder.getEvent();
						}
					}
					catch (Exception e) {
						// duplicate key exceptions should not occur and if they do, just ignore
						fConstants.logger.warn(e);
					}
				}
			}
			// Notify the listener before removing the event
			myListener.purgingEvent(anEID,aTempEvent,preparing);
		
			delete(anEID);
		}
		else
		{
			myBitSet.clear(eIndex);
		}
	}		
}
