/*
 * Holds events in an ordered in-memory container of fReliableEventHolder entries and keeps a
 * running total of their sizes. When storeKey is set, it also writes event keys as 8-byte values
 * into a small ".mem" id file so that a restart can resume from the highest key. The constructors
 * call doInitialise, which scans or creates that file, and only then map the file, because the
 * mapping needs the file that doInitialise opened. putEvent and updateEventId write keys into a
 * ring of 100 slots, using myResetCount to wrap. releaseStoreSpace applies the capacity and TTL
 * limits through checkCapacity and checkTTL, which drop the oldest entries.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fReliableEventHolder;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class fReliableEventManager extends fEventManager
{
	/**
	 * Number of 8-byte key slots in the id file ring; the mapped region is longSize*maxCount = 800
	 * bytes.
	 */
	private static final int maxCount = 100;
    private static final int longSize = 8;
    private fMemoryMappedBuffer myMappedBuffer;
    private RandomAccessFile myFile;
    private String myFileName;
    /**
     * Sum of getSize() of the held events; it rises in putEvent and falls in every purge path, and
     * getUsage and usedSpace report it.
     */
    private long myStorageSpace;
    /**
     * Starts at 10, so the first wrap back to slot 0 comes after 90 key writes; after that, one
     * comes every 100 writes (the count runs 1..100 and then resets).
     */
    private int myResetCount = 10;
    private boolean doStoreKey = true;
    
    public fReliableEventManager(fStoreAttributes attr, boolean storeKey)
    {
        this(attr.getFileName(), storeKey, attr.getInitialID(), attr.getIndexManagement(), attr.getTtl(), attr.getCapacity());
    }

    /**
     * An initial id of -1 means keys reloaded from an existing id file, or the first added event
     * keys, set the starting point.
     */
    public fReliableEventManager(String name, boolean storeKey) {
        this(name, storeKey, -1);
    }
    
    public fReliableEventManager(String name, boolean storeKey, long initialID) 
    {
        // Maps the id file only after doInitialise has opened myFile; without storeKey there is no
        // id file and no mapping.
        super((fPersistentConstants.getPageSize()), null, false);
        
        doInitialise(name, storeKey, initialID);
        if (storeKey) {
            myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFile, longSize*maxCount);
        }
        else {
            myMappedBuffer = null;
        }
    }
    
   
    public fReliableEventManager(String name, boolean storeKey, long initialID, fIndexManagement fim, long ttl, long capacity) 
    {
       super((fPersistentConstants.getPageSize()), null, false, fim);
       
       // TTL and capacity are assigned before doInitialise, so they are already set when the id
       // file is read.
       myTTL = ttl;
       myCapacity = capacity;
       
       doInitialise(name, storeKey, initialID);
       if (storeKey) {
           myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFile, longSize*maxCount);
       }
       else {
           myMappedBuffer = null;
       }
    }

    private void doInitialise(String name, boolean storeKey, long initialID)
    {
        // Registers with the memory manager; close removes this registration again.
        fMemoryManager.getInstance().addMemoryUser(this);
        myStorageSpace = 0;
        myFile = null;
        doStoreKey = storeKey;
        
        myFileName = parseFileName(name + ".mem");
        // The initial id is the floor; the scan below only raises the last key when the file holds
        // a larger value.
        setLastEIDMemoryOnly(initialID);
        if (doStoreKey) {
            try {
                File file = new File(myFileName);
                if (fFile.exists(file)) {
                    myFile = fFile.openRandomAccessFile(file, "rw");
                    long sz = myFile.length();
                    
                    byte[] longArr = new byte[longSize];
                    // Reads the whole file as consecutive 8-byte keys and keeps the largest one,
                    // because ring slots are overwritten out of order after wrapping.
                    for (long i = 0; i < sz; ) {
                        myFile.read(longArr);
                        long key = readNativeLong(longArr);
                        if (key > getLastKey()) {
                            setLastEIDMemoryOnly(key);
                        }
                        i+=longSize;
                    }
                    // Rewinds so that the first later write lands at offset 0 and does not append
                    // past the old slots.
                    myFile.seek(0);
                    fConstants.logger.info("fReliableEventManager: Channel :"+name + " Reloaded to Key:" + getLastKey());
                    
                }
                else {
                    makeDirectories(file);
                    myFile = fFile.openRandomAccessFile(file, "rw");
                    // A new file starts with initialID in its first slot, so a restart before any
                    // event still recovers that id.
                    myFile.write(writeNativeLong(initialID));
                    
                }
            }
            catch (Exception e) {
                // Any I/O failure here is only logged, so construction still completes.
                fConstants.logger.error(e);
            }
        } 
        
        
    }
    
    public synchronized void destroy(boolean removeFiles)
    {
        // Closes first so the file handle is released before the id file is deleted.
        close();
        if (removeFiles) {
            File file = new File(myFileName);
            if (!file.delete()) {
                fConstants.logger.debug("File " + file.toString() + " exists but unable to delete");
            }
        }
        
        super.destroy(removeFiles);
    }
    
    /**
     * Does work only while isActive; it flushes and closes the id file after releasing the mapping
     * and the held entries.
     */
    public synchronized void close()
    {
        if (isActive) {
            super.close();
            if (myMappedBuffer!= null) {
                myMappedBuffer.close();
            }
            fMemoryManager.getInstance().delMemoryUser(this);
             inmem.removeAllElements();
            if (myFile != null) {
                try {
                	// force(true) pushes the file content and metadata to disk before closing, so
                	// the last written key survives.
                	myFile.getChannel().force(true);
                	myFile.close();
                } catch (Exception e) {
                    fConstants.logger.log("fReliableEventManager: Failed to close random access file : " + myFileName);
                }
            }
        }
    }

    protected long eventHolderSizeEstimate()
    {
        return fReliableEventHolder.SIZE_ESTIMATE;
    }

    /**
     * Writes the current last key into the next ring slot, with the same wrap rule as putEvent.
     * When inactive, the write goes through myFile even if a mapping exists.
     */
    public synchronized void updateEventId() throws IOException {
        if (doStoreKey) {
            try {
            	myResetCount++;
            	// Example: at myResetCount 100 the next call makes it 101, which resets it to 1
            	// and rewinds to slot 0 before writing.
            	if (myResetCount > maxCount) {
            		myResetCount = 1;
            		if (isActive) {
            			if (myMappedBuffer != null) {
            		        myMappedBuffer.position(0);
            			}
                        else {
                        	myFile.seek(0);
                        }
            		}
            		else {
            			myFile.seek(0);
            		}
            	}	
            	
            	if (isActive) {
            		if (myMappedBuffer != null) {
            		    myMappedBuffer.put( writeNativeLong((getLastKey())));
            		}       
            		else {
                		myFile.write(writeNativeLong(getLastKey()));        		
            		}
            	}
            	else {
            		myFile.write(writeNativeLong(getLastKey()));
            	}
            }
            catch (Exception e) {
                fConstants.logger.error(e);
            }
        }
        
    }

    public long getUsage()
    {
        return myStorageSpace;
    }

    // we can cap the fReliableEvent if needed
    public synchronized int releaseStoreSpace(boolean storeOverrun)
    {
        long capacity = getCapacity();
        if (capacity > 0) {
            checkCapacity(capacity);
        }
        if (getTTL() > 0)
        {
            checkTTL(getTTL());
        }
        for (int i = 0; i < inmem.size(); i++) {
            fReliableEventHolder feh = (fReliableEventHolder) inmem.elementAt(i);
            if (feh.getEvent() != null) {
                feh.getEvent().resetCache();  //clear any cached data
            }
        }
        return 0;
    }
    
    public synchronized boolean putEvent(fBaseEvent evt)
    {
        // The size is counted before the add, and failures of the add are swallowed, so the totals
        // can include an event that was not stored.
        myStorageSpace += evt.getSize();
        incrementMemoryUsage(evt);

        
        fReliableEventHolder holder = new fReliableEventHolder(evt);
        try {
            inmem.add(holder);
            super.add(evt);
        }
        catch(Exception e) {
            
        }
        
        // The key is recorded after the event is held. When mapped but inactive, nothing is
        // written, yet the counter still advances.
        if (doStoreKey) {
            try {
            	myResetCount++;
            	
            	if (myResetCount > maxCount) {
            		
            		myResetCount = 1;
            		if (myMappedBuffer != null) {
	                    if (isActive) {
	                    	myMappedBuffer.position(0);
	                    }
            		}
                        else {
                        	myFile.seek(0);
                        }
            	}	
            	if (myMappedBuffer != null) {
	            	if (isActive) {
	                    myMappedBuffer.put(writeNativeLong(evt.getKey()));
	            	}
            	}
            	else {
            		myFile.write(writeNativeLong(evt.getKey()));
            		
            	}
            }
            catch (Exception e) {
                fConstants.logger.error(e);
            }
        }
        
        return true;
    }
    
    public synchronized long maintainCache(long targetCacheSize)
    {
       // Cache maintenance does nothing here; -1 is the fixed result.
       return -1;
    }

    /**
     * Entries are in key order with their stored times. The first loop steps past entries whose
     * time plus TTL is still ahead of now, and the second counts the run of expired entries after
     * them. The key range between the recorded indices is then purged with purge=false. It returns
     * 0 when nothing is stored, auto-purge is off, or no expired entry is found.
     */
    public synchronized long checkTTL(long inTTL)
    {        
        long count  =0;
        if ((inmem.size() > 0) && myEnableAutoPurge) {
            int index1 = 0;
            int index2 = 0;
            int count2 = 0;
            long currTime = fTimer.getTicks();
            while ((count2 < inmem.size()) && (((fReliableEventHolder)inmem.elementAt(count2)).getTime()+inTTL > currTime)) {
                index2 = index1 = count2;
                count2++;
            }
            // Every entry is still live, so nothing is purged.
            if (count2 >= inmem.size()) {
                return 0;
            }
            while ((count2 < inmem.size()) && (((fReliableEventHolder)inmem.elementAt(count2)).getTime()+inTTL < currTime)) {
                index2 = count2;
                count2++;
                count++;
            }  
            purgeEvents(((fReliableEventHolder)inmem.elementAt(index1)).getKey(), ((fReliableEventHolder)inmem.elementAt(index2)).getKey(), false);
        }
        return count;
    }
    /**
     * Drops the oldest entries from the front until the size equals the capacity. Example: 120
     * held with capacity 100 gives toRemove 20, which extracts indices 0..19 and subtracts their
     * sizes from myStorageSpace.
     */
    public synchronized void checkCapacity(long inCapacity)
    {
        if (inmem.size() > inCapacity) {
            int toRemove= (int)((inmem.size()-inCapacity));
            Object[] deleted = inmem.extractBlock(0, toRemove-1);
            int totalSize=0;
            if (deleted != null) {
                for (int i = 0; i < deleted.length; i++) {
                    fReliableEventHolder feh = (fReliableEventHolder) deleted[i];
                    if (feh != null) {
                        totalSize += feh.getSize();
                        if (feh.hasEvent()) {
                            decrementMemoryUsage(feh.getEvent());     //clear memory reference count
                        }
                        // Deleted events are handed to del only when something has registered
                        // delete interest.
                        if (this.hasDeleteInterest()) {
                            del(feh.getEvent(),false);
                        }
                    }
                    deleted[i] = null;
                }
            }
            myStorageSpace -= totalSize;
        }
    }

    public synchronized int purgeEvents(long startKey, long endKey)
    {
        return purgeEvents(startKey, endKey, true);
    }
    
    /**
     * Removes every held entry whose key lies in [startKey, endKey] and returns how many were
     * removed. The purge flag is passed on to del.
     */
    public synchronized int purgeEvents(long startKey, long endKey, boolean purge)
    {
        fReliableEventHolder toRemove;
        long startPurge = startKey;
        long endPurge = endKey;
        long start = getFirstStoredKey();
        long end = getLastStoredKey();
        
        // A range that covers every stored key clears everything at once and resets the memory and
        // storage totals.
        if ((start >= startPurge) && (end <= endPurge))  {
            fConstants.logger.info("fReliableEventManager: Purging entire channel");
            if (this.hasDeleteInterest())
            {
                for (int i=0; i < inmem.size(); i++) {
                    del(((fReliableEventHolder)inmem.elementAt(i)).getEvent(), purge);
                }
            }
            int removed = inmem.size();
            inmem.removeAllElements();
            resetMemoryUsage();
            myStorageSpace = 0;
            return (removed);
        }
         
        int count=0;
        // does not matter what we start with - just make sure we have the lowest key we can find first
        if (startPurge < start) {
            startPurge = start;
        }
        if (endPurge > end) {
            endPurge = end;
        }
        
        // If we have gone beyond the end - do nothing
        if (endPurge < startPurge) {
            return 0;
        }
        
        toRemove = null;
        // Keys can have gaps, so this steps up one key at a time until it hits a key that is held
        // or passes endPurge.
        while (toRemove == null && startPurge <= endPurge) {
            toRemove =(fReliableEventHolder) inmem.find(startPurge);
            if (toRemove == null) {
                startPurge++;
            }
        }
 
        if (toRemove != null) {
            final int idx = inmem.findIdx(startPurge);    //returns index to our first found element
            int i = idx;
            // Walks forward by index, not by key, so gaps inside the range cost nothing. Example:
            // held keys 5..20 and range 8..12 start at the index of 8, stop when key 13 is
            // reached, and then remove five entries.
            while (toRemove != null && toRemove.getKey() <= endPurge) {
                if (this.hasDeleteInterest()) {
                    del(toRemove.getEvent(),purge);
                }
                decrementMemoryUsage(toRemove.getEvent());
                myStorageSpace -= toRemove.getSize();
                count++;
                i++;
                toRemove = (i < inmem.size()) ? (fReliableEventHolder) inmem.elementAt(i) : null;
            }
            //we incremented i to get the last object element but we removeBlock inclusive of the last object to purge
            i--;
            inmem.removeBlock(idx, i);
        }
        
        return (count);
    }
    
    /**
     * Like the range purge, but removes only the events in the range that the filter matches, and
     * returns that count.
     */
    public synchronized int purgeEvents(long startKey, long endKey, fFilter filter)
    {
        fReliableEventHolder toRemove;
        
        long start = getFirstStoredKey();
        long end = getLastStoredKey();
        long startPurge = startKey;


        
        // does not matter what we start with - just make sure we have the lowest key we can find first
        if (startPurge < start) {
            startPurge = start;
        }
        if (endKey > end) {
            endKey = end;
        }
        
        // If we have gone beyond the end - do nothing
        if (endKey < startPurge) {
            return 0;
        }
        
        toRemove = null;
        while (toRemove == null && startPurge <= endKey) {
            toRemove =(fReliableEventHolder) inmem.find(startPurge);
            if (toRemove == null) {
                startPurge++;
            }
        }

        int count = 0;
        if (toRemove != null) {
            int i = inmem.findIdx(startPurge);    //returns index to our first found element
            // A matching entry is removed at index i without advancing, because later entries
            // shift down into i. A non-matching entry advances i. startPurge tracks the next key
            // so that the loop ends once keys pass endKey.
            while (startPurge <= endKey && inmem.size() >= i) {
                if (filter.isMatch(toRemove.getEvent()))
                {
                    if ((myIndexManager!= null && myIndexManager.hasInterest()) || super.myDeadEventListener != null) {
                         del(toRemove.getEvent());
                    }
                    try {
                         inmem.remove(i);
                         count ++;
                         myStorageSpace -= toRemove.getSize();
                         decrementMemoryUsage(toRemove.getEvent());
                    }
                    catch (Exception e) {
                        // If a remove fails, pushing startPurge past endKey stops the loop.
                        startPurge = endKey + 1;
                    }
                }
                else
                {
                    i++;
                }
                if (i < inmem.size()) {
                    toRemove = (fReliableEventHolder)inmem.elementAt(i);
                }
                else
                {
                   toRemove = null;
                   startPurge = endKey +1;
                }
                if (toRemove != null) {
                    startPurge = toRemove.getEvent().getKey();
                }
                
            }
        }
        
        return (count);
    }

    /**
     * Returns the key held just before the given key's position, or -1 when there is no earlier
     * entry.
     */
    public long getPreviousKey(long key)
    {
        int idx = (inmem.findIdx(key)) - 1;
        
        if (idx > -1)
        {
            return ((fReliableEventHolder) inmem.elementAt(idx)).getEvent().getKey();
        }
        return -1;
    }

    public synchronized fBaseEvent getEvent(long key)
    {
        fReliableEventHolder rel = (fReliableEventHolder) inmem.get(key);
        
        if (rel == null) return null;
        // An expired entry is removed and hidden only when auto-purge is on; otherwise it is still
        // returned.
        if (myTTL > 0) {
            if (rel.getTime()+myTTL < fTimer.getTicks())
            {
                if (myEnableAutoPurge)
                {
                    purgeEvents(key);
                    return null;
                }
            }
        }
        
        return rel.getEvent();
    }

    /**
     * Fills events with held events whose keys start at the first stored key at or after startKey,
     * up to events.length entries, and returns how many were filled.
     */
    public synchronized int getEvents(long startKey, Object[] events)
    {
        fReliableEventHolder element=null;
        long start = getFirstStoredKey();
        long end = getLastStoredKey();
        if (startKey > start) {
            start = startKey;
        }
        if (startKey > end) {
            return 0;
        }
        element = null;
        while (element == null && start <= end && isActive) {
            try {
                // findNextNearest returning the container size means no key at or after start
                // exists, so start is pushed past end to stop.
                int result = inmem.findNextNearest(start);
                if (result < inmem.size()) {
                    element = (fReliableEventHolder) inmem.elementAt(result);
                }
                else {
                    start = end+1;
                }
            }
            catch (Exception e) {
                fConstants.logger.log("Failed to getEvents[] " + startKey);
                fConstants.logger.log(e);
            }
            if (element == null) {
                start++;
            }
        }
        int i=0;
        int length = events.length;
        if (element != null) {
            int idx = inmem.findIdx(element.getKey());
            while (idx < inmem.size() && i < length) {
                element =(fReliableEventHolder) inmem.elementAt(idx);
                
                // With auto-purge on, expired entries are skipped but left in place; they take no
                // output slot.
                if (myTTL > 0) {
                    if (element.getTime()+myTTL < fTimer.getTicks() && myEnableAutoPurge) 
                    {
                        idx++;
                        continue;
                    }
                }
                events[i++] = element.getEvent();
                idx++;
            }
        }
        return i;
    }

    public long getEventTimeStored(long key) throws fException
    {
        fReliableEventHolder feh = null;
        // Only the lookup is synchronized; a missing key gives 0 rather than an exception.
        synchronized (this) {
            feh = (fReliableEventHolder) inmem.get(key);
        }
        if (feh != null) {
            return (feh.getTime());
        }
        return (0);
    }

    public synchronized boolean containsEvent(long key)
    {
        return inmem.get(key) != null;
    }


    /**
     * Number of held entries, not bytes; usedSpace gives the byte total.
     */
    public long size()
    {
        return inmem.size();
    }

    public long usedSpace()
    {
        return myStorageSpace;
    }



    public void performSync() throws IOException
    {

    }

    public String getName()
    {
        return myFileName;
    }

    public void performMaintenance()
    {

    }

    public void performMaintenance(fMaintenanceListener listen)
    {

    }

    /**
     * Moves the id file to maintenanceDir + ".mem". It releases the mapping, closes and deletes
     * the old file, and reopens at the new path, mapped again if it was mapped before. On failure
     * it reopens the old path with the last key. getName then returns the new path.
     */
    public synchronized void performMaintenance(String maintenanceDir)
    {
        if (maintenanceDir != null) {
            boolean mapped = ((myMappedBuffer != null) ? true : false);
            try {
                if (myFile != null) {
                    if (myMappedBuffer != null) {
                        myMappedBuffer.close();
                    }
                    myFile.close();
                    File file = new File(myFileName);
                    if (fFile.exists(file)) {
                        if (!file.delete()) {
                            fConstants.logger.debug("File " + file.toString() + " exists but unable to delete");
                        }
                    }
                    openWithLastKey(maintenanceDir + ".mem", mapped);
                }
            }
            catch (Exception e) {
                fConstants.logger.error(e);
                try {
                    myFile.close();
                    openWithLastKey(myFileName, mapped);
                }
                catch (Exception ex) {
                    fConstants.logger.error(ex);
                }
            }
        }
    }

    /** Opens aFileName as the id file, writes the last key into it and maps it again when it was mapped */
    private void openWithLastKey(String aFileName, boolean mapped) throws IOException
    {
        myFile = fFile.openRandomAccessFile (aFileName, "rw");
        myFileName = aFileName;
        myFile.write(writeNativeLong(getLastKey()));

        if (mapped) {
            myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFile, longSize*maxCount);
        }
    }

    public void performMaintenance(fEventModifier changer)
    {

    }

    public void performMaintenance(String maintenanceDir, fMaintenanceListener listen, fEventModifier changer)
    {

    }

    public boolean supportCaching()
    {
        return false;
    }

    /**
     * Replaces the held event and resets its stored time, so its TTL starts again from now. Any
     * failure of the lookup is reported as "Event not found in store".
     */
    public synchronized void updateEvent(fBaseEvent event) throws fException
    {
        try {
            int idx = inmem.findIdx(event.getKey());
            fReliableEventHolder evtHldr = (fReliableEventHolder) inmem.elementAt(idx);
            evtHldr.setEvent(event);
            evtHldr.setTime(fTimer.getTicks());
        }
        catch (Exception e) {
            throw new fException("Event not found in store");
        }
    }

    public long getPercentFree()
    {
        return (0);
    }

    /**
     * Removes a single key and returns 1 if it was held, else 0. del is called only when an index
     * manager has interest or a dead event listener is set.
     */
    public synchronized int purgeEvents(long eid)
    {
        fReliableEventHolder holder = (fReliableEventHolder) inmem.remove(eid);
        
        if ((myIndexManager != null && myIndexManager.hasInterest()) || super.myDeadEventListener != null) {
            if (holder != null) {
                fBaseEvent be = holder.getEvent();
                if (be != null) {
                    del(be);
                }
            }
        }
        
        if (holder != null) {
            fBaseEvent be = holder.getEvent();
            if (be != null) {
                decrementMemoryUsage(be);    //clear memory reference count
            }
            myStorageSpace -= holder.getSize();
            return 1;
        }
        return 0;
    }
    public boolean supportsCaching()
    {
        return false;
    }
	/**
	 * Events are kept in memory only; the id file stores keys, not events, which is why
	 * supportDisk reports false.
	 */
	@Override
	public boolean supportMemory() {
		return true;
	}
	@Override
	public boolean supportDisk() {
		return false;
	}
}
