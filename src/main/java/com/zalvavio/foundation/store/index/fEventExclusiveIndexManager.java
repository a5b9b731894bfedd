package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.storelogger.EventTraceLoggerContext;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.bitset.PagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongIterator;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.SynchronizedPagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.foundation.utils.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for exclusive index managers, e.g. durables index management. It
 * deals with maintaining the indexes, acknowledgements per consumer and
 * availability of events for multiple consumers.
 */
public abstract class fEventExclusiveIndexManager extends fEventIndexManager
{
    protected static final String CLASS_NAME = fEventExclusiveIndexManager.class.getSimpleName();
    protected static final String LOG_PREFIX = "StoreIndex> ";
    protected final StoreLogger storeTraceLogger;
    
	protected final fStoreIndexStatus myStatus;
	protected final LinkedHashMap<String, ConsumerDetails> myTransientLists;
	final int myBitSetSize;
	final String myName;
	final long startEID;
	private final IndexChangeMonitor myMonitor;

	protected final PrimitiveLongQueue purgeReadyList;
	protected final boolean maintainPurgeReadyList;

	/**
	 * Creates a monitorable index
	 * 
	 * @param aStore
	 *            the backing store for this index manager
	 * @param aName
     *           the name of this index e.g. durable name
     * @param aStartingEID
	 *            the event at which this index begins monitoring.
     * @param aFilter
	 *            the filter to use on resumption of monitored events
	 * @param aBitsetSize
	 *           the size of the indexes to use in this instance
	 * @param aStats
     *           an instance of fStoreIndexStatus to use for updating index state
     * @param maintainPurgeReadyList
     *           Whether or not to maintain a list of events that are ready to be purged
     * @param traceLogger
     *           the storeIndexLogger for index TRACE logging
	 */
	fEventExclusiveIndexManager(fStore aStore, String aName, long aStartingEID, fFilter aFilter, int aBitsetSize, fStoreIndexStatus aStats, boolean maintainPurgeReadyList, StoreLogger traceLogger)
	{
		super(aStore);
		myName = aName;
		storeTraceLogger = traceLogger;
		myTransientLists = new LinkedHashMap<String, ConsumerDetails>();
		myBitSetSize = aBitsetSize;
		myStatus = aStats;
		startEID = aStartingEID;
		myMonitor = new IndexChangeMonitor(this, myStore.getEventStore(), aFilter);
		purgeReadyList = new SynchronizedPagedPrimitiveLongQueue(myBitSetSize);
		this.maintainPurgeReadyList = maintainPurgeReadyList;
	}

	/**
	 * @return the queue of available events for this index
	 */
	protected abstract PrimitiveLongQueue getAvailableEvents();

	/**
	 * @return a queue of events which have been sent to a consumer, but which have
	 * not been acknowledged by a consumer
	 */
	protected abstract PrimitiveLongQueue getPendingEvents();

	@Override
	public void close()
	{
		super.close();

		myMonitor.close();
		try
		{
			getAvailableEvents().close();
			getPendingEvents().close();
			purgeReadyList.clear();
		}
		catch (IOException e)
		{
			fBaseApplication.getApplication().fileOperationFailure(myName + " failed during close " + e.getMessage());
		}
	}

	@Override
	public String getName()
	{
		return myName;
	}

	@Override
	public void destroy()
	{
       super.destroy();
		close();
		getAvailableEvents().delete();
		getPendingEvents().delete();
	}

	@Override
	public long getLastAck()
	{
		long aReply = Long.MAX_VALUE;
		if (getAvailableEvents().size() != 0)
		{
            //The last ack is not the last event prolly as there maybe events that are allocated to a shared queue 
            //for example a normal consumer. that have not been ack'd yet so the last ack is 
            //the event previous to the next available event.
			aReply = getAvailableEvents().peek() - 1;
		}
		
		//Additional check for pending events. We don't wan't to purge an event that is 
		//allocated to consumers that have not yet acknowledged 
		if (getPendingEvents().size() != 0)
		{
			aReply = Math.min(aReply, getPendingEvents().peek() -1);
		}

		return aReply;
	}

	@Override
	public long getEventDepth()
	{
		return getAvailableEvents().size();
	}

	@Override
	public String analyze()
	{
		StringBuilder aReply = null;
		for (Map.Entry<String, ConsumerDetails> aEntry : myTransientLists.entrySet())
		{
			String myString = aEntry.getValue().analyze();
			if (myString != null)
			{
				if (aReply == null)
				{
					aReply = new StringBuilder();
				}
				String myName = aEntry.getKey();
				if (!aEntry.getValue().getStatus().isAsync())
					myName = Long.toHexString(StringUtils.toLong(myName));
				aReply.append("Consumer ID:").append(myName).append(", Num of consumers:").append(myTransientLists.size())
						.append(". ").append(myString).append("\n");
			}
		}
		return aReply != null ? aReply.toString() : null;
	}

	@Override
	public fFilter getFilter()
	{
		return myMonitor.getFilter();
	}

	@Override
	public void setFilter(fFilter aFilter)
	{
		myMonitor.setFilter(aFilter);
		if (aFilter != null)
		{
			PrimitiveLongIterator myIter = getAvailableEvents().iterator();
			fEventManager aEvents = myStore.getEventStore();
			long curEID;
			fBaseEvent aEvent;
			while (myIter.hasNext())
			{
				curEID = myIter.next();
				aEvent = aEvents.getEvent(curEID);
				if (aEvent == null || !aFilter.isMatch(aEvent))
				{
					myIter.remove();
					if (maintainPurgeReadyList)
						purgeReadyList.add(curEID);
				}
			}
		}
	}
	
	@Override
	public long getNextAvailable()
	{
		long aReply = -1;
		if (!getAvailableEvents().isEmpty())
		{
			aReply = getAvailableEvents().peek();
		}
		return aReply;
	}
	
	@Override
	public long getLength()
	{
		return getAvailableEvents().size();
	}

	@Override
	public boolean isEmpty()
	{
		return getAvailableEvents().isEmpty();
	}

	@Override
	public boolean hasOutstandingEvent(long anEID)
	{
		return getAvailableEvents().contains(anEID);
	}

	@Override
	public long getFirstKey()
	{
		return getAvailableEvents().peek();
	}

	@Override
	public long getLastKey()
	{
		return getAvailableEvents().last();
	}

	@Override
	public void clearAll()
	{
		clearAll(false);
	}

	@Override
	public void clearAll(boolean removeConsumers)
	{
		getAvailableEvents().clear();
		getPendingEvents().clear();
		purgeReadyList.clear();
		
		if (removeConsumers)
		{
			myTransientLists.clear();
		}
		myStatus.setLastWrite(fTimer.currentTimeMillis());
	}

	@Override
	public void clear(long startEID, long endEID)
	{
		getAvailableEvents().clear(startEID);
		getPendingEvents().clear(startEID);
		if (maintainPurgeReadyList)
			purgeReadyList.add(startEID);
		
		long curEID = getAvailableEvents().nextFrom(startEID);
		while (curEID != -1 && curEID <= endEID)
		{
			getAvailableEvents().clear(curEID);
			getPendingEvents().clear(curEID);
			if (maintainPurgeReadyList)
				purgeReadyList.add(curEID);
			
			curEID = getAvailableEvents().nextFrom(curEID);
		}
		myStatus.setLastWrite(fTimer.currentTimeMillis());
	}

	@Override
	public boolean remove(long anEID)
	{
		if (maintainPurgeReadyList)
			purgeReadyList.clear(anEID);
		return getAvailableEvents().clear(anEID);
	}

	@Override
	public void eventAdded(long anEID, boolean parentCanPublish)
	{
		if (anEID > startEID)
		{
			if (parentCanPublish)
			{
				if (storeTraceLogger.isTraceEnabled())
	                storeTraceLogger.trace(LOG_PREFIX + "Adding event on " + myName + ". " + EventTraceLoggerContext.eidFormat(anEID), CLASS_NAME);
				
                getAvailableEvents().add(anEID);
				myStatus.setLastWrite(fTimer.currentTimeMillis());
			}
			else
			{
				if (maintainPurgeReadyList)
					purgeReadyList.add(anEID);
			}
			
		}
	}

	@Override
	public void eventDeleted(long anEID)
	{
		if (storeTraceLogger.isTraceEnabled())
            storeTraceLogger.trace(LOG_PREFIX + "Deleting event from " + myName + ". " + EventTraceLoggerContext.eidFormat(anEID), CLASS_NAME);
		
		if (maintainPurgeReadyList)
			purgeReadyList.clear(anEID);
		getAvailableEvents().clear(anEID);
		getPendingEvents().clear(anEID);
		myStatus.setLastWrite(fTimer.currentTimeMillis());
	}

	@Override
	public ClearConsumerResult clearMasterRealmConsumer()
	{
		String masterRealmId = null;
		for (Map.Entry<String, ConsumerDetails> myEntry : myTransientLists.entrySet())
		{
			if (myEntry.getValue().isMasterRealmConsumer())
			{
				masterRealmId = myEntry.getKey();
				break;
			}
		}
		if (masterRealmId != null)
			return clearConsumer(masterRealmId, true);
		return null;
	}

	@Override
	public String getConsumerIdByEID(long anEID, List<String> consumerIds)
	{
		for (String consumerId : consumerIds)
		{
			ConsumerDetails consumerDetails = myTransientLists.get(consumerId);
			if (consumerDetails != null && consumerDetails.getQueue().contains(anEID))
			{
				return consumerId;
			}
		}
		return null;
	}

	@Override
	public fStoreIndexStatus getStatus()
	{
		Iterator<fStoreIndexConnectionStatus> aStatsList = myStatus.getConnectionIterator();
		while (aStatsList.hasNext())
		{
			fStoreIndexConnectionStatus aStatistic = aStatsList.next();
			if (myTransientLists.get(aStatistic.getUniqueID()) != null)
			{
				aStatistic.setTransactionDepth(myTransientLists.get(aStatistic.getUniqueID()).getPendingEventsSize());
			}
		}
		return myStatus;
	}

	@Override
	public PrimitiveLongQueue getPendingIndex(String anID)
	{
		ConsumerDetails aReply = myTransientLists.get(anID);
		if (aReply != null)
		{
			return aReply.pendingEvents();
		}

		return null;
	}

	@Override
	public ConsumerDetails getConsumerDetails(String anID)
	{
		return myTransientLists.get(anID);
	}

	@Override
	public void acknowledgeEvent(long anEID)
	{
		getPendingEvents().clear(anEID);
		if (maintainPurgeReadyList)
			purgeReadyList.add(anEID);
	}

	@Override
	public void rebuildVolatileList(String aNameID)
	{
		//Just register it afresh as we want it to have available in memory offsets
		PrimitiveLongQueue myOffsets = new PagedPrimitiveLongQueue(myBitSetSize);
		ConsumerDetails d = new ConsumerDetails(myStatus.addConnection(aNameID, true, -1), myOffsets, -1, false, true);
		
		//Add anything that was in the pending events list.
		myOffsets.addAll(getPendingEvents());
		myTransientLists.put(aNameID, d);
		if(fConstants.logger.isInfoEnabled())
		{
			fConstants.logger.info(LOG_PREFIX + myName + " Registered master realm consumer " + aNameID + ", async: true, windowSize: " +d.getWindowSize() + ", autoAck: "+ d.isAutoAck());
		}
		rebuildPurgeReadyList();
		if (storeTraceLogger.isTraceEnabled()) 
		{
		    storeTraceLogger.trace("Volatile index rebuilt. Consumer details list size=" + myTransientLists.size(), CLASS_NAME);
		}
	}

	@Override
	public void pause()
	{
		myMonitor.pause();
	}

	@Override
	public void resume()
	{
		myMonitor.resume();
	}

	protected void rebuildPurgeReadyList()
	{
		purgeReadyList.clear();
		
		if (!maintainPurgeReadyList)
			return;
		
		long startT = fTimer.currentTimeMillis();
		try (fEventIterator aStoreIter = myStore.getEventIterator())
		{
			long curkey;
			for (int i=0; i < aStoreIter.size(); i++)
			{
				curkey = aStoreIter.keyAt(i);
				
				if(curkey > startEID && !getAvailableEvents().contains(curkey) && !getPendingEvents().contains(curkey))
				{
					purgeReadyList.add(curkey);
				}
			}
		}
		
		long elapsed = fTimer.currentTimeMillis() - startT;
		fLogLevel level = elapsed > 1000 ? fLogLevel.WARN : fLogLevel.INFO;
		if (fConstants.logger.canLog(level))
		{
			fConstants.logger.report(level, "StoreIndex>Purge Ready List rebuilt for durable:" + myName 
					+ ". Size: " + purgeReadyList.size()
					+ " First EID: " + purgeReadyList.peek()
					+ ", Last EID:" + purgeReadyList.last()
					+ ". Took: " + elapsed);
		}	
	}

	@Override
	public PrimitiveLongQueue getPurgeReadyList()
	{
		return purgeReadyList;
	}

	@Override
	public String toString()
	{
		StringBuilder aReply = new StringBuilder();
		aReply.append("Outstanding:").append(getAvailableEvents().toString()).append("\n");
		aReply.append("Transaction:").append(getPendingEvents().toString());

		for (ConsumerDetails curC:this.myTransientLists.values())
		{
			aReply.append("\t").append(curC.toString()).append("\n");
		}

		return aReply.toString();
	}
}
