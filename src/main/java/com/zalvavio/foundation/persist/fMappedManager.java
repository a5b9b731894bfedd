/*
 * Keeps a store of events whose bodies live in pages from a subclass-supplied allocator, while an
 * in-memory index (inmem) holds one holder per event in key order. On construction every existing
 * page is read back: the page with unique id 0 is the header holding the last stored EID, and each
 * other page becomes a holder whose event is reloaded lazily. Persistent events are serialized
 * into pages through the shared output stream and may lose their heap copy during maintenance,
 * while non-persistent events stay on the heap. Capacity and TTL limits remove the oldest holders,
 * release their pages and then push the highest key to the header through updateEventId.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.system.memory.MappedInputStream;
import com.zalvavio.foundation.system.memory.PagedOutputStream;
import com.zalvavio.foundation.system.memory.fMemoryAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageManager;
import com.zalvavio.foundation.system.memory.fMemoryRemap;
import com.zalvavio.foundation.system.memory.fPage;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Base class for event managers that store their events in memory mapped pages.
 * <br><br>
 * Subclasses supply the allocator and the output stream used to write events into the pages.
 */
public abstract class fMappedManager extends fEventManager
{
	
	//Page Manager passed to the IO streams when reading or writing data
	private final fMemoryPageManager myManager;
	//Filename to store data ! used to allow "destroy" ie delete of the store
	private final String myFileName;
	//Output stream used to store data to the memory region
	private final PagedOutputStream eos;
	//Input stream used when reading from the memory region back to java objects for delivery
	private final MappedInputStream eis;
	//Header page in the pagestore holding the last stored EID
	private fPage myHeader;

	/**
	 * Running total of holder sizes, added by putEvent and subtracted on each purge, reported by
	 * getUsage and usedSpace; it starts at zero even when pages were reloaded.
	 */
	private long myStorageSpace;	
	
	/**
	 * Last key written into the header page; updateEventId compares against it so the header is
	 * rewritten only when the key has moved forward.
	 */
	private long myLastStoredKey;

	/**
	 * Constructor for this manager
	 * @param fileName String that provides the name of the file which will be created
	 * @param anEventFactory fBaseEventFactory which creates events from descriptors
	 * @param indexManagement index management used for the stored events
	 * @param lastEID Last EID stored (or used)
	 * @param ttl Default TTL for events (in ticks) expired events will not be returned, use 0 to disable
	 * @param capacity Maximum number of events to be stored in memory
	 * @param pageSize Size of the pages passed to the allocator
	 * @param initialAllocation amount of data to initially allocate
	 * @throws Exception if the allocator cannot be created or a stored page cannot be mapped
	 */
	public fMappedManager(String fileName, fBaseEventFactory anEventFactory, fIndexManagement indexManagement, long lastEID, long ttl, long capacity, int pageSize, int initialAllocation) throws Exception
	{
		// super gets the persistent page size constant, not the pageSize argument, which only
		// reaches the allocator.
		super(fPersistentConstants.getPageSize(),anEventFactory,false,indexManagement);
		myTTL = ttl;
		myCapacity = capacity;
		// ".mem" is appended before parsing, so getName and destroy work on the suffixed path.
		myFileName = parseFileName(fileName + ".mem");

		// Registers with the global memory manager; close removes the registration.
		fMemoryManager.getInstance().addMemoryUser(this);
        // The page manager must exist before the streams, since both streams work over its pages.
        myManager = new fMemoryPageManager(createAllocator(myFileName, pageSize, initialAllocation));        
        
        eos = createOutputStream(myManager);
        eis = new MappedInputStream();
		// Seeds the last EID from the argument; a reloaded header or a holder with a higher key
		// replaces it below.
		setLastEIDMemoryOnly(lastEID);
        
		Iterator it = myManager.getRecords();
		while (it.hasNext())
		{
			fPage record = (fPage)it.next();

			// Unique id 0 marks the header page; its first long is the last stored EID and
			// replaces the value set so far.
			if(record.getUniqueId() == 0)
			{
				//The header record, holds the last stored EID
				myHeader = record;		
				myHeader.seek(0);
				long li = myHeader.getLong();
				setLastEIDMemoryOnly(li);
			}
			else
			{
				try 
				{
					fMappedEventHolder holder = new fMappedEventHolder(record);
					// Keeps the last EID at least as high as each reloaded event key.
					if(holder.getKey() > getLastKey()) setLastEIDMemoryOnly(holder.getKey());

					this.inmem.add(holder);
					// The event is reloaded from its page here only when the index manager has
					// interest.
					if(myIndexManager != null && myIndexManager.hasInterest()) super.add(holder.getEvent());
				} 
				catch (IOException e) 
				{
					// A page that cannot be read is deallocated before construction is abandoned.
					checkIOException(e);
					myManager.deallocate(record);
					throw new Exception("Failed to map page, unable to continue");
				}
			}
		}

		// A fresh store has no header page yet, so one is allocated locked.
		if (myHeader == null) 
		{
			myHeader = myManager.allocateLocked();
		}

		// Written on every construction so the header holds the key in effect after reload.
		myHeader.seek(0);
		myHeader.putOrderedLong(getLastKey());
		
		myStorageSpace = 0;
	}

	/**
	 * create & setup the allocator to use for the store
	 */
	public abstract fMemoryAllocator createAllocator(String fileName, int pageSize, int initialAllocation) throws Exception;
	
	/**
	 * create the output stream specific to this implementation
	 */
	public abstract PagedOutputStream createOutputStream(fMemoryPageManager mgr) throws IOException;
	
	/**
	 * Key, type & time overhead
	 */
	protected long eventHolderSizeEstimate()
	{
		// Same 56-byte figure as SIZE_ESTIMATE in the holder.
		return 56;
	}

	public void performSync() throws IOException 
	{
		myManager.sync();
	}

	/**
	 * close runs first so the page manager is closed before deleting the file is tried.
	 */
	public void destroy(boolean deleteFile) 
	{
		close();
		if(deleteFile)
		{
			File f = new File(myFileName);
			int count = 0;		
			// A failing delete is retried after running pending finalizers and sleeping 100 ms;
			// since count is checked after each failure, there are at most eleven attempts before
			// giving up.
			while(f.exists() && f.delete() == false && count++ < 10)
			{
				fConstants.logger.error("File was unable to be deleted " + myFileName);
				System.runFinalization();
				try 
				{
					Thread.sleep(100);
				}
				catch (InterruptedException doesntmatter) {}
			}
		}
		super.destroy(deleteFile);
	}
	
	
	
	public synchronized void close()
	{
		// Teardown runs only while isActive is set; the index is emptied before the page manager
		// is closed, and a close failure is logged rather than thrown.
		if(isActive)
		{
			super.close();
			fMemoryManager.getInstance().delMemoryUser(this);
			inmem.removeAllElements();
			
			try 
			{
				myManager.close();
			} 
			catch (Exception e) 
			{
				fConstants.logger.error(e);
			}
			resetMemoryUsage();
		}
	}
	

	
	public synchronized void updateEventId() throws IOException
	{
		// Example: header holding 40 and last key 42 writes 42; a second call with 42 writes
		// nothing.
		long lastKey = getLastKey();
		if (lastKey > myLastStoredKey)
		{
			myHeader.seek(0);
			myHeader.putLongVolatile(lastKey);
			myLastStoredKey = lastKey;
		}		
	}

	public long getUsage()
	{
		return myStorageSpace;
	}

	/**
	 * Capacity and TTL limits are applied first, then heap copies are stripped; the maintain flag
	 * is not used and the result is always 0.
	 */
	public synchronized int releaseStoreSpace(boolean maintain)
	{
		long lCap = getCapacity();
		if (lCap > 0) checkCapacity(lCap);
		if(getTTL() > 0)
		{
			checkTTL(getTTL());
		}
		
		 
		for (int i = 0; i < inmem.size(); i++)
		{
			fMappedEventHolder holder = (fMappedEventHolder) inmem.elementAt(i);
			// getEventNoReload is used so this pass does not reload unloaded events from their
			// pages.
			if(holder.getEventNoReload() != null)
			{
				//Events that can be persisted, can have their cache purged
				//Events that can't these must be purged via the cachelimit/capacity etc limits
				holder.getEvent().resetCache();
				if (holder.getEvent().isPersistant())
				{
					// Only persistent events are dropped because getEvent can reload them from
					// their page; non-persistent ones have no page to come back from.
					holder.setEvent(null);
				}
			}
		}
		
		return 0;
	}

	public synchronized boolean putEvent(fBaseEvent anEvent)
	{
		// The holder constructor serializes a persistent event into a page or keeps a
		// non-persistent one on the heap.
		fMappedEventHolder holder = new fMappedEventHolder(anEvent);
		
		try 
		{
			this.inmem.add(holder);
			super.add(anEvent);
			
			// A non-persistent event has no page, so the header moves to its key right away; for
			// persistent ones it moves on the next updateEventId.
			if (anEvent.isPersistant() == false) 
			{
        		myHeader.seek(0);
        		myHeader.putLongVolatile(anEvent.getKey());
        		myLastStoredKey = anEvent.getKey();				
			}
		} 
		catch (Exception e) 
		{
			// Failures are only logged and the method still returns true.
			fConstants.logger.warn(e);
		}
		
		// Capacity is enforced after the insert, so the new event counts toward the limit.
		if(myCapacity > 0 && inmem.size() > myCapacity)
		{
			checkCapacity(myCapacity);
		}
		
		myStorageSpace += holder.getSize();
		
		return true;
	}

	public synchronized long maintainCache(long aLimit)
	{
		return -1;
	}

	/**
	 * Scans inmem from index 0 for an expired run (expiry is stored time + ttl against the current
	 * tick) and passes its first and last keys to purgeEvents without a NAK. Example: holders 0
	 * and 1 expired, 2 not: the first loop stops at idx 0 with topIdx 0, the second sets bottomIdx
	 * to 1, so keys of 0..1 are purged and 2 is returned. Nothing happens when auto purge is off.
	 */
	public synchronized long checkTTL(long ttl)
	{
		long retval = 0;
		if(inmem.size() > 0 && myEnableAutoPurge)
		{
			int topIdx=0,idx=0,bottomIdx=0;
			
			long go;
			long tick = fTimer.getTicks();
			
			/* First we find the top end of the section to purge */
			for(idx = 0; idx < inmem.size(); idx++)
			{
				go = ((fMappedEventHolder)inmem.elementAt(idx)).getTime() + ttl;
				if(go <= tick) break;
				bottomIdx = idx;
				topIdx = bottomIdx;
				
			}
			
			// No holder has expired, so nothing is purged.
			if(idx >= inmem.size()) return 0;
			
			for(; idx < inmem.size(); idx++, retval++)
			{
				go = ((fMappedEventHolder)inmem.elementAt(idx)).getTime() + ttl;
				if(go >= tick) break;
				
				bottomIdx = idx;
			}
			
			purgeEvents(((fMappedEventHolder)inmem.elementAt(topIdx)).KEY, ((fMappedEventHolder)inmem.elementAt(bottomIdx)).KEY,false);
		}
		
		return retval;
	}

	public synchronized long checkCapacity(long cap)
	{
		if(inmem.size() > cap)
		{
			Object [] ids;
			// Takes the oldest holders from the front of the index; for example size 12 and cap 10
			// give block bounds 0 and 1.
			ids = inmem.extractBlock(0, (int)(inmem.size() - cap - 1));
			int amt = 0;
			if(ids != null)
			{
				for(int ii = 0; ii < ids.length; ii++)
				{
					fMappedEventHolder holder = (fMappedEventHolder) ids[ii];
					if(holder != null)
					{
						// amt is gathered per holder and subtracted from the storage total once
						// after the loop.
						amt += holder.mySize;
						if(hasDeleteInterest())
						{
							// false makes del queue the event for the dead event listener instead
							// of sending a NAK.
							del(holder.getEvent(),false);	
						}
						
						holder.release();
					}
					
					ids[ii] = null;
				}
			}
			myStorageSpace -= amt;
		}
		try 
		{
			updateEventId();
		} 
		catch (IOException e) 
		{
			checkIOException(e);
		}	
		return getFirstStoredKey();
	}

	public synchronized int purgeEvents(long beginID,long endID)
	{
		return purgeEvents(beginID,endID,true);
	}
	
	/**
	 * Purge events from store
	 * @param beginID  BeginID
	 * @param endID EndID
	 * @param issendNAK should a NAK processor be called for this purged range ?
	 * @return Number of events deleted
	 */
	public synchronized int purgeEvents(long beginID,long endID, boolean issendNAK)
	{
		int deleted = 0;
		fMappedEventHolder es;
		int cnt = 0;
		// The requested range is clamped to the stored keys; an empty overlap returns 0.
		long min = getFirstStoredKey(), max = getLastStoredKey();
		
		if(beginID > min) min = beginID;
		if(endID <  max) max = endID;
		if(max < min) return deleted;
		
		es = null;
		// Advances min until a stored holder is found: an exact find, else the next nearest index
		// with min jumping to that holder's key, else min++. Index 0 from findNextNearest is not
		// taken. After more than 100 attempts it logs the state and returns without deleting.
		while(es == null && min <= max && isActive == true)
		{
			if(cnt > 100)
			{
				fConstants.logger.error("PurgeEvents : Problem locating event to purge, still in loop, details follow....");
				fConstants.logger.error(
					"PurgeEvents : "+
					"min[" + min +
					"] max[" + max +
					"] startKey[" + beginID +
					"] endKey[" + endID +
					"] getMax[" + this.getLastStoredKey() +
					"] getMin[" + this.getFirstStoredKey() +
					"] isNull[True" +
					"] isActive[" + isActive + "]");
	
				return deleted;
			}
			cnt++;
			es = (fMappedEventHolder) inmem.find(min);
			
			if(es == null)
			{
				try 
				{
					int idx = inmem.findNextNearest(min);
					if(idx > 0 && idx < inmem.size())
					{
						es = (fMappedEventHolder)inmem.elementAt(idx);
					}
				} 
				catch (Exception e) {}
				if(es != null)
				{
					min = es.getKey();
				}
				else min++;
			}
		}
		
		
		
		if(es != null)
		{
			// tmp keeps the start of the released run so the whole run leaves the index in one
			// removeBlock after the loop.
			int idx=inmem.findIdx(min);
			int tmp = idx;
			while( min <= max && inmem.size() >= idx)
			{

				if(es != null && hasDeleteInterest())
				{
					del(es.getEvent(),issendNAK);
				}

				if (es != null) 
				{
					myStorageSpace -= es.getSize();
					deleted++;
					es.release();
				}
				
				{
					//Move on to the next holder in the index
					try
					{
					    // Reading past the end throws, which sets min beyond max and ends the
					    // loop.
					    int theNext = ++idx;
						es = (fMappedEventHolder) inmem.elementAt(theNext);
						if(es != null)
						{
							min = es.KEY;
						}
					} 
					catch (Exception e) 
					{
						min = max + 1;
					}
				}
				
			}
			
			//Remove the released range from the index
			idx--;
			// idx was stepped back from one past the last released holder, so it is the inclusive
			// end of the released run.
			inmem.removeBlock(tmp,idx);
		}
		
		try 
		{
			updateEventId();
		} 
		catch (IOException e) 
		{
			checkIOException(e);
		}	
		return deleted;
	}

	/**
	 * Same clamping and search as the range purge but with no attempt limit; only holders whose
	 * event matches the filter are removed, each taken out of inmem at its index.
	 */
	public synchronized int purgeEvents(long beginID,long endID, fFilter aFilter)
	{
		fMappedEventHolder es;
		long min = getFirstStoredKey(), max = getLastStoredKey();
		
		if(beginID > min) min = beginID;
		if(endID <  max) max = endID;
		if(max < min) return 0;

		int deleted = 0;	
		
		es = null;
		while(es == null && min <= max && isActive == true)
		{
			es = (fMappedEventHolder) inmem.find(min);
			
			if(es == null)
			{
				try 
				{
					int idx = inmem.findNextNearest(min);
					if(idx > 0 && idx < inmem.size())
					{
						es = (fMappedEventHolder)inmem.elementAt(idx);
					}
				} 
				catch (Exception e) {}
				if(es != null)
				{
					min = es.getKey();
				}
				else min++;
			}
			
		}
		
		if(es != null)
		{
			int idx=inmem.findIdx(min);
			
			while( min <= max && inmem.size() >= idx)
			{

				// getEvent may reload the event from its page for the match test.
				if (aFilter.isMatch(es.getEvent())) 
				{
		    		if (super.myIndexManager != null && myIndexManager.hasInterest() || super.myDeadEventListener != null)
	    			{
	    				del(es.getEvent());
	    			}

		    		try 
		    		{
						// Removing at idx shifts the next holder into idx, so idx advances only
						// for non-matching holders.
						inmem.remove(idx);
						es.release();
						deleted++;
						myStorageSpace -= es.getSize();
					} 
		    		catch (Exception e) 
		    		{
						min = max+1;
					}

				}
				else idx++;

				if(idx < inmem.size())
				{
					es = (fMappedEventHolder) inmem.elementAt(idx);
				}
				else 
				{
					es = null;
					min = max+1;
				}
				if(es != null)
				{
					min = es.KEY;
				}
				
			}
		}

		try 
		{
			updateEventId();
		} 
		catch (IOException e) 
		{
			checkIOException(e);
		}
		return deleted;
	}

	protected boolean del(fBaseEvent event, boolean issendNAK)
	{
		// Without a NAK and with a dead event listener present, the event is queued on
		// myDeadEventList and the base class is skipped; every other case goes to super.del.
		if (!issendNAK)
		{
			if (myDeadEventListener != null)
			{
				//Queue the event for the dead event listener instead of notifying now
				myDeadEventList.add(event);
				return true;
			}
		}
		return super.del(event, issendNAK);
	}

	public long getPreviousKey(long id)
	{
		// Index of the holder just before id; when findIdx gives 0 the result is -1.
		int idx = inmem.findIdx(id) - 1;
		
		if (idx > -1)
		{
			fMappedEventHolder holder = (fMappedEventHolder) inmem.elementAt(idx);
			return holder.KEY;
		}
		else
		{
			return -1;
		}		
	}
	

	public synchronized fBaseEvent getEvent(long anEID)
	{
		fBaseEvent re = null;
		fMappedEventHolder es;

		es=(fMappedEventHolder)inmem.get(anEID);
		if(es != null)
		{
			// Expired means stored time + TTL strictly before the current tick; such an entry is
			// purged on read and null returned. Example: time 100, TTL 50: tick 151 is expired,
			// tick 150 still returns the event.
			if(myTTL > 0 && es.getTime() + myTTL < fTimer.getTicks() && myEnableAutoPurge)
			{
				purgeEvents(anEID);
				return null;
			}

			// Reloads from the page if the heap copy was dropped.
			re = es.getEvent();
		}

		return re;
	}

	/**
	 * Fills eArray from aKey onward, at most eArray.length events, and returns how many were
	 * stored.
	 */
	public synchronized int getEvents(long aKey, Object[] eArray)
	{
		long current = getFirstStoredKey(), last = getLastStoredKey();
		if(aKey > current) current = aKey;
		if(aKey > last) return(0);

		int c;
		fMappedEventHolder es;
		es = null;
		long tick =  fTimer.getTicks();
		
		
		
		// Finds the first holder at or after current; an index past the end stops the search.
		while(es == null && current <= last && isActive == true)
		{
			try
			{
				int idx=inmem.findNextNearest(current);
				if(idx < inmem.size()) 
				{
					es = (fMappedEventHolder)inmem.elementAt(idx);
				}
				else current = last + 1;
			}
			catch(Exception e)
			{
				fConstants.logger.log("Failed to getEvents[] " + aKey);
				fConstants.logger.log(e);
			}
			
			if(es == null) current++;
		}
		
		c = 0;
		int fixedIndex = eArray.length;
		
		if(es != null)
		{
			
			int idx=inmem.findIdx(es.KEY);
			while( idx < inmem.size() && c < fixedIndex && isActive == true)
			{
				// Live holders are read through getEvent and counted only when non-null; expired
				// ones are purged, which removes them from inmem so idx already points at the next
				// holder.
				if( myTTL == 0 || es.getTime() + myTTL >= tick || myEnableAutoPurge == false)
				{
					eArray[c] = getEvent(es.getKey());
				
					if(eArray[c] != null) c++;
					idx++;
				}
				else 
				{
					purgeEvents(es.getKey());
				}
				
				if( idx < inmem.size()) es = (fMappedEventHolder)inmem.elementAt(idx);
			}
		}
		
		return(c);
	}

	public long getEventTimeStored(long anEID) throws fException
	{
		fMappedEventHolder es;
		
		// Only the lookup is locked; the time is read afterwards. An unknown EID gives 0.
		synchronized(this)
		{
			es = (fMappedEventHolder)inmem.get(anEID);
		}
		
		if(es != null)
		{
			return(es.getTime());
		}
		
		return(0);
	}

	public synchronized boolean containsEvent(long anEID)
	{
		return(inmem.get(anEID) != null);
	}

	public long size()
	{
		return(inmem.size());
	}

	public long usedSpace()
	{
		return(myStorageSpace);
	}

	public String getName()
	{
		return(myFileName);
	}


	public synchronized void performMaintenance()
	{
		releaseStoreSpace(true);
	}


	public synchronized void performMaintenance(fMaintenanceListener listener)
	{
		performMaintenance();
	}


	public void performMaintenance(String xmlCMD){}


	public void performMaintenance(fEventModifier modifier){}


	public void performMaintenance(String xmlCMD, fMaintenanceListener listener, fEventModifier modifier)
	{
		performMaintenance(); 	
	}


	public boolean supportCaching()
	{
		return true;
	}




	
	public synchronized void updateEvent(fBaseEvent updatedEvent) throws fException
	{
		try 
		{
			// Any failure, including an unknown key, surfaces as fException.
			int idx=inmem.findIdx(updatedEvent.getKey());
			fMappedEventHolder holder = (fMappedEventHolder) inmem.elementAt(idx);
			
			if (holder != null)
			{
				// The old page is freed before update writes a new one.
				if (holder.myRecord != null) 
				{
					myManager.deallocate(holder.myRecord);
					holder.myRecord = null;
				}
				
				// setEvent counts the new event's memory, then update drops that heap copy and
				// writes a new page for a persistent event or keeps it on the heap otherwise; the
				// time is reset to now.
				holder.setEvent(updatedEvent);
				holder.setTime(fTimer.getTicks());
				holder.update(updatedEvent);
			}
		} 
		catch (Exception e) 
		{
			throw new fException("Event not found in store",e);
		}
	}

	
	@Override
	/**
	 * Returns the memory pages % free
	 */
	public long getPercentFree() 
	{
		// Integer percentage of free pages; for example free 30 and used 70 give 30. With nothing
		// used it reports 100.
		if(myManager.used() > 0)
		{
			return (myManager.free() * 100) / (myManager.free() + myManager.used());
		}
		
		return 100;
	}
	
	public synchronized int purgeEvents(long anID)
	{
		// Single-key purge, used when a read finds an expired entry; returns 1 when a holder was
		// removed, else 0.
		fMappedEventHolder record = (fMappedEventHolder) inmem.remove(anID);

		if((super.myIndexManager != null && myIndexManager.hasInterest() || super.myDeadEventListener != null) && record != null)
		{
			del(record.getEvent());
		}

		if(record != null)
		{
			myStorageSpace -= record.getSize();
			record.release();
			return(1);
		}
		
		return(0);
	}
	
	/**
	 * inner class that wraps up an event, in-memory or in a mapped page & provides it's meta data
	 *
	 */
	private class fMappedEventHolder extends fBaseEventHolder implements fMemoryRemap
	{
		/** Key,type & time overhead **/
		public static final int SIZE_ESTIMATE = 56;
		/**
		 * reloadEvent seeks past this many bytes to skip the type int and the time and key longs
		 * written first by update (4 + 8 + 8).
		 */
		private static final int sHeaderSize = 20;
		
		/**
		 * First page of the event's chain; null for an event kept only on the heap.
		 */
		private fPage myRecord;
        /**
         * For paged events, the summed size of every page in the chain.
         */
        private long mySize;
        private final long KEY;
        private final int EventType;
        
		/**
		 * A persistent event is written to a page through update; otherwise it stays on the heap
		 * and is counted in memory usage.
		 */
		public fMappedEventHolder(fBaseEvent anEvent)
		{
			TIME = fTimer.getTicks();
            EventType = anEvent.getId();
            KEY = anEvent.getKey();
            if (anEvent.isPersistant())
            {
            	update(anEvent);
            }
            else
            {
			    this.anEvent = anEvent;
			    myRecord = null;
			    incrementMemoryUsage(anEvent);
            }
		}
		
		/**
		 * Rebuilds a holder from a stored page: reads type, time and key through the shared input
		 * stream and sums the chain's page sizes; the event itself is loaded later by getEvent.
		 */
		public fMappedEventHolder(fPage record) throws IOException
		{
			myRecord = record;
			eis.setRecord(myRecord);
            EventType = eis.readInt();
            TIME = eis.readLong();
            KEY = eis.readLong();
            mySize = myRecord.size();
            fPage chain = myRecord.getChain();
            while (chain != null)
            {
                mySize += chain.size();
                chain = chain.getChain();
            }
		}
		
		public long getSize()
		{
			return mySize;
		}
		
		/**
		 * Registered on the record in update; when the reserved page is this holder's record, the
		 * reference follows it to newRecord.
		 */
		public void mapMoved(fPage newRecord, fPage reserved) 
		{
			if (myRecord == reserved)
			{
				myRecord = newRecord;
			}
		}
		
		public fBaseEvent getEvent()
		{
			// Lazily reloads the event from its page and counts its memory again.
			if (anEvent == null)
			{
				anEvent = reloadEvent();
				incrementMemoryUsage(anEvent);
			}
			return anEvent;
		}
        
		protected fBaseEvent getEventNoReload()
		{
			return anEvent;
		}
		
		public void update(fBaseEvent anEvent)
		{
			// Any heap copy is dropped first.
			if (this.anEvent != null) 
			{
                decrementMemoryUsage(anEvent);
                this.anEvent = null;
            }
			
			fPage rec;
			if (anEvent.isPersistant())
			{
                try 
                {
                    // Type, time and key go ahead of the body as the header that the page
                    // constructor reads and reloadEvent skips.
                    eos.writeInt(EventType);
                    eos.writeLong(TIME);
                    eos.writeLong(KEY);
                    anEvent.writeExternal(eos);
                    rec = eos.getRecord();
                    
                    // The page is flipped before the remap listener is registered.
                    rec.flip();
                    rec.setRemapListener(this);
                } 
                catch (IOException ex) 
                {
                	fEventManager.checkIOException(ex);
                    fConstants.logger.error(ex);
                    // On a write failure the holder keeps no record and a size of 0.
                    rec = null;
                }
                
                myRecord = rec;
                mySize = 0;
                if (myRecord != null)
                {
                    mySize = myRecord.size();
                    fPage chain = myRecord.getChain();
                    while (chain != null)
                    {
                        mySize += chain.size();
                        chain = chain.getChain();
                    }
                }
			}
			else
			{
			    this.anEvent = anEvent;
			    mySize = this.anEvent.getSize();
			    incrementMemoryUsage(anEvent);
			}
		}
        
		public long getKey()
        {
            return KEY;
        }
        
		public long getPos()
        {
            return 0;
        }
        
		/**
		 * Creates an empty event of the stored type from the factory and reads its body after the
		 * header; any failure is logged and null returned.
		 */
		private fBaseEvent reloadEvent()
		{
                fBaseEvent ev = myFactory.getEvent(EventType);
                try 
                {
                    eis.setRecord(myRecord);
                    myRecord.seek(sHeaderSize);
                    ev.readExternal(eis);
                } 
                catch (Exception ex) 
                {
                	fConstants.logger.error(ex);
                	ev = null;
                }
		
			return(ev);
		}
		
		/**
		 * Drops the heap copy from memory accounting and returns the page to the page manager; an
		 * I/O failure is only logged.
		 */
		public void release()
		{
			if (anEvent != null) 
			{
				decrementMemoryUsage(anEvent);
				anEvent = null;
			}
			
		    try 
	        {
	            if (myRecord != null)
	            {
	                myManager.deallocate(myRecord);
	            }
	        } 
		    catch (IOException ex) 
	        {
	        	fEventManager.checkIOException(ex);
	            fConstants.logger.warn(ex);
	        }
		}
		
		/**
		 * Keeps memory accounting balanced when the heap copy is replaced.
		 */
		@Override
		public void setEvent(fBaseEvent event) 
		{
			if (anEvent != null)
			{
				decrementMemoryUsage(anEvent);
			}
			super.setEvent(event);
			incrementMemoryUsage(event);
		}
	}


}
