package com.zallador.um.modules.storage;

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
 * This is a Factory class used for create and customising new Stores using the Persistent module. This will actually
 * create new Storage known by the {@link Storage} type.
 * 
 * All methods of this class are static. This class can be used to set the storage model
 * which is used for storing events in RAM. Reference based management can be used, but this has to be set for the 
 * whole API. If you require reference based management to be used this method should be called BEFORE you create any
 * persistent stores.
 * 
 * This class is also responsible for creating persistent stores and you need to supply a {@link StorageProperties} 
 * object to customise the type of store that is to be created. 
 * You get a new instance of Persistent module by calling the {@link #create(StorageProperties)} method.
 * 
 */
public class StorageFactory
{
    private static final InitEnvironment ourEnvironment = new InitEnvironment();
    
    /**
     * This sets the storage model for the underlying Foundation API
     * <p>
     * You have the option of using weak or strong references for implementing the storage model for the Foundation 
     * API. If set to allow weak references this can allow the JVM garbage collector to free up any memory that it 
     * feels is no longer needed. Should you need to rely on the fact that memory <b>WILL</b> not be free up by the 
     * garbage collector you should set the boolean to be false.
     *
     * For highly tunned real-time systems setting the boolean to false will ensure that the JVM never releases the
     * memory unless the store in closed and deallocated correctly.  
     *  @param aValue boolean indicating if the Storage model should be based on weak references.
     */
    public static void setReferenceBasedMemoryManagement(boolean aValue)
    {
        fMemoryManager.getInstance().setWeakReferenceEnabled(aValue);
    }
    /**
     * Boolean flag indicating if weak reference storage model placed by the Foundation API
     * @return boolean indicating the status of the weak references placed by the Foundation API
     */
    public static boolean isReferenceBasedMemoryManagement()
    {
        return fMemoryManager.getInstance().isWeakReferenceEnabled();
    }
    /**
     * Create a new instance of storage using the supplied varialbles. This will then either create new stores or open
     * existing store files to be used. This method will attempt to open the supplied name and this will also block
     * until this stores is opened  and ready for use. This is so that the caller can determine if there are any problems
     * with the stores or the metadata associated with it.
     * 
     * @param aProperties The set of {@link StorageProperties} which should be used to define this store.
     * @return the opened persisted module instance.
     * @throws Exception if any file errors occur whilst attempting to open or initialise the store.
     */
    public static Storage create(StorageProperties aProperties) throws Exception
    {
        fEventManager myStorage = null;
        fStoreTaskManager myThread = null;
        switch (aProperties.getType())
        {
            case MIXED: 
            	if (aProperties.getEventsPerSpindle() > 0)
            	{
            		myStorage = new fMultiFileStoreManager(aProperties.getStoreName(),aProperties.getEventFactory().getProxyFactory(),0,null,aProperties.getTTL(),aProperties.getCapacity(), false, aProperties.getEventsPerSpindle());
            	}
            	else
            	{
            		myStorage = new fMixedEventManager(aProperties.getStoreName(),aProperties.getEventFactory().getProxyFactory(),0,null,aProperties.getTTL(),aProperties.getCapacity(),aProperties.isSyncOnWrite(),aProperties.isCacheEvents(),aProperties.isCacheDuringReload());
            	}
            	break;
            case PERSISTENT: 
            	if (aProperties.getEventsPerSpindle() > 0)
            	{
            		myStorage = new fMultiFileStoreManager(aProperties.getStoreName(),aProperties.getEventFactory().getProxyFactory(),0,null,aProperties.getTTL(),aProperties.getCapacity(), true, aProperties.getEventsPerSpindle());
            	}
            	else
            	{
            		myStorage = new fPersistantEventManager(aProperties.getStoreName(),aProperties.getEventFactory().getProxyFactory(),0,null,aProperties.getTTL(),aProperties.getCapacity(),aProperties.isSyncOnWrite(),aProperties.isCacheEvents(),aProperties.isCacheDuringReload());
            	}
                break;
            case RELIABLE:
                myStorage = new fReliableEventManager(aProperties.getStoreName(),true,0,null,aProperties.getTTL(),aProperties.getCapacity());
                break;
            default:
                throw new Exception("Store not supported");
        }
        boolean sync = aProperties.isSyncOnWrite();
        if (sync)
        {
            myStorage.getSyncManager().setSyncBatchSize(aProperties.getEventsBeforeSync());
            myStorage.getSyncManager().setSyncBatchTime(aProperties.getTimeBetweenSync());
            myStorage.getSyncManager().setSyncFlag(aProperties.isSyncOnWrite());
        }
            
        if (aProperties.getTTL() != 0 || aProperties.getCapacity() != 0 || aProperties.isPerformAutoMaintenance() || sync)
        	myThread = new fStoreTaskManager(myStorage,aProperties.getTTL(),aProperties.getCapacity(),aProperties.getPercentFree());
        return new Storage(myStorage,myThread,aProperties);
    }

    
    private static class InitEnvironment
    {
        public InitEnvironment()
        {
            fTimer.currentTimeMillis();
            fThreadScheduler.getInstance();
        }
    }
}
