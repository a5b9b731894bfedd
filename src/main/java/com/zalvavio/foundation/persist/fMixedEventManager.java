package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.persist.event.fMixedEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.persist.tasks.fMixedEventTTLManager;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This implementation of the memory buffered manager is intended to be used as an in memory list of fMixedEventHolder objects, with files stored
 * on disk for event payload.
 *
 */

public class fMixedEventManager extends fBufferedEventManager
{
 
    // Record markers written at the start of each entry in the .mem file
    private static final int sEventData   = -267522035;
    private static final int sEventPurge = -1163005939;
    private static final int sEventHolder = 265293776;
    
    private static final byte[]  myPurged = writeNativeInt(sEventPurge);
    
    private final fMixedEventTTLManager myTTLManager; 
    private final SortedVector myExpiredEvents;

    /**
     * Constructor for fMixedEventManager
     * @param attr the store config
     */
    public fMixedEventManager (fStoreAttributes attr)
    {
        this(attr.getFileName(),attr.getEventFactory(), attr.getInitialID(),
                attr.getIndexManagement(),attr.getTtl(),attr.getCapacity(),
                attr.isSyncWrites(),attr.isAllowCaching(),attr.isCacheOnReload());
    }
    
    
    /**
     * Constructor for fMixedEventManager
     * @param name the filename for this store
     * @param factory  the event factory
     */
    public fMixedEventManager(String name, fBaseEventFactory factory)
    {
        this(name,factory,-1,null,0,0,false);
    }
    
    /**
     * Constructor for fMixedEventManager
     * 
     * @param name the filename for this store
     * @param factory  the event factory
     * @param indexMan the index manager
     */
    public fMixedEventManager(String name, fBaseEventFactory factory, fIndexManagement indexMan)
    {
        this(name,factory,-1,indexMan,0,0,false);
    }
    
    /**
     * Protected constructor for fMixedEventManager
     * @param name the filename for this store
     * @param factory  the event factory
     * @param lastId   the last key used by this store
     */
    protected fMixedEventManager(String name, fBaseEventFactory factory, long lastId)
    {
        this(name,factory,lastId,null,0,0,false,fPersistentConstants.getAllowCaching(),false,false);
    }
    
    /**
     * Constructor for fMixedEventManager
     * @param name the filename for this store
     * @param factory  the event factory
     * @param lastId   the last key used by this store
     * @param indexMan the index manager 
     * @param myTTL  the event TTL
     * @param myCapacity  the capacity
     */
    public fMixedEventManager(String name, fBaseEventFactory factory, long lastId, fIndexManagement indexMan,long myTTL,long myCapacity)
    {
        this(name,factory,lastId,indexMan,myTTL,myCapacity,false);   
    }
    
    /**
     * Constructor for fMixedEventManager
     * @param name the filename for this store
     * @param factory  the event factory
     * @param lastId   the last key used by this store
     * @param indexMan the index manager 
     * @param myTTL  the event TTL
     * @param myCapacity  the capacity
     * @param syncWrites sync to disk for every write
     */
    public fMixedEventManager(String name, fBaseEventFactory factory, long lastId, fIndexManagement indexMan,long myTTL,long myCapacity,boolean syncWrites)
    {
        this(name,factory,lastId,indexMan,myTTL,myCapacity,syncWrites,fPersistentConstants.getAllowCaching(),false);
    }    
    
    /**
     * Constructor for fMixedEventManager
     * @param name the filename for this store
     * @param factory  the event factory
     * @param lastId   the last key used by this store
     * @param indexMan the index manager 
     * @param myTTL  the event TTL
     * @param myCapacity  the capacity
     * @param syncWrites sync to disk for every write
     * @param allowCaching does this store cache events
     * @param cacheReload should events read from disk be cached
     */
    public fMixedEventManager(String name, fBaseEventFactory factory, long lastId, fIndexManagement indexMan,long myTTL,long myCapacity,boolean syncWrites,boolean allowCaching, boolean cacheReload)
    {
        this(name,factory,lastId,indexMan,myTTL,myCapacity,syncWrites,allowCaching,cacheReload,true);
    }

    
    /**
     * Constructor for fMixedEventManager
     * @param name the filename for this store
     * @param myFactory  the event factory
     * @param myLastEID   the last key used by this store
     * @param indexMan the index manager 
     * @param myTTL  the event TTL
     * @param myCapacity  the capacity
     * @param syncWrites sync to disk for every write
     * @param allowCaching does this store cache events
     * @param cacheReload should events read from disk be cached
     * @param fullIndexing use full indexing for new index stores
     */
    public fMixedEventManager(String name, fBaseEventFactory myFactory, long myLastEID, fIndexManagement indexMan,long myTTL,long myCapacity, boolean syncWrites, boolean allowCaching, boolean cacheReload,boolean fullIndexing)
    {
        super(0,myFactory,parseFileName(name),allowCaching,syncWrites,indexMan);
        setLastEIDMemoryOnly(myLastEID);
        this.myTTL=myTTL;
        this.myCapacity=myCapacity;
        cacheReloadedEvents=cacheReload;
        this.myTTLManager = new fMixedEventTTLManager(this);
        this.myExpiredEvents =  new SortedVector();
        init();
        myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
       
    }   
     
    protected void init()
    {
        
        fMemoryManager.getInstance().addMemoryUser(this);
        
        File oFile = new File(myFileName+".mem");
        boolean firstLoad=true;
        myFreeSpace=0;
        myStorageSpace=0;
        if(fFile.exists(oFile))
        {
            try
            {
                openFileIn(oFile);
                
                loader();
                
                log(fLogLevel.INFO, "File free space ratio = "+getPercentFree()+"%");
                firstLoad=false;
            }catch(Exception ex)
            {
                log(fLogLevel.FATAL,ex);
            }
        }else
        {
            try
            {
                makeDirectories(oFile);
                openFileIn(oFile);
            }catch(Exception e)
            {
                log(fLogLevel.FATAL,e);
            }
        }
        
        try
        {
            openFileOut(myFileName+".mem");
            if (firstLoad == true)
            {
                myOutputStream.writeLong(getLastKey()); 
                myOutputStream.flush();
                myFileOutPtr=8;
            }
            else
            myFileOutPtr=oFile.length();
        }catch(Exception e)
        {
            fMemoryManager.getInstance().delMemoryUser(this);
            log(fLogLevel.FATAL,"Unable to open data file for write.. ");
            log(fLogLevel.FATAL,e);
            
        }
    }
    
    protected void reInit ()
    {
        File oFile = new File(myFileName+".mem");
        
        int errorCount = 0;
        while (errorCount < 10) 
        {
            try
            {
                openFileIn (oFile);
                log(fLogLevel.DEBUG, "File free space ratio = "+getPercentFree()+"%");
                break;
            }catch(Exception ex)
            {
                errorCount++;
                if (errorCount == 10)
                {
                    fBaseApplication.getApplication().diskSpaceError ("MIXED: Unable to open data file for write for event store" + myFileName + ".mem, due to error " + ex.getMessage());
                }
                else
                {
                    log(fLogLevel.FATAL,"Unable to open data file for write.. Retrying");
                    log(fLogLevel.FATAL,ex);
                }
                
                try
                {
                    Thread.sleep (200);
                }
                catch (InterruptedException interruptedException)
                {
                }
            }
        }
        
        errorCount = 0;
        while (errorCount < 10) 
        {
            try
            {
                openFileOut(myFileName+".mem");
                break;
            }catch(Exception e)
            {
                errorCount++;
                if (errorCount == 10)
                {
                    fBaseApplication.getApplication().diskSpaceError ("MIXED: Unable to open data file for write for event store" + myFileName + ".mem, due to error " + e.getMessage());
                }
                else
                {
                    log(fLogLevel.FATAL,"Unable to open data file for write.. Retrying");
                    log(fLogLevel.FATAL,e);
                }
                
                try
                {
                    Thread.sleep (200);
                }
                catch (InterruptedException interruptedException)
                {
                }
            }
        }
        
        myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
        
        IOClosed=false;
    }  
    
    private void openFileOut(String myFileName) throws IOException
    {       
        if (myFileOut == null)
        {
            myFileOut=fFile.openFileOutputStream(myFileName, true);
            myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut,fPersistentConstants.getBufferSize()),myFactory,false);
            myFileOutPtr=myFileOut.getChannel().size();   
        }
    }    

    private void openFileIn(File oFile) throws IOException
    {
        if (myFileIn == null)
        {
            myFileIn=fFile.openRandomAccessFile(oFile, "rw");
            myBufferedInput=new BufferedRandomAccessFileReader(myFileIn,fPersistentConstants.getBufferSize());
            myInputStream = fStreamFactory.createInputStream(myBufferedInput,myFactory,false);
            myInputStream.setMaxBufferSize(-1);
        }
    }    
    
    /**
     * Destroy the store and remove the .mem file
     * @param removeFile should we remove the .mem file
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#destroy(boolean)
     */
    public synchronized void destroy(boolean removeFile)
    {
        close();
        
        if (removeFile)
        {
            File oFile = new File(myFileName+".mem");
            if (fFile.delete(oFile))
            {
                log(fLogLevel.LOG, "File has been deleted");
            }
            else
            {
                log(fLogLevel.LOG, "File has failed to be deleted");
            }
        }
        
        super.destroy(removeFile);
    }
    
    /**
     * Close all IO and 
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#close()
     */
    public synchronized void close()
    {    
        
        super.close();
        if (myMappedBuffer != null)
        {
            myMappedBuffer.close();
        }
        closeAllIO();
        inmem.removeAllElements();
        myExpiredEvents.removeAllElements();
        fMemoryManager.getInstance().delMemoryUser(this);
       
    }

    /**
     * Returns our estimate of our event holder size
     * @return ... well our estimate of the size of an event holder  
     * @see com.zalvavio.foundation.persist.fBufferedEventManager#eventHolderSizeEstimate()
     */
    protected long eventHolderSizeEstimate ()
    {
        return fMixedEventHolder.SIZE_ESTIMATE;
    }

    /**
     * Does this store support sync write operations
     * @return yes, we can support sync writes
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#supportSyncOps()
     */
    public boolean supportSyncOps ()
    {
        return true;
    }
    
    /**
     * Can events in this store override thier TTL
     * @return yes, events can override their TTL
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#eventCanOverrideTTL()
     */
    public boolean eventCanOverrideTTL ()
    {
 
        return true;
    }  
    
    /**
     * Does this store contain the specified key ?
     * @param key the key to check for
     * @return yes, or no
     */
    public synchronized boolean containsEvent (long key)
    {
        return (inmem.get(key) != null);
    }
    
    
    /**
     * Purge all events between startKey and endKey
     * @param startKey the start of the key range to remove
     * @param endKey the end of the key range to remove
     * @return the number of events purged
     */
    public synchronized int purgeEvents(long startKey, long endKey)
    {
        return purgeEvents(startKey, endKey, true);
    }
    
    /**
     * Purge all events between startKey and endKey @see com.zalvavio.foundation.persist.fEventManager#purgeEvents(long, long) purgeEvents 
     * @param startKey the start of the key range to remove
     * @param endKey the end of the key range to remove
     * @param notify should we notify the index manager of this purge
     * @return the number of events purged

     */
    public synchronized int purgeEvents(long startKey, long endKey, boolean notify)
    {
        // a counter for how many events we remove
        int count = 0;
        long startedTime = 0;
        long serviceTime = 0;
        if (fPersistentConstants.sDebug) {
           startedTime = System.currentTimeMillis();
        }

        //Need to cater for a purge call when the vector is empty
        //plus the startkey and endkey provides no overlap with the data
        long startKeyAvail = getFirstStoredKey();
        long endKeyAvail = getLastStoredKey();
        
        if (startKey>startKeyAvail)
            startKeyAvail = startKey;
        
        if (endKey<endKeyAvail)
            endKeyAvail = endKey;
        
        if (endKeyAvail<startKeyAvail)
        {
            if (fPersistentConstants.sDebug) {
                long stoppedTime = System.currentTimeMillis();
                serviceTime = stoppedTime - startedTime;
                fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called"+ startKey + ", " + endKey 
                        + ", " + notify 
                        + " count=" + count
                        + " took "
                        + (serviceTime) + "ms");
             }
             return count;
        }
        // The holder for an event
        fMixedEventHolder myCurrentEvent=null;
                  
        int errorCount = 0;
        // Get the first event within the range
        while((myCurrentEvent==null)&&(startKeyAvail<=endKeyAvail) && isActive)
        {     
            //Needed a counter to exit the while loop and log the problem at time of the event
            if (errorCount > 100)
            {
                log(fLogLevel.ERROR, "PurgeEvents : Problem locating event to purge, still in loop, details follow....");
                log(fLogLevel.ERROR, "PurgeEvents : min["+startKeyAvail+"] max["+endKeyAvail+"] startKey["+
                        startKey+"] endKey["+endKey+"] getMax["+getLastStoredKey()+"] getMin["+getFirstStoredKey()+"] isNull[True] isActive["+isActive+"]");
                if (fPersistentConstants.sDebug) {
                    long stoppedTime = System.currentTimeMillis();
                    serviceTime = stoppedTime - startedTime;
                    fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called"+ startKey + ", " + endKey 
                            + ", " + notify 
                            + " count=" + count
                            + " took "
                            + (serviceTime) + "ms");
                 }
                return count;
            }
            
            // Look for this event
            myCurrentEvent=(fMixedEventHolder)inmem.find(startKeyAvail);
            
            // If it can't be found
            if (myCurrentEvent==null)
            {        
                // Find the next one that is nearest to it
                try
                {
                    int pos = inmem.findNextNearest(startKeyAvail);
                    if ((pos > 0) && (pos < inmem.size()))
                    {
                        myCurrentEvent = (fMixedEventHolder)inmem.elementAt(pos);
                    }
                }
                catch (Exception ex)
                {
                    // we ignore this and assume that by not finding an event
                    // nothing is modified.
                }
                
                // was there one ?
                
                if (myCurrentEvent!=null)
                    // yes modify the new search range start to be this event
                    startKeyAvail=myCurrentEvent.getKey();
                else
                    // no, modify the new search range to start aftr the old one
                    startKeyAvail++;
            }
            errorCount++;
        }
        
        // if we now have an event to purge
        if(myCurrentEvent!=null)
        {
            // find the index of this event in the store
            int index = inmem.findIdx(myCurrentEvent.getKey());
            //if we need to reclaim disk space and we delete all items then reset all indexes and cache etc
            int tmpIndex = index;
            if(myFileOutPtr > fPersistentConstants.sMaxFileSize 
                    && startKeyAvail==(getFirstStoredKey())
                    && endKeyAvail==(getLastStoredKey())
                    && (myIndexManager==null || !myIndexManager.hasInterest()) && myDeadEventListener ==null)
            {
                count=inmem.size();
                reset();
                clearAllKeys();
                return count;
            }
            // while the key of the current event is within the purge range
            
            //Addition of a check to trap when the inmem vector may be empty
            while(startKeyAvail<=endKeyAvail && inmem.size() >=index && isActive)
            {
                //Check for interest as it requires streams and threads from the pool
                if (hasDeleteInterest())
                    super.del(getEvent(myCurrentEvent),notify);

                // remove this event from the store
                // and increase our count
                try
                {
                    count++;
                    if(myCurrentEvent != null) {
                          // to cater for deletion of unprocessed events in
                          // corrupt files 
                          clearKey(myCurrentEvent.getKey());
                    }
                    
                    clearCacheEvent(myCurrentEvent);
                    removeEvent(myCurrentEvent);
                  
                    index ++;
                    
                    if (index == inmem.size())
                    {
                        myCurrentEvent = null;
                        break;
                    }
                    
                    myCurrentEvent = (fMixedEventHolder)inmem.elementAt(index);
                    if (myCurrentEvent!=null)
                        startKeyAvail=myCurrentEvent.getKey();
                    
                }
                catch (Exception ex)
                {
                    log(fLogLevel.LOG,"Exception in purgeEvents, min = "+startKeyAvail+" max = "+endKeyAvail);
                    log(fLogLevel.LOG,ex);
                    startKeyAvail = endKeyAvail+1;
                }
            }

            if (isActive)
            {
                index--;
                inmem.removeBlock(tmpIndex, index);
            }
            
        }
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            serviceTime = stoppedTime - startedTime;   
            fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called"+ startKey + ", " + endKey 
                    + ", " + notify 
                    + " count=" + count
                    + " took "
                    + (serviceTime) + "ms");
         }
        // finally return the number of events purged
        return count;
    }
    
    /**
     * Purge all events between startKey and endKey using the supplied filter
     * 
     * @param startKey the start of the key range to remove
     * @param endKey the end of the key range to remove
     * @param myFilter the filter
     * @return the number of events purged
     */
    public synchronized int purgeEvents(long startKey, long endKey, fFilter myFilter)
    {
        long startedTime = 0;
        long serviceTime = 0;
        if (fPersistentConstants.sDebug) {
           startedTime = System.currentTimeMillis();
        }
        int count = 0;
        long startKeyAvail = getFirstStoredKey();
        long endKeyAvail = getLastStoredKey();

        if (startKey>startKeyAvail)
            startKeyAvail = startKey;

        if (endKey<endKeyAvail)
            endKeyAvail = endKey;

        if (endKeyAvail<startKeyAvail)
        {
            if (fPersistentConstants.sDebug) {
                long stoppedTime = System.currentTimeMillis();
                serviceTime = stoppedTime - startedTime;
                fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents with filter called"+ startKey + ", " + endKey 
                        + ", count=" + count
                        + " took "
                        + (serviceTime) + "ms");
             }
            return count;
        }

        // The holder for an event
        fMixedEventHolder myCurrentEvent=null;


        // Get the first event within the range
        while((myCurrentEvent==null)&&(startKeyAvail<=endKeyAvail) && isActive)
        {     

            // Look for this event
            myCurrentEvent=(fMixedEventHolder)inmem.find(startKeyAvail);

            // If it can't be found
            if (myCurrentEvent==null)
            {        
                // Find the next one that is nearest to it
                try
                {
                    int pos = inmem.findNextNearest(startKeyAvail);
                    if ((pos > 0) && (pos < inmem.size()))
                    {
                        myCurrentEvent = (fMixedEventHolder)inmem.elementAt(pos);
                    }
                }
                catch (Exception ex)
                {
                    // we ignore this and assume that by not finding an event
                    // nothing is modified.
                }

                // was there one ?

                if (myCurrentEvent!=null)
                    // yes modify the new search range start to be this event
                    startKeyAvail=myCurrentEvent.getKey();
                else
                    // no, modify the new search range to start aftr the old one
                    startKeyAvail++;
            }
        }

        // if we now have an event to purge
        if(myCurrentEvent!=null)
        {
            // find the index of this event in the store
            int index = inmem.findIdx(myCurrentEvent.getKey());

            // while the key of the current event is within the purge range
            while(startKeyAvail<=endKeyAvail && inmem.size() >=index && isActive)
            {
                boolean bInterest;
                fBaseEvent  myBaseEvent = getEvent(myCurrentEvent);
                            
                if (myBaseEvent==null)
                    bInterest=false;
                else
                    bInterest = myFilter.isMatch(myBaseEvent);

                
                if (bInterest)
                {
                    if (myIndexManager!=null && myIndexManager.hasInterest() || (myDeadEventListener != null))
                        super.del(getEvent(myCurrentEvent));
                    clearKey(myCurrentEvent.getKey());
                    // remove this event from the store
                    // and increase our count
                    try
                    {
                        clearCacheEvent(myCurrentEvent);
                        removeEvent(myCurrentEvent);
                        inmem.remove(index);
                        count++;
                    }
                    catch (Exception ex)
                    {
                        log(fLogLevel.LOG,"Exception in purge Events, min = "+startKeyAvail+" max = "+endKeyAvail);
                        log(fLogLevel.LOG,ex);
                        startKeyAvail = endKeyAvail+1;
                    }
                }else
                    index++;
                
                if (index < inmem.size())
                    myCurrentEvent = (fMixedEventHolder)inmem.elementAt(index);
                else
                {
                    startKeyAvail = endKeyAvail +1;
                    continue;
                }
                if (myCurrentEvent!=null)
                    startKeyAvail=myCurrentEvent.getKey();
            }
        }
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            serviceTime = stoppedTime - startedTime;
            fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents with filter called"+ startKey + ", " + endKey 
                    + ", count=" + count
                    + " took "
                    + (serviceTime) + "ms");
         }
        // finally return the number of events purged
        return count;
    }
    
    /**
     * Purge an event identified by the specified key
     * @param key the key of the event to purge
     * @return the number of events purged
     */
    public synchronized int purgeEvents(long key)
    {
        long startedTime = 0;
        long serviceTime = 0;
        if (fPersistentConstants.sDebug) {
           startedTime = System.currentTimeMillis();
        }
        removeEventByKey(key);
        fMixedEventHolder event = (fMixedEventHolder)inmem.remove(key);
        
        if (event !=null)
        {
            clearKey(event.getKey());
            clearCacheEvent(event);
            removeEvent(event);
            return 1;
        }
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            serviceTime = stoppedTime - startedTime;
            fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents with mixedstore called"
                    + " took "
                    + (serviceTime) + "ms");
         }
        return 0;
    }
    
    /**
     * Removes the event for this TTL holder
     * @param myHolder the TTL holder
     * @return always 1
     */
    public synchronized int purgeEvents(fMixedEventHolder myHolder)
    {
        removeEventByKey(myHolder.getKey());
        clearCacheEvent(myHolder);
        clearKey(myHolder.getKey());
        inmem.remove(myHolder.getKey());
        if (myHolder.isPersistentEvent())
            myFreeSpace+=myHolder.getSize();
        
        return 1;
        
    }

    /**
     * Checks the number of events stored is below the specified maxSize (Capacity)
     * @param maxSize the maximum number of events allowed 
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#checkCapacity(long) checkCapacity
     */
    public synchronized void checkCapacity(long maxSize)
    {
        if(inmem.size() > maxSize && myEnableAutoPurge)
        {
            fMixedEventHolder currEvent = null;
            Object[] ret = inmem.extractBlock(0,(int)(inmem.size() - maxSize - 1));
        
            if(ret != null)
            {
                long start = ((fMixedEventHolder)ret[0]).getKey();
                long end = ((fMixedEventHolder)ret[ret.length - 1]).getKey();
                
                for(int i=0;i<ret.length;i++)
                {           
                    currEvent = (fMixedEventHolder)ret[i];
                    if (hasDeleteInterest())
                        super.del(getEvent(currEvent), false);
                    clearKey(currEvent.getKey());
                    clearCacheEvent(currEvent);
                    removeEvent(currEvent);
                    ret[i] = null;
                    if (!isActive)
                    {
                        end = currEvent.getKey();
                        break;
                    }
                    
                }
                
                if(autoDelListener != null)
                {
                    autoDelListener.eventsDeletedByManagementTask(start,end);
                }
            }
            else
            {
                log(fLogLevel.INFO,"We received a null block from the vector: Size = "+maxSize+ " vectorSize = "+inmem.size());
            }	
        }
    }
    
    /**
     * Check the TTL (time to live) of events and remove those older than the maxAge
     * @param maxAge the maximum age of an event (the TTL)
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#checkTTL(long) checkTTL
     */
    public synchronized long checkTTL(long maxAge)
    {
        long timeDel = fTimer.nanoTime();
        long result = 0;
        
        // check for events
        if(inmem.size() > 0 && myEnableAutoPurge)
        {
            fMixedEventHolder currEvent = null;
            int startPos = -1;
            int endPos = 0;
            long now = fTimer.getTicks();
            
            // find the first event that has expired
            for(int i=0;i<inmem.size();i++)
            {
                currEvent = (fMixedEventHolder)inmem.elementAt(i);
                if(currEvent.getTTL() != 0 && currEvent.getTTL() < now)
                {
                    // We've reached the first event to remove,
                    // record its position
                    
                    startPos = i;
                    break;  	
                }
            }
            
            if (startPos != -1)
            {
                
                // Now we find the last event that has expired.
                for(endPos=startPos;endPos<inmem.size();endPos++)
                {
                    currEvent = (fMixedEventHolder)inmem.elementAt(endPos);
                    if(currEvent.getTTL() == 0 || currEvent.getTTL() > now)
                    {
                        //we reached the end of the events to be removed.
                        break;
                    }
                }  
                // decrement end position for removal.
                endPos--;
                if (startPos<=endPos)
                {
                    long start = ((fMixedEventHolder)inmem.elementAt(startPos)).getKey();
                    long end = ((fMixedEventHolder)inmem.elementAt(endPos)).getKey();
                    purgeEvents(start,end, false);                
                
                    if(autoDelListener != null)
                    {
                        autoDelListener.eventsDeletedByManagementTask(start,end);
                    }
                }
            }
        
        }
        if (fConstants.logger.isDebugEnabled())
            fConstants.logger.debug(" TTl check for "+this.getName()+" took "+(((fTimer.nanoTime()-timeDel))/1000000));
    
        return result;
        
    }

    /**
     * Gets the time the specified event was stored
     * @param key the key of the event
     * @return the time the event was stored
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#getEventTimeStored(long) getEventTimeStored
     */
    public synchronized long getEventTimeStored(long key) throws fException
    {
        fMixedEventHolder myHolder=(fMixedEventHolder)inmem.get(key);
        if (myHolder!=null)
            return myHolder.getTime();
        else
            throw new fException("getEventTimeStored: Event does not exist");
    }
    
    /**
     * Get the key of the previous event
     * @param key the key of the current event
     * @return the key of the previous event or -1 if there is none
     */
    public long getPreviousKey (long key)
    {
        int idx = inmem.findIdx(key) - 1;
        if (idx > -1)
        {
            return ((fMixedEventHolder) inmem.elementAt(idx)).getKey();
        }else
            return -1;
    }
    
    /**
     * Gets an event from this store
     * @param key the key of the event
     * @return the event or null if this event isn't stored
     * @see com.zalvavio.foundation.persist.fEventManager#getEvent(long) getEvent
     */
    public synchronized fBaseEvent getEvent(long key)
    {
        fBaseEvent event = null;
        // try and get the event out of the cache by using the given key
        fMixedEventHolder myCurrentEvent=((fMixedEventHolder)inmem.get(key));
        
        if (myCurrentEvent!=null)
        {
            
            long now = fTimer.getTicks();
            // see if the event still holds its TTL and remove it if its expired
            // thr events may not have expired yet as this is triggered by the
            // EventClock which runs each minute or so.
            if (myCurrentEvent.getTTL()<=now && myCurrentEvent.getTTL()!=0 && myEnableAutoPurge)
            {
                try
                {
                    myExpiredEvents.add(myCurrentEvent);
                }catch(Exception e)
                {
                    log(fLogLevel.INFO,e);
                }
                inmem.remove(myCurrentEvent);
                
                
            }else
            {
                // TTL is fine so just return the event
                if (myCurrentEvent.getEvent()!=null && allowCaching)
                {
                    myCurrentEvent.setCacheTime(now);
                    event = myCurrentEvent.getEvent();
                }
                else
                {
                    event = getEvent(myCurrentEvent);
                }
            }
        }
        return event;
    }
    
    /**
     * Gets the event array from the disk file.
     *
     * @param startKey     the start key of the range to be retrieved
     * @param events	       the array of event's
     * @return number of events retrieved
     */
    public synchronized int getEvents(long startKey, Object[] events)
    {
        long min = getFirstStoredKey();
        long max = getLastStoredKey();
        
        // if start key outside of range
        if (startKey > min) min = startKey;
        if (startKey > max)  return 0;
        
        // we'll need the current time to check TTL of events
        long now = fTimer.getTicks();
        
        // this is the current event that we will send
        fMixedEventHolder myCurrentEvent = null; 
        
        // whilst we don't have an event to send
        // and we are still in the correct key range
        while(myCurrentEvent==null && min <= max && isActive)
        {      
            try {
               
                int pos = inmem.findNextNearest(min);
                if (pos < inmem.size())
                {
                    myCurrentEvent = (fMixedEventHolder)inmem.elementAt(pos);
                }else
                {
                    min = max + 1;
                }
            } catch (Exception e) { 
                log(fLogLevel.LOG,"Failed to getEvents[] "+startKey);
                log(fLogLevel.LOG, e);
            }
            
            if (myCurrentEvent==null) min++;
        }
        
        // place for the next event to be placed in our array
        int myIdx = 0;
        int sendSize=events.length;
        int currentSize=0;
        // if s we have an event to start from still
        if(myCurrentEvent!=null) 
        {
            int idx = inmem.findIdx(myCurrentEvent.getKey());
            while(idx < inmem.size() && myIdx < sendSize && isActive) 
            {
                // has the current event expired ?
                if(!(myCurrentEvent.getTTL()<=now && myCurrentEvent.getTTL()!=0 && myEnableAutoPurge))
                {
                    // no try and put it in the array
                    // and if successfull increase our index of the next event to place
                    events[myIdx] = getEvent(myCurrentEvent);
                    if (events[myIdx] != null)
                    {
                        myIdx++;
                        currentSize+=myCurrentEvent.getSize();
                        if (currentSize>(10*1024*1024))
                        {
                            return myIdx;
                        }
                    }
                    idx++;
                            
                }else
                {
                    try
                    {
                        myExpiredEvents.add(myCurrentEvent);
                    }catch(Exception e)
                    {
                        log(fLogLevel.INFO, e);
                    }
                    inmem.remove(idx);
                    if (myCurrentEvent.isPersistentEvent())
                        myFreeSpace+=myCurrentEvent.getSize();
                }
                
                if (idx < inmem.size())
                
                    myCurrentEvent = (fMixedEventHolder)inmem.elementAt(idx);
            }
        }
        
        return myIdx;
        
    }

 
    
    public synchronized long maintainCache(long maxAge)
    {
        long startedTime = 0;
        long serviceTime = 0;
        if (fPersistentConstants.sDebug) {
           startedTime = System.currentTimeMillis();
        }
        int tempCnt = myExpiredEvents.size();
        
        try
        {
            
            long size = -1;
            
            if (myEnableAutoPurge)
            {
                List keyList = new ArrayList();
                // check we have expired events to remove
                if(myExpiredEvents.size() > 0)
                {
                    fMixedEventHolder myHolder=null;
                    fBaseEvent eb;
                    for (int x=0;x<myExpiredEvents.size();x++)
                    {
                        myHolder = (fMixedEventHolder)myExpiredEvents.elementAt(x);
                        clearKey(myHolder.getKey());
                        keyList.add (Long.valueOf(myHolder.getKey()));
                        if (hasDeleteInterest())
                        {
                            if (myHolder.getEvent()!=null)
                                eb=myHolder.getEvent();
                            else
                                eb=getEvent(myHolder);
                            if (eb != null)
                                super.del(eb,false);
                        }
                        clearCacheEvent(myHolder);
                    }
                }
                myExpiredEvents.removeAllElements();
                if (fPersistentConstants.sDebug) {
                    long stoppedTime = System.currentTimeMillis();
                    serviceTime = stoppedTime - startedTime;
                    fConstants.logger.log("EventManager > [" + getName() + "] maintainCache called " + "cacheAge=" + maxAge
                            + " expiredEvents="+tempCnt+" took "
                            + serviceTime + " ms");
                     
                }
                size = myTTLManager.maintainStore(keyList);
                if((autoDelListener != null) && !keyList.isEmpty())
                {
                    autoDelListener.eventsDeletedByManagementTask(keyList);
                }
            }
            
            return size;  
        }catch(Throwable e)
        {
            log(fLogLevel.ERROR, "Problem in maintaining cache");
            log(fLogLevel.ERROR, e);
            return -1;
        }
    }
        
    
    /**
     * Put an event into this buffered store
     * @param to the fBaseEvent to store
     * @return true if the stored successfully otherwise false
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#putEvent(com.zalvavio.foundation.io.fBaseEvent) putEvent
     */
    public synchronized boolean putEvent(fBaseEvent to)
    {
        fMixedEventHolder myHolder = null;
        boolean status = true;

        try
        {
            myHolder = writeEvent(to);  
            try {
                inmem.add(myHolder);
                if (getLastKey() < to.getKey())
                {
                     setLastEIDMemoryOnly(to.getKey());
                }
            } catch (Exception ex) {
               
                fConstants.logger.info("Replacing event "+to.getKey());

                fMixedEventHolder oldEvent = (fMixedEventHolder)inmem.get (to.getKey());
                if (oldEvent != null)
                    purgeEvents (oldEvent.getKey());
                inmem.add(myHolder);
            }
          
            if (to.getTTL() != 0)
                myTTLManager.add(myHolder);
            super.add(to);    
          
        }catch (Exception ioex)
        {
           
            log(fLogLevel.FATAL,ioex);
            status=false;
        }
        
        return status;
    }
    
    /**
     * Initiates the maintenance function on the store using the listener locked from it to notify logging
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#performMaintenance(java.lang.String, com.zalvavio.foundation.util.fMaintenanceListener) performMaintenance
     */
    public void performMaintenance (String myTempName, fMaintenanceListener myListener, fEventModifier myModifier)
    {
        long startedTime = 0;
        long serviceTime = 0;
        long prevFileSize = -1;
        long prevPercentFree = -1;
        long prevUsage = -1;
        long prevInmemSize = -1;
       
        
        
        super.performMaintenance(myTempName, myListener,myModifier);
        long myActualMoveTime = 0;
        long myGeneralTime=0;
        
        maintainCache(0);
        File fle = new File (myFileName+".mem");

        long fileSize = fle.length();
        if (fPersistentConstants.sDebug) {
            prevFileSize = fileSize;
            prevPercentFree = getPercentFree();
            prevUsage = getUsage();
            prevInmemSize = inmem.size();
            startedTime = System.currentTimeMillis();
         }
       
        
        long movedEvents = 0;
        
        String newName = myFileName;
        if (myTempName != null)
            newName=myTempName;
         
        log(fLogLevel.DEBUG, "Starting to perform maintenance, Free Space = "+getPercentFree());
        if (fPersistentConstants.sDebug) {
            myGeneralTime = System.currentTimeMillis();
        }
        File tempFile = new File(newName+"_new");
        if (fFile.exists(tempFile))
        {
            if (!fFile.delete(tempFile))
                log(fLogLevel.ERROR, "Unable to delete temp file for maintainence ");
        }
        
        boolean allowCacheSave = allowCaching;
        
        fMixedEventManager newManager = new fMixedEventManager (newName+"_new",myFactory,getLastKey());
        allowCaching = false;
        newManager.allowCaching=false;
        
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance create new man "
                    + "took "
                    + (stoppedTime - myGeneralTime) + "ms");
        }
        if (fPersistentConstants.sDebug) {
            myGeneralTime = System.currentTimeMillis();
        }
        fBaseEvent eb=null;
        fMixedEventHolder nextHolder;
        if (myListener!=null)
        {
            long nextNotification = System.currentTimeMillis()+2000;
            
            
            for(int i=0;i<inmem.size();i++)
            {
                nextHolder = (fMixedEventHolder)inmem.elementAt(i);
                boolean cacheEvent=nextHolder.hasEvent();
                
                eb=getEvent(nextHolder);
                nextHolder.setEvent(eb);
                if (!cacheEvent)
                    incrementMemoryUsage(eb);
                
                
                
                if (nextHolder.getEvent()!=null)
                {
                    try
                    {
                        if (myModifier != null)
                        {
                            eb = myModifier.modify(nextHolder.getEvent());
                            nextHolder.setEvent(eb);
                        }
                        newManager.writeEvent(nextHolder);
                        movedEvents++;
                    } catch (IOException ioex)
                    {
                        checkIOException(ioex);
                    }
                }
                
                if (nextHolder.isPersistentEvent())
                    clearCacheEvent(nextHolder);
                
                if (nextNotification<System.currentTimeMillis())
                {
                    myListener.status(this,i);
                    nextNotification = System.currentTimeMillis()+2000;
                }
            }       
            
        } else
        {
            for(int i=0;i<inmem.size();i++)
            {
                nextHolder = (fMixedEventHolder)inmem.elementAt(i);
                // store and add this event to memory usage
                boolean cacheEvent=nextHolder.hasEvent();
                
                eb=getEvent(nextHolder);
                nextHolder.setEvent(eb);
                if (!cacheEvent)
                    incrementMemoryUsage(eb);
                

                if (nextHolder.getEvent()!=null)
                {
                    try
                    {
                        if (myModifier != null)
                        {
                            eb = myModifier.modify(nextHolder.getEvent());
                            nextHolder.setEvent(eb);
                        }
                        newManager.writeEvent(nextHolder);
                        movedEvents++;
                    } catch (IOException ioex)
                    {
                        checkIOException(ioex);
                    }
                }
                if (nextHolder.isPersistentEvent())
                    clearCacheEvent(nextHolder);
            }
            
        }   
        
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance actual move "
                    + "took "
                    + (stoppedTime - myGeneralTime) + "ms");
        }
        
        try
        {
            if (fPersistentConstants.sDebug) {
                myGeneralTime = System.currentTimeMillis();
            }
            newManager.myOutputStream.flush();
            if (fPersistentConstants.sDebug) {
                long stoppedTime = System.currentTimeMillis();
                fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance newManager.outputstream.flush "
                        + "took "
                        + (stoppedTime - myGeneralTime) + "ms");
            }
        } catch (IOException ne)
        {
            checkIOException(ne);
            log(fLogLevel.FATAL,ne);
        }
        
        myStorageSpace = newManager.myStorageSpace;
        myFreeSpace=newManager.myFreeSpace;
        
        if (fPersistentConstants.sDebug) {
            myGeneralTime = System.currentTimeMillis();
        }
        newManager.close();
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance newManager.close "
                    + "took "
                    + (stoppedTime - myGeneralTime) + "ms");
        }
        allowCaching = allowCacheSave;
        
        
        
        if (fPersistentConstants.sDebug) {
            myGeneralTime = System.currentTimeMillis();
        }
        if (myMappedBuffer != null)
        {
            myMappedBuffer.close();
          }
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance unmap "
                    + "took "
                    + (stoppedTime - myGeneralTime) + "ms");
        }
        
        
        if (fPersistentConstants.sDebug) {
            myGeneralTime = System.currentTimeMillis();
        }
        closeAllIO();
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance closeAllIO "
                    + "took "
                    + (stoppedTime - myGeneralTime) + "ms");
        }
        if (fPersistentConstants.sDebug) {
            myGeneralTime = System.currentTimeMillis();
        }
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            fConstants.logger.log("EventManager > [" + getName() + "] enableBuffering "
                    + "took "
                    + (stoppedTime - myGeneralTime) + "ms");
        }
        
        String newFileName =newName+"_new"+".mem";
        File fcorrupt = new File(myFileName+".mem");
        File sourceFile = new File (newFileName);
        
         if (fPersistentConstants.sDebug) {
            myGeneralTime = System.currentTimeMillis();
        }
        if (fFile.exists(fcorrupt))
            {
                int cnt = 0;
                while (!fcorrupt.delete() && cnt < 10) 
                {
                    cnt++;
                    try
                    {
                        Thread.sleep (500);
                    }
                    catch (Exception e)
                    {
                        
                    }
                }
                if (cnt >= 10)
                    fConstants.logger.error ("Unable to delete existing store after 10 attempts");
            }
        
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            fConstants.logger.log("EventManager > [" + getName() + "] delete old file "
                    + "took "
                    + (stoppedTime - myGeneralTime) + "ms");
        }
        if(!fFile.rename(sourceFile, new File(newName+".mem")))
            log(fLogLevel.ERROR, "Unable to rename the new file");
        
        
        myFileName=newName;
        if (fPersistentConstants.sDebug) {
            myGeneralTime = System.currentTimeMillis();
        }
        reInit();
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            fConstants.logger.log("EventManager > [" + getName() + "] reinit "
                    + "took "
                    + (stoppedTime - myGeneralTime) + "ms");
        }
        myExpiredEvents.removeAllElements();
        log(fLogLevel.DEBUG, "fMixedEventManager : Finished performing maintenance, Moved Events = "+movedEvents);
        if (fPersistentConstants.sDebug) {
            long stoppedTime = System.currentTimeMillis();
            File fle1 = new File (myFileName+".mem");
            serviceTime = stoppedTime - startedTime;   
            fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance called "
                    + "prevfileSize= " + prevFileSize 
                    + " newfileSize=" + fle1.length()
                    + " percentFree=" + prevPercentFree
                    + " used=" + prevUsage
                    + " inmem size=" + prevInmemSize
                    + " Moved Events = "+movedEvents
                    + " took "
                    + (serviceTime) + "ms");
            
         }

    }
    
    /**
     * update an existing events entry in this store ..
     * @param changedEvent the modified event
     */
    
    public synchronized void updateEvent (fBaseEvent changedEvent) 
    throws fException 
    {       
        
        try
        {
            int myIdx = inmem.findIdx(changedEvent.getKey());
            
            fMixedEventHolder oldHolder = (fMixedEventHolder)inmem.elementAt(myIdx);
            removeEvent(oldHolder);
            fMixedEventHolder t=writeEvent(changedEvent);
            decrementMemoryUsage(changedEvent);
            oldHolder.setEvent(changedEvent);
            oldHolder.setCacheTime(0);
            oldHolder.setPos(t.getPos());
            oldHolder.setSize(t.getSize());

        } catch (Exception e)
        {
            throw new fException ("Event not found in store");
        }     
    }
    
    /**
     * Used to delete an event from the store. Persistent events are marked
     * as purged in the file so they are skipped on the next reload.
     * @param myCurrentEvent fMixedEventHolder
     */
    private void removeEvent (fMixedEventHolder myCurrentEvent)
    {
        if (myCurrentEvent.isPersistentEvent()) // fBaseEvent is stored in the file
        {
            // goto the logical location of this buffered item and place the status as removed so we can
            // Skip over it next file boot load.
            try {
                myFileIn.seek(myCurrentEvent.getPos());
                myFileIn.write(myPurged);
                myFreeSpace+=myCurrentEvent.getSize();
            } catch (Exception e1) {
               
                log(fLogLevel.LOG,"Failed to remove event: pos="+myCurrentEvent.getPos());
                log(fLogLevel.ERROR, e1);
            }
        }
        
        try {
            myTTLManager.remove(myCurrentEvent);
        } catch (Exception e) {
           
            log(fLogLevel.LOG,"Failed to remove event from TTL manager "+e);
            log(fLogLevel.ERROR, e);
        }
    }
    
    private fBaseEvent getEvent(fMixedEventHolder currentHolder)
    {
        //the event may have been recovered from a transaction buffer. 
        //In which case its not been persisted and the event is still ok
        if(!currentHolder.isPersistentEvent())
        {
            return currentHolder.getEvent();
        }
        
        return super.getEvent(currentHolder);
    }
    
    /**
     * Perform a mapped byte buffer update to the event ID
     */
    public synchronized void updateEventId() throws IOException
    {
        
        updateMappedId(getLastKey());
        
    }
    
    private fMixedEventHolder writeEvent (fBaseEvent newEvent) throws IOException
    { 
        long now = fTimer.getTicks();
        
        long startPos = 0;    
       
        if(newEvent.isPersistant())
        {
            startPos = myOutputStream.getByteCount();
            try
            {
                // Record the start of the chunk that we write .
                myOutputStream.writeInt(sEventData);
                myOutputStream.writeLong(fTimer.currentTimeMillis());
                // Write out the BaseEvent
                myOutputStream.writeEvent(newEvent);
                // Flush all data out.
                myOutputStream.flush();
                syncStream();
            }catch(IOException ex)
            {
                try{
                    myOutputStream.close();
                    myFileOut.close();
                }catch(Exception ent){
                    }
                myFileIn.setLength(myFileOutPtr);
                fBaseApplication.getApplication().diskSpaceError ("Failed to write event for " + myFileName + ".mem, due to error " + ex.getMessage());
                throw ex;                
            }
        } else
        {
        	updateMappedId(newEvent.getKey());
        }
        
        // Build the in mem info for this event, or event place holder
        fMixedEventHolder myHolder = new fMixedEventHolder();
        
        myHolder.setKey(newEvent.getKey());
        myHolder.setTime(now);
        
        if(newEvent.getTTL() > 0)
        {
            myHolder.setTTL(now + newEvent.getTTL());
        }else
        {
            if(myTTL > 0)
            {
                myHolder.setTTL(now + myTTL);
            }else
            {
                myHolder.setTTL(0);
            }
        }
        
        if (newEvent.isPersistant())
        {
            myHolder.setPos(myFileOutPtr);
            
            myHolder.setSize((int) (myOutputStream.getByteCount() - startPos));
            myHolder.setCacheTime(now);
            myFileOutPtr += myHolder.getSize();
            myStorageSpace+=myHolder.getSize();
        
            if (this.allowCaching)
                addToCache(myHolder, newEvent);
        } else
        {
            myHolder.setPos(-1);
            myHolder.setSize(newEvent.getSize());
            addToCache(myHolder, newEvent);
        }
        return myHolder;
        
    }
    
    private fMixedEventHolder writeEvent(fMixedEventHolder holder) throws IOException
    {
        fBaseEvent newEvent = holder.getEvent();
        
        long startPos = 0;
        if(newEvent.isPersistant())
        {
            startPos = myOutputStream.getByteCount();
        
            // Record the start of the chunk that we write .
            myOutputStream.writeInt(sEventData);
            myOutputStream.writeLong(fTimer.convertTickToMillis(holder.getTime()));
            // Write out the BaseEvent
            myOutputStream.writeEvent(newEvent);
        
            //checking the size of the stored events to compare with the read size
            long endPos = myOutputStream.getByteCount();
            long size = endPos - startPos;
            if (holder.getSize() != size)
            {
                log(fLogLevel.ERROR,"Mismatch in size between read/write of the event "+newEvent.getClass().toString()+
                        " Read size = "+holder.getSize() + " Write Size = "+size );
                holder.setSize((int)size);
            }
        }else
        {
            updateMappedId(newEvent.getKey());
        }
        
        if (newEvent.isPersistant())
        {
            if (this.allowCaching)
                addToCache(holder, newEvent);
            holder.setPos(myFileOutPtr);
            myFileOutPtr += holder.getSize();
            myStorageSpace+=holder.getSize();
        } else
        {
            holder.setPos(-1);
            holder.setSize(newEvent.getSize());
            addToCache(holder, newEvent);
       }

        return holder;
    }

    public synchronized int releaseStoreSpace(boolean status)
    {
        if (!hasCachedEvents)
            return 0;
        hasCachedEvents=false;
        long now = fTimer.getTicks();
        int cacheSpace=1000;
        
        if (status)
            cacheSpace=0;
        
        for (int loop=0;loop<inmem.size();loop++)
        {
            fMixedEventHolder myHolder = (fMixedEventHolder)inmem.elementAt(loop);
            if (myHolder.getEvent() != null)
            {
                if (myHolder.isPersistentEvent())
                {
                    if ((myHolder.getCacheTime()+cacheSpace)<now)
                    {
                        clearCacheEvent(myHolder);
                    } else
                    {
                        hasCachedEvents=true;
                    }
                } else
                {
                    myHolder.getEvent().resetCache();
                }
            }
        }
        
        return 0;
    }
   
    private void restoreEvent(fEventInputStream in) throws IOException
    {
        long pos=in.getByteCount();
        int s = in.readInt();
        switch (s)
        {
            case sEventData:
                fBaseEvent oEvent = null;
                
                
                boolean cacheState=hasCachedEvents;
                fMixedEventHolder holder = readEventFromFile(in);                
                if(holder == null) return;
                
                //stop potential problems with corrupt store files
                //We dont want old event ids to ever be reallocated or existing ones to be overwritten
                if (holder.getKey() > getLastKey())
                    setLastEIDMemoryOnly (holder.getKey());
                oEvent = holder.getEvent();
                
                holder.setPos(pos);
                holder.setSize((int) (in.getByteCount()-pos));
                
                // set life time
                if(oEvent.getTTL() != 0)
                {
                    holder.setTTL(holder.getTime() + oEvent.getTTL());
                }
                // only recover entries that have not expired
                long currentTime = fTimer.getTicks();
                try {
                    if(holder.getTTL() <= currentTime && holder.getTTL() != 0)
                    {
                        myFreeSpace+=holder.getSize();
                        myStorageSpace+=holder.getSize();
                    }else
                    {
                        myStorageSpace+=holder.getSize();
                        inmem.add(holder);
                        if(oEvent.getTTL() != 0)
                            myTTLManager.add(holder);
                        
                            super.add(oEvent);
                    }
                }catch (Exception ex)
                {
                    log(fLogLevel.ERROR, ex);
                }
                if (!(this.allowCaching && this.cacheReloadedEvents ))
                {
                    clearCacheEvent(holder);
                    hasCachedEvents=cacheState;
                }
                
                break;
            case sEventPurge:
                holder = readEventFromFile (in);
                
                if(holder == null) return;
                
                if (holder.getKey() > getLastKey())
                    setLastEIDMemoryOnly (holder.getKey());
                
                long purgedSize = in.getByteCount()-pos;
                myFreeSpace+=purgedSize;
                myStorageSpace+=purgedSize;
                
                //The purged event was loaded while reading, so remove it from the cache again
                clearCacheEvent(holder);
                
                break;
            case sEventHolder:
                //This is the beginning of a transaction buffer, we just need to skip this record
                long eventID = in.readLong();
                if (eventID > getLastKey())
                    setLastEIDMemoryOnly (eventID);
                break;
            default:
                log(fLogLevel.ERROR, "Files stream is corrupt : "+myFileName);
                break;
        }
        
    }
    
    private fMixedEventHolder readEventFromFile (fEventInputStream myStream) throws IOException
    {
        // load the event
        long nowMillis = myStream.readLong();
        fBaseEvent oEvent=myStream.readEvent();
        if (oEvent==null)
            return null;
        
        // Load the in memory details of the event
        fMixedEventHolder holder = new fMixedEventHolder();
        
        holder.setTime(fTimer.convertMillisToTick(nowMillis));
        holder.setKey(oEvent.getKey());
        if(oEvent.getTTL() > 0)
        {
            holder.setTTL(holder.getTime() + oEvent.getTTL());			 
        }else
        {
            if(myTTL >0)
            {
                holder.setTTL(holder.getTime() + myTTL);
            }else
            {
                holder.setTTL(0);
            }
        }
        addToCache (holder, oEvent);
        
        return holder;
    }
    
    private void clearCacheEvent (fBaseEventHolder myHolder)
    {
        
        fBaseEvent oEvent = myHolder.getEvent();
        if (oEvent != null)
        {
            decrementMemoryUsage(oEvent);
        
            myHolder.setEvent(null);
        }
    }
    
    private void addToCache (fBaseEventHolder myHolder, fBaseEvent oEvent)
    {
        if (oEvent!=null)
        {
            incrementMemoryUsage(oEvent);
            myHolder.setEvent(oEvent);
            hasCachedEvents=true;
        }
    }
    
    private void removeEventByKey(long key)
    {
       
        if(myIndexManager != null && myIndexManager.hasInterest() || (myDeadEventListener != null) )
        {
            fBaseEvent event = getEvent(key);
            if(event != null)
            {
                super.del(event);
            }
        }
    }
    
    private void loader()
    {
        FileInputStream iFile = null;
        fEventInputStream myReloadInputStream = null;
        
        try
        {
            
            long startTime = fTimer.getTicks();
            
            iFile = fFile.openFileInputStream(myFileName+".mem");
            myReloadInputStream = fStreamFactory.createInputStream(new BufferedInputStream(iFile),myFactory,false);
            myReloadInputStream.setMaxBufferSize(-1);
            myReloadInputStream.setMemoryExceptionHandler(new fMixedReloadExceptionHandler(myReloadInputStream));
            log(fLogLevel.INFO, "Startup: reloading file");
            setLastEIDMemoryOnly(myReloadInputStream.readLong());
            
            long fileSize = myFileIn.length(); 
            
            while (myReloadInputStream.getByteCount() < fileSize)
            {
                restoreEvent(myReloadInputStream);
            }
            
            long endTime = fTimer.getTicks()-startTime;
            float reloadRate = endTime;
            long fSize = myFileIn.length();
            
            if (endTime != 0 && fSize > 0)
            {
                reloadRate =(fSize/1024)*1000 / reloadRate;
            }
            
            if (reloadRate != 0)
            {
                log(fLogLevel.INFO, "Startup: finished reloading file events:"+ inmem.size()+" at "+reloadRate+"KB/s" );
            }else
            {
                log(fLogLevel.INFO, "Startup: finished reloading file events:"+ inmem.size());
            }
        } catch (Exception e)
        {
            setCorrupted(true);
            log(fLogLevel.FATAL,e);
            log(fLogLevel.FATAL, "Startup: finished reloading file  vents:"+ inmem.size()); 
            
        } finally
        {
            try
            {
                if (myReloadInputStream!=null)
                    myReloadInputStream.close();
            }catch (Exception ex)
            {
                
            }
            try
            {
                if (iFile!=null)
                    iFile.close();
            }catch (Exception ex)
            {
                
            }
        }
    }

    /**
     * Does this store allow memory storage/retrieval
     * 
     * @return true for yes
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#supportMemory()
     */
    public boolean supportMemory ()
    {
        return true;
    }

    /**
     * Does this store use disk storage
     * 
     * @return true for yes
     * @see com.zalvavio.foundation.persist.fAbstractEventManager#supportDisk()
     */
    public boolean supportDisk ()
    {
        return true;
    }
    
    public synchronized void validate ()
    {
        report("--------------------------------------------------------------");
        report("Info : Starting validate run on "+getName());
        //Validate the inmem vector
        report("Info : Validating in memory list");
        report("Info :   Size = "+inmem.size());
        report("Info :Expired = "+myExpiredEvents.size());
        boolean orderFail = false;
        fMixedEventHolder comp1;
        fMixedEventHolder comp2;

        for (int pos = 0; pos < inmem.size() -1; pos++)
        {
            comp1 = (fMixedEventHolder) inmem.elementAt(pos);
            comp2 = (fMixedEventHolder) inmem.elementAt(pos + 1);
            if (comp1.getKey() >= comp2.getKey())
            {
                report("Fail : SortedVector objects not in order at pos "
                                +pos+" Key1 = "
                                +comp1.getKey()
                                +" Key2 = "+comp2.getKey());
                orderFail = true;
            }
        }
        
        if (!orderFail)
        {
            report("Pass : SortedVector is in order");
        }
    
        long fileLength=0;
        try
        {
            fileLength = myFileIn.length();
        }catch (Exception ex)
        {
            report("Fail : File length through an exception,  ");
            log(fLogLevel.LOG, ex);
        }
        
        report("Info : Checking file indexing for errors");
        //Iterate through the file indexes in the vector and check content/indexing
        fMixedEventHolder currEvent;
        int realEventsFound=0;
        int invalidEvents=0;
        int invalidPointers=0;
        for (int pos = 0; pos < inmem.size();pos++)
        {
            currEvent = (fMixedEventHolder) inmem.elementAt(pos);
            if (currEvent != null)
            {
                if(fileLength < currEvent.getPos())
                {
                    report("Fail : File position for index "+pos+" exceeds file length, POS = "+
                               currEvent.getPos()+ " file length = "+fileLength );
                }else
                {
                
                    if (currEvent.isPersistentEvent())
                    {
                    
                        try
                        {
                            myBufferedInput.seek (currEvent.getPos());
                            
                            int valFound = myInputStream.readInt ();
                            
                            switch(valFound)
                            {
                                case sEventData:
                                    realEventsFound++;
                                    break;
                                case sEventPurge:
                                    report("Fail : Index "+pos+
                                               " Is a purged event ???, should not be in the memory list");
                                    invalidPointers++;
                                    break;
                                case sEventHolder:
                                    invalidEvents++;
                                    break;
                                default:
                                    invalidPointers++;
                                    report("Fail : Stream/file seems to be corrupt or input stream is out of sequence, pos="+currEvent.getPos());
                                    break;
                            }   
                        
                            long eventTime = myInputStream.readLong();
                            if(eventTime < 0)
                            {
                                report("Fail : Time stored less than 0, pos = "+currEvent.getPos());
                            }
                            
                            int fileId = myInputStream.readInt();
                            if (myFactory.getEvent(fileId)==null)
                            {
                                report("Fail : Unable to locate object type "+
                                    "stored in file ID = "+fileId+" POS = "+
                                currEvent.getPos());
                            }
                        
                        }catch (Exception ex)
                        {
                            report("Fail : myFileIn.seek through an exception, follows");
                            log(fLogLevel.LOG, ex);
                        }
                
                    }else
                    {
                        if (!currEvent.hasEvent())
                        {
                            report("Fail : We have a non-persistent event with no entry in memory");
                            invalidPointers++;
                        } else
                            invalidEvents++;
                    }
                }
            } else report("Fail : Warning: Entry at "+pos+" is null");
        }
        
        report ("Info : Read "+realEventsFound+" Persistent events in file,  "+
            invalidEvents+" places holders and "+
            invalidPointers+" in file indexing");
        
        report("Info : Finished validate run on "+getName());
        report("--------------------------------------------------------------");
    }
    
    public class fMixedReloadExceptionHandler implements fMemoryExceptionHandler
    {
        
        private final fEventInputStream myReloaderInputStream;
        public fMixedReloadExceptionHandler (fEventInputStream myInputStream)
        {
            super();
            this.myReloaderInputStream = myInputStream;
        }

        public void handleMemoryException (Throwable ex)
        {
            report("Fatal exception while loading file "+myFileName+", details follow");
            if (myReloaderInputStream != null)
            {
                report ("Current file position : "+myReloaderInputStream.getByteCount());
            }
            
            report ("Loaded  : "+inmem.size()+" events before corruption occurred");
            
            validate();
            
            report ("Renaming file from "+myFileName+" to "+myFileName+".mem_corrupt");
            report ("Please contact "+fRuntime.sCoName +" support for further information, requesting application shutdown.");
            report ("Next restart will start with an empty store.");
            closeAllIO();
            if (myReloaderInputStream != null)
                myReloaderInputStream.close();
            File fcorrupt = new File(myFileName+".mem_corrupt");
            if (fcorrupt.exists())
                fFile.delete(fcorrupt);
            fFile.rename(new File(myFileName+".mem"), fcorrupt);
            fBaseApplication.getApplication().memoryError ("Corrupt store detected, renamed for next restart");
        }
    }


}
