package com.zallador.um.storage;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMixedEventManager;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.persist.fReliableEventManager;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * This class is used to actually create the store and return it.
 * <p>
 * Methods are provided to further control the characteristics of the creation process. 
 *
 */
public class StorageFactory 
{
	/*
	 * Ensures the environment is properly initialised
	 */
	private static final InitEnvironment env = new InitEnvironment();
	
	/**
	 * Defines that the memory management should use reference based caching as opposed to timer 
	 * based caching.
	 * @param enable true to enable reference based caching or false to enable timer based caching
	 */
	public static void setReferenceBasedMemoryManagement(boolean enable)
	{
		fMemoryManager.getInstance().setWeakReferenceEnabled(enable);
	}
	
	/**
	 * Returns true if reference based memory caching is enabled, false if timed based storage is.
	 * @return true if reference based memory caching is enabled, false if timed based storage is
	 */
	public static boolean isReferenceBasedMemoryManagement()
	{
		return fMemoryManager.getInstance().isWeakReferenceEnabled();
	}
	
	/**
	 * Creates the event store.
	 * 
	 * @param someProperties the properties to use to create the store
	 * @return The newly created {@link Storage} 
	 * @throws Exception on any errors creating the store
	 */
	public static Storage create(StorageProperties someProperties) throws Exception
	{
		fEventManager _mgr = null;
		fStoreTaskManager _task = null;
		switch (someProperties.getType())
		{
			case MIXED:
				if (someProperties.getEventsPerSpindle() > 0)
					_mgr = new fMultiFileStoreManager(someProperties.getStoreName(), someProperties.getEventFactory().getProxyFactory(), 0, null, someProperties.getTTL(), someProperties.getCapacity(), false, someProperties.getEventsPerSpindle());
				else
					_mgr = new fMixedEventManager(someProperties.getStoreName(), someProperties.getEventFactory().getProxyFactory(), 0, null, someProperties.getTTL(), someProperties.getCapacity(), someProperties.isSyncOnWrite(), someProperties.isCacheEvents(), someProperties.isCacheDuringReload());
				break;

			case PERSISTENT:
				if (someProperties.getEventsPerSpindle() > 0)
					_mgr = new fMultiFileStoreManager(someProperties.getStoreName(), someProperties.getEventFactory().getProxyFactory(), 0, null, someProperties.getTTL(), someProperties.getCapacity(), true , someProperties.getEventsPerSpindle());
				else
					_mgr = new fPersistantEventManager(someProperties.getStoreName(), someProperties.getEventFactory().getProxyFactory(), 0, null, someProperties.getTTL(), someProperties.getCapacity(), someProperties.isSyncOnWrite(), someProperties.isCacheEvents(), someProperties.isCacheDuringReload());
				break;

			case RELIABLE:
				_mgr = new fReliableEventManager(someProperties.getStoreName(), true, 0, null, someProperties.getTTL(), someProperties.getCapacity());
				break;
				
			default:
				throw new Exception("Store not supported");
		}
		
		//Need to sync manager parameters...
		boolean _syncOnWrite = someProperties.isSyncOnWrite();
		if (_syncOnWrite)
		{
			_mgr.getSyncManager().setSyncBatchSize(someProperties.getEventsBeforeSync());
			_mgr.getSyncManager().setSyncBatchTime(someProperties.getTimeBetweenSync());
			_mgr.getSyncManager().setSyncFlag(someProperties.isSyncOnWrite());
		}
				
		//do we need to manually perform the sync and check for ttl events?
		if (someProperties.getTTL() != 0 || someProperties.getCapacity() != 0 || someProperties.isPerformAutoMaintenance() || _syncOnWrite)
		{
			_task = new fStoreTaskManager(_mgr, someProperties.getTTL(), someProperties.getCapacity(), someProperties.getPercentFree());
		}
		
		return new Storage(_mgr, _task, someProperties);
	}
	
	/*
	 * Static wrapper class to force the initialisation of the native environment
	 */
	private static class InitEnvironment
	{
		public InitEnvironment()
		{
			fTimer.currentTimeMillis();
			fThreadScheduler.getInstance();
			fMemoryManager.getInstance().setWeakReferenceEnabled(true);
		}
	}
}
