package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongIterator;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer;
import com.zalvavio.foundation.persist.bitset.SynchronizedPagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.Constants;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStoreImpl;

/**
 * Index manager for durable filters
 * Similar behaviour to the normal exclusive index manager
 * The difference between a filtered index manager and the normal manager is that the filtered one takes
 *  the data from the normal index managers list of outstanding events and syncs to that
 *  As such the filtered index must only have affect on the outstanding events.
 * Rolling back an event in the filtered case will have no affect and the index manager is not managing the full life 
 *  cycle of the event concerned. The event will still be in the parent queue, not the filtered queue.
 */
public class fFilteredExclusiveIndexManager extends fEventExclusiveIndexManager
{
	/** The number of elements to grab from the parent index for processing. */
	private static final long BATCH_SIZE = 100;
	
	private final PrimitiveLongQueue myAvailableEvents;
	private final PrimitiveLongQueue myPendingEvents;
	private final fEventIndexManager myBaseIndex;
	private final fEventManager myBaseManager;
	private final fFilter myFilter;
	
	private long lastProcessedEID;
	private long processThresholdEID;

	/**
	 * @param aStore
	 *            the backing store for this index manager
	 * @param aName
	 *            the name of this index e.g. durable name          
	 * @param aFilter
	 *            the filter that this index is using 
	 * @param aBaseIndex
	 *            the backing index that this index is based on
	 * @param traceLogger
     *            the storeIndexLogger for index TRACE logging
	 */
	public fFilteredExclusiveIndexManager(fStoreImpl aStore, String aName, fFilter aFilter, final fEventIndexManager aBaseIndex, StoreLogger traceLogger)
	{
		super(aStore, aName, aStore.getFirstEventKey() - 1, aFilter, Constants.BITSET_SIZE, new fStoreIndexStatus(), false, traceLogger);
		myBaseIndex = aBaseIndex;
		myBaseManager = myStore.getEventStore();
		myFilter = aFilter;
		myAvailableEvents = openOrCreate(true);
		myPendingEvents = openOrCreate(false);
		resume();
	}

	
	/**
	 * @param available true if base available events tracker. If false, it is base pending tracker.
	 * @return the queue of prefiltered available events
	 */
	protected PrimitiveLongQueue openOrCreate(boolean available)
	{
		PrimitiveLongQueue result = new SynchronizedPagedPrimitiveLongQueue(myBitSetSize);
		if(available == true)
		{
			processThresholdEID  = myBaseManager.getLastKey();
			lastProcessedEID = -1;
			updateOutstandingEvents(result, startEID);
		}
		return result;
	}

	@Override
	protected PrimitiveLongQueue getAvailableEvents()
	{
		return myAvailableEvents;
	}

	@Override
	protected PrimitiveLongQueue getPendingEvents()
	{
		return myPendingEvents;
	}
	/**
	 * Get the next available event AFTER anEID. Next available event can be equal or greater.
	 * @param anEID
	 * @return the next available Event ID
	 */
	@Override
	public long getNextAfter(long anEID)
	{
		long aReply = anEID;
		
		do
		{
			//First try and get the next event up from the last EID in our bitset
			//Get the next outstanding after the last EID requested
			aReply = getAvailableEvents().nextFrom(aReply);
			
			//If we don't have a valid eid, or the the current marker was ahead of our cache
			if (!hasReachedThresholdOrLastStoredEvent() && (aReply < 0 || aReply > processThresholdEID))
			{
				//Update the index with the next batch of results
				final int sizeBeforeUpdate = getAvailableEvents().size();
				do 
				{
					//Initialise with the last sync position. If no events were filtered from previous run,
					//we don't want to rerun the same filter
					updateOutstandingEvents(getAvailableEvents(), lastProcessedEID);
					//If we didn't find any events even after filtering a batch from the base manager
				    //then we should look for more events until we have reached the threshold event id
				} while (getAvailableEvents().size() == sizeBeforeUpdate && !hasReachedThresholdOrLastStoredEvent());

				//Now we have updated find the next outstanding after the last EID requested
				aReply = getAvailableEvents().nextFrom(anEID);
			}
			
			if (myBaseIndex.hasOutstandingEvent(aReply))
			{
				return aReply;
			}
			if (aReply >= 0)
			{
				//No longer outstanding in the base index, so drop it from the filtered set
				getAvailableEvents().clear(aReply);
			}
		}
		while(aReply != -1);
		return aReply;
	}
	
	private boolean hasReachedThresholdOrLastStoredEvent()
	{
	    return lastProcessedEID >= processThresholdEID || lastProcessedEID >= myBaseManager.getLastStoredKey();
	}
		
	private void updateOutstandingEvents(PrimitiveLongQueue aQueue, long anEID)
	{
		long rangeB = anEID + BATCH_SIZE;
		if (rangeB > processThresholdEID)
		{
			rangeB = processThresholdEID;
		} 
		
		lastProcessedEID  = myBaseManager.copy(aQueue, myFilter, anEID, rangeB);
	}
	
	@Override
	public int acknowledge(String aClientID)
	{
		int aReply = 0;
		PrimitiveLongIterator myEvents = myBaseIndex.getConsumerDetails(aClientID).getQueue().iterator();
		while (myEvents.hasNext())
		{
			getAvailableEvents().clear(myEvents.next());
			aReply++;
		}
		return aReply;
	}

	@Override
	public int acknowledgeEvent(String aClientID, long anEID)
	{
		int aReply = 0;
		
		getAvailableEvents().clear(anEID);
		aReply++;
		return aReply;
	}

	@Override
	public int acknowledgeEvents(String aClientID, long[] anEIDs)
	{
		int aReply = 0;
		
		for (long anEID:anEIDs)
		{
			getAvailableEvents().clear(anEID);
			aReply++;
		}
		
		return aReply;
	}
	
	@Override
	public int acknowledgeUpToEvent(String aClientID, long anEID)
	{
		int aReply = 0;
		PrimitiveLongIterator myEvents = myBaseIndex.getConsumerDetails(aClientID).getQueue().iterator();
		
		while (myEvents.hasNext())
		{
			long aMyEvent = myEvents.next();
			if (aMyEvent > anEID)
			{
				break;
			}
			getAvailableEvents().clear(aMyEvent);
			aReply++;
		}
		
		return aReply;
	}
	
	@Override
	public long allocateEvent(String aClientID, long anEID, boolean throttleCheck)
	{
		return 0;
	}
	
	@Override
	public boolean atMaxPending(String aCliendID)
	{
		return false;
	}
	
	@Override
	public long get(String aClientID, long anEID)
	{
		return -1;
	}
	
	@Override
	public void register(String aClientID, boolean isDisjoint, int aWindowSize, boolean autoAck)
	{
		
	}
	
	@Override
	public ClearConsumerResult clearConsumer(String aClientID)
	{
		return null;
	}
	
	@Override
	public ClearConsumerResult clearConsumer(String aClientID, boolean disableMasterRealm)
	{
		return null;
	}
	
	@Override
	public long[] getPendingEidSequence(String aClientID,
			long count,
			boolean includeRollbacks)
	{
		return null;
	}
	
	@Override
	public int getFreeEventSize(String aClientID)
	{
		return 0;
	}
	
	@Override
	public int rollbackEvent(String aClientID, long anEID)
	{
		return 0;
	}
		
	@Override
	public void rollbackEvent(long anEID)
	{
		
	}
	
	@Override
	public void rollbackAllEvents()
	{
		
	}
	
	@Override
	public int rollbackEvents(String aClientID, long[] anEIDs)
	{
		return 0;
	}
	
	@Override
	public int rollbackEventsStartingFrom(String aClientID, long anEID)
	{
		return 0;
	}
	
	@Override
	public int rollback(String aClientID)
	{
		return 0;
	}
	
	@Override
	public long getUnAcknowledgeDepth()
	{
		return 0;
	}
	
	@Override
	public long getUnAcknowledgeDepth(String aCliendID)
	{
		return 0;
	}
	
	@Override
	public long getRedeliveryCount(long anEID)
	{
		return 0;
	}
	
	
	@Override
	public void clusterRecoveryWrite(PrimitiveLongQueueSerializer aStream)
	{
		
	}
	
	@Override
	public void clusterRecoveryRead(PrimitiveLongQueueDeserialize aStream)
	{
		
	}
}
