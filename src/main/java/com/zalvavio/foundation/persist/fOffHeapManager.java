/*
 * Keeps each event off the Java heap: the event is serialized through a shared output stream,
 * copied with Unsafe into memory from the off-heap allocator, and tracked by a holder in the
 * inherited inmem list, where it is looked up by key. Reads copy the bytes back into a reusable
 * working array and decode them with the event factory; when allowCaching is set, the decoded
 * event is kept on the holder and counted as memory usage. A ".mem" file holds the last event id
 * as an 8-byte native long at offset 0. It is written through the memory-mapped buffer while
 * active, or the random-access file otherwise, and scanned at startup to restore the last key.
 * Purge, TTL and capacity paths remove holders, pass events to delete interest and free their
 * off-heap memory; the shared streams, working array and size counter are why most methods lock
 * the manager.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.store.fStoreAttributes;
import com.zalvavio.foundation.system.memory.fOffHeapAllocator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class fOffHeapManager extends fEventManager
{
    /**
     * May be null on a JVM without Unsafe access; the main constructor then throws IOException, so
     * every later use can assume it is set.
     */
    private static final fUnSafe unsafe = fJDKHelperBase.getUnsafe();
    /**
     * Offset of element 0 inside a byte[], letting copyMemory move bytes between a Java array and
     * a raw off-heap address.
     */
    private static final long BYTE_ARRAY_OFFSET = (unsafe==null) ? 0 : unsafe.arrayBaseOffset(byte[].class);

    private final String myName;

    /**
     * Read-side pair, reset over the working array for each decode in fOffHeapEventHolder.getData,
     * so decodes must not overlap.
     */
    private final com.zalvavio.foundation.io.fByteArrayInputStream bais;
    private final com.zalvavio.foundation.io.fEventInputStream myEIS;

    /**
     * Write-side pair shared by every holder constructor; the holder resets baos after copying so
     * the next event starts from an empty stream.
     */
    private final com.zalvavio.foundation.io.fByteArrayOutputStream baos;
    private final com.zalvavio.foundation.io.fEventOutputStream myEOS;
    /**
     * Mapped view of the id file, built from myFileName and myFileIn, so it can only be made after
     * doInitialise has set them.
     */
    private final fMemoryMappedBuffer myMappedBuffer;

    // unused padding fields
    @SuppressWarnings("unused")
    private volatile long padding0, padding1, padding2, padding3, padding4, padding5, padding6;

    /**
     * Total bytes currently allocated off heap by live holders: raised in the holder constructor,
     * lowered in close, and read without the lock by getUsage and usedSpace.
     */
    private volatile long myOffHeapSize;
    /**
     * Grows to the largest event decoded so far and is reused, so smaller events don't allocate a
     * new array.
     */
    private byte[] working;
    protected RandomAccessFile myFileIn;
    private String myFileName;
    /**
     * When true, decoded and newly stored events stay on their holders and are added to memory
     * usage until cleared.
     */
    private final boolean allowCaching;

    /**
     * Takes every setting from the store attributes, including the caching flag.
     */
    public fOffHeapManager(fStoreAttributes attrs) throws IOException {
        this(attrs.getFileName(),attrs.getEventFactory(),attrs.getIndexManagement(),attrs.getTtl(),attrs.getCapacity(),attrs.isAllowCaching());

    }
    public fOffHeapManager(String aPath, fBaseEventFactory aFactory, fIndexManagement indexManagement,long myTTL, long myCapacity) throws IOException
    {
        // Starts with next id -1 and caching enabled.
        this(aPath,aFactory,indexManagement,myTTL,myCapacity,-1,true);
    }

    public fOffHeapManager(String aPath, fBaseEventFactory aFactory, fIndexManagement indexManagement,long myTTL, long myCapacity,boolean cacheEvents) throws IOException {
        this(aPath,aFactory,indexManagement,myTTL,myCapacity,-1,cacheEvents);
    }
    /**
     * Order matters: the base manager is built first, Unsafe is checked before any off-heap work,
     * the streams exist before any holder could use them, and doInitialise must run before the
     * mapped buffer because it sets the file name and handle.
     */
    public fOffHeapManager(String aPath, fBaseEventFactory aFactory, fIndexManagement indexManagement,long myTTL, long myCapacity,long startNextEid,boolean cacheEvents) throws IOException
    {
        super(fPersistentConstants.getBufferSize(), aFactory, false,indexManagement);
        if (unsafe==null) {
            throw new IOException("OffHeap> Unsafe is not accessible, unable to support OffHeap storage");
        }
        myName = aPath;
        this.myTTL = myTTL;
        // A negative capacity is stored as 0, which getFirstStoredKey treats as no limit.
        if (myCapacity<0) {
            this.myCapacity=0;
        } else {
            this.myCapacity=myCapacity;
        }
        baos = new fByteArrayOutputStream(fPersistentConstants.getBufferSize());
        myEOS = new fEventOutputStream(baos, false);

        // We'll use this for reading messages back in
        bais = new fByteArrayInputStream(new byte[1]);
        // The one-byte array is only a starting buffer; getData points bais at the working array
        // before each read.
        myEIS = new fEventInputStream(bais, -1);

        this.doInitialise(aPath, startNextEid);
        if (myFileIn==null) {
            fMemoryManager.getInstance().delMemoryUser(this);
            throw new IOException("OffHeap> Unable to open id file " + myFileName);
        }


        myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);


        this.allowCaching=cacheEvents;

    }

    /**
     * Registers with the memory manager, derives the id file name from the path plus ".mem", and
     * either restores the last key from an existing file or creates one holding startNextEid; IO
     * errors are logged, not thrown.
     */
    private void doInitialise(String aPath, long startNextEid) {
        fMemoryManager.getInstance().addMemoryUser(this);
        myFileName = parseFileName(aPath + ".mem");
        setLastEIDMemoryOnly(startNextEid); // lets make sure we are at the right pos to start with

        File dataFile = new File(myFileName);
        if (fFile.exists(dataFile)) {
            try {
                myFileIn = fFile.openRandomAccessFile(dataFile, "rw");
                //Get the File length
                long indexLen = myFileIn.length();
                long readLen = 0;
                // The file is read in 8-byte chunks and the highest id seen becomes the last key.
                // For example, a 16-byte file holding 40 then 55 ends with last key 55, so a crash
                // between writes still reloads to the largest id written.
                int n = 1;
                byte[] nums = new byte[8];
                // lets spin the file seeking for the last id, this means if we crash somehow when we write to this file we can
                // reload it to the correct position
                while (readLen < indexLen) {
                    n = myFileIn.read(nums);
                    // A short read at the tail is counted towards readLen but not decoded as an
                    // id.
                    if (n == 8) {
                        long eid = readNativeLong(nums);
                        if (eid > this.getLastKey()) {
                            setLastEIDMemoryOnly(eid);
                        }
                    }
                    readLen += n;
                }
                // Rewinds so later writes from updateMappedId land at the start of the file.
                myFileIn.seek(0);
                fConstants.logger.info("OffHeap> Channel :" + aPath + " Reloaded to Key:" + this.getLastKey());
            } catch (Exception e) {
                fConstants.logger.error(e);
            }
        } else {
            try {
                makeDirectories(dataFile);
                myFileIn = fFile.openRandomAccessFile(dataFile, "rw");
                // A new file begins with the starting id, -1 when the short constructors are used.
                myFileIn.write(writeNativeLong(startNextEid));
            } catch (Exception e) {
                fConstants.logger.error(e);
            }
        }
    }

    /**
     * Closes first so the file handle and mapped buffer are released before the file is deleted.
     */
    @Override
    public synchronized void destroy(boolean deleteFiles) {
        close();
        if (deleteFiles) {
            fFile.delete(new File(myFileName));
        }
        super.destroy(deleteFiles);
    }

    @Override
    public synchronized void close() {
        // Flushes the id file to disk with force(true) before closing it, then drains inmem,
        // closing each holder so its off-heap block is freed and myOffHeapSize drops by its
        // length.
        super.close();
        if (myMappedBuffer!=null) myMappedBuffer.close();
        fMemoryManager.getInstance().delMemoryUser(this);
        try {
            myFileIn.getChannel().force(true);
            myFileIn.close();
        } catch (IOException e) {
            fConstants.logger.warn(e);
        }
        while (inmem.size()!=0) {
            fOffHeapEventHolder holder =(fOffHeapEventHolder)inmem.remove(0);
            holder.close();
        }
    }

    /**
     * Fixed per-holder estimate of 56, from fOffHeapEventHolder.SIZE_ESTIMATE.
     */
    protected long eventHolderSizeEstimate() {
        return fOffHeapEventHolder.SIZE_ESTIMATE;
    }

    public synchronized void updateEventId() throws IOException
    {
        updateMappedId(getLastKey());
    }

    /**
     * Always overwrites the single long at offset 0, through the mapped buffer while it exists and
     * the manager is active, otherwise by seeking the file.
     */
    protected void updateMappedId(long eid) throws IOException
    {
        // lets update our index
        if (myMappedBuffer!=null && isActive) {
            myMappedBuffer.position(0);
            myMappedBuffer.put(writeNativeLong(eid));



        } else {
            myFileIn.seek(0);
            myFileIn.write(writeNativeLong(eid));
        }
    }

    @Override
    public long getUsage() {
        return myOffHeapSize;
    }

    /**
     * Applies the capacity limit when positive and the TTL when positive, then drops every
     * holder's cached decoded event; the off-heap copies remain, and the result is always 0.
     */
    public synchronized int releaseStoreSpace(boolean memoryMode) {

        long capacity = getCapacity();
        if (capacity > 0) {
            checkCapacity(capacity);
        }
        if (this.getTTL() > 0) {
            checkTTL(this.getTTL());
        }
        // lets release any cached events
        int i=0;
        while (i<inmem.size()) {
            fOffHeapEventHolder eh = (fOffHeapEventHolder)inmem.elementAt(i);
            clearCacheEvent(eh);
            i++;
        }
        return 0;
    }

    public void performSync() throws IOException {

    }

    /**
     * The holder is built first because its constructor serializes and copies the event off heap;
     * only then is it listed, passed to the base add, and its key written as the last id. Any
     * exception is logged and reported as false.
     */
    @Override
    public synchronized boolean putEvent(fBaseEvent aData) {
        try {
            fOffHeapManager.fOffHeapEventHolder eh = new fOffHeapEventHolder(aData);
            inmem.add(eh);
            super.add(aData);
            updateMappedId(aData.getKey());
            return true;
        } catch (Exception e) {
            fConstants.logger.info("OffHeap> " + e);
        }

        return false;
    }

    /**
     * Drops the cached decoded event of each holder whose stored time plus aCacheTime is before
     * the current time; the holders themselves stay, and the result is always -1.
     */
    public synchronized long maintainCache(long aCacheTime)
    {
        long ctime = fTimer.currentTimeMillis();
        // lets make sure cache items are purged
        int i=0;
        fOffHeapEventHolder eh;
        while (i<inmem.size()) {
            eh = (fOffHeapEventHolder)inmem.elementAt(i);
            if ((eh.getTime()+aCacheTime)<ctime) {
                this.clearCacheEvent(eh);
            }
            i++;
        }
        return -1;
    }

    /******************************************************************************
     * Ask the Event Manager to check TTL
     * @return number of expired events
     *****************************************************************************/
    public synchronized long checkTTL(long aTtl)
    {
        // Runs only when there are holders and auto purge is enabled; the first loop walks past
        // leading holders still inside the TTL, and returning 0 when it reaches the end means
        // nothing has expired.
        int startPurge =0;
        int endPurge =0;
        int i =0;
        fOffHeapEventHolder eh;
        long count=0;

        if (inmem.size() > 0 && myEnableAutoPurge) {
            long now = fTimer.getTicks();
            // lets find the first valid expiry time
            while (i<inmem.size() && ((eh = (fOffHeapEventHolder)inmem.elementAt(i)).getTime() + aTtl) > now) {
                endPurge = i;
                startPurge=endPurge;
                i++;
            }
            // have we gone over the end of the list signifying nothing is expired
            if (i >= inmem.size()) return 0;
            // okay lets work out how many events need to go
            while (i<inmem.size() && (eh = (fOffHeapEventHolder)inmem.elementAt(i)).getTime() + aTtl < now) {
                // The second loop counts consecutive expired holders; the keys found at startPurge
                // and endPurge bound the range handed to purgeEvents, which does not inform delete
                // listeners here.
                endPurge = i;
                count+=1;
                i++;
            }
            eh = (fOffHeapEventHolder)inmem.elementAt(startPurge);
            long start = eh.getKey();
            eh = (fOffHeapEventHolder)inmem.elementAt(endPurge);
            long end = eh.getKey();
            purgeEvents(start,end,false);
        }

       return count;
    }

    public synchronized long checkCapacity(long aMaxEvents)
    {
        if (inmem.size() > aMaxEvents)
        {
            // Takes a block of the oldest holders from the front. For example, with 10 holders and
            // aMaxEvents 8 the call is extractBlock(0,1).
            Object[] ev =inmem.extractBlock(0,(int)(inmem.size()-aMaxEvents-1));

            if (ev!=null) {
                fOffHeapEventHolder eh;
                for (int i=0;i<ev.length;i++)   {
                    eh=(fOffHeapEventHolder)ev[i];
                    if (eh!=null) {
                        if (eh.getEvent()!=null) {  // lets make sure we release any cached memory from this item
                            decrementMemoryUsage(eh.getEvent());
                            eh.setEvent(null);
                        }
                        // We need to handle deletes here as we approach
                        // the end of life for the message
                        if (this.hasDeleteInterest()) {
                            // Reload must come before close, because close frees the off-heap
                            // block that getData copies from.
                            del(reload(eh),false);
                            clearCacheEvent(eh);
                        }
                        eh.close();
                    }
                    // Clears the slot so the extracted array holds no reference to the holder.
                    ev[i]=null;
                }
            }
        }

        return getFirstStoredKey();
    }

    /**
     * Return the lowest stored event key
     * @return lowest stored event key
     */
    @Override
    public synchronized long getFirstStoredKey() {
        fOffHeapEventHolder eh;
        try
        {
            // With a capacity set and more holders than it allows, the first key is read further
            // along the list. For example, 10 holders and capacity 8 give point 1; an empty list
            // or an exception falls back to getLastKey.
            if ( inmem!=null && inmem.size()>0)
            {
                int point = 0;
                // lets assume what's in memory is all we have
                if (myCapacity!=0 && myCapacity < inmem.size()) {
                    point = inmem.size()-(int)myCapacity-1;
                }
                eh = (fOffHeapEventHolder)inmem.elementAt(point);
                if (eh!=null) return eh.getKey();
            }
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }

        return getLastKey();
    }

    /**
     * Return the highest stored event key
     * @return highest stored event key
     */
    @Override
    public synchronized long getLastStoredKey() {
        fOffHeapEventHolder eh;
        try
        {
            if ( inmem!=null && inmem.size()>0)
            {
                // The newest holder is the last element; an empty list falls back to getLastKey.
                eh = (fOffHeapEventHolder)inmem.elementAt(inmem.size()-1);
                if (eh!=null) return eh.getKey();
            }
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }

        return getLastKey();
    }

    /**
     * Purge events from in memory cache
     */
    @Override
    public synchronized int purgeEvents( long aFromEid, long aToEid)
    {
        // Delete listeners are informed for this external range purge.
        return purgeEvents(aFromEid,aToEid,true);
    }
    public synchronized int purgeEvents( long aFromEid, long aToEid,boolean informDeleteListeners)
    {
        long min = getFirstStoredKey();
        long max = getLastStoredKey();
        // A request covering every stored key empties the list in one pass and resets memory
        // usage, instead of searching for a start index.
        if (min >= aFromEid && max <= aToEid)  // lets purge everything
        {
            fConstants.logger.info("OffHeap> Purging entire channel");
            if (this.hasDeleteInterest()) {
                while (inmem.size()!=0) {
                    fOffHeapEventHolder holder = (fOffHeapEventHolder)inmem.remove(0);
                    del(reload(holder),informDeleteListeners);
                    holder.close();
                }
            } else {
                while (inmem.size()!=0) {
                    fOffHeapEventHolder holder = (fOffHeapEventHolder)inmem.remove(0);
                    holder.close();
                }
            }
            resetMemoryUsage();
            return 0;
        }

        // The range is clamped to what is stored. For example, stored keys 100 to 200 and a
        // request for 150 to 300 give min 150 and max 200; a range below or above the stored keys
        // leaves max below min and returns 0.
        if (aFromEid>min) min=aFromEid;
        if (aToEid < max) max=aToEid;
        if (max<min) return 0;
        // Initially we search for the starting point
        fOffHeapEventHolder eh = null;
        // Keys may have gaps, so min climbs one at a time until a key is found or the range runs
        // out.
        while (eh==null && min<=max)
        {
            eh = (fOffHeapEventHolder)inmem.find(min);
            if (eh ==null) ++min;
        }
        int purgeCount=0;
        if (eh!=null) {  // we have a range of evenys
            // Each step passes the event to delete interest if any, clears its cache, and moves
            // min to the next holder's key; an exception from elementAt past the end pushes min
            // beyond max to end the loop.
            int start=inmem.findIdx(min);
            int i=start;
            while (min<=max && (inmem.size()>=i)) {
                if (this.hasDeleteInterest()) {
                    del(reload(eh),informDeleteListeners);
                }
                try
                {
                    clearCacheEvent(eh);
                    eh.close();
                    // the holders are removed as one block once the loop is finished
                    i++;
                    eh = (fOffHeapEventHolder)inmem.elementAt(i);
                        if (eh!=null) {
                            min = eh.getKey();
                            ++purgeCount;
                    }
                } catch (Exception e)
                {
                    min=max+1;
                }
            }
            // i is stepped back to the last visited index so start through i can be removed as one
            // block.
            i--;
            inmem.removeBlock(start,i); // many faster to remove when we know its a block

        }
        return purgeCount;
    }



    /**
     * Reloads the event data from off-heap memory
     * @return fBaseEvent
     */
    private fBaseEvent reload(fOffHeapEventHolder aHolder) {
        // Any Throwable during decode is logged and turned into a null result, so callers receive
        // null rather than an exception.
        try {
            return aHolder.getData();
        } catch (Throwable ex) {
            fConstants.logger.warn(ex);
            // handle reload exception here
            return null;
        }
    }



    /**
     * Purge events from in memory cache
     * @param aFilter the filter to select purged events
     * @return the number of purged events
     */
    public synchronized int purgeEvents( long aFromEid, long aToEid,fFilter aFilter)
    {
        // Uses the same range clamping and start search as the range purge above.
        long min = getFirstStoredKey();
        long max = getLastStoredKey();
        if (aFromEid>min) min=aFromEid;
        if (aToEid < max) max=aToEid;
        if (max<min) return 0;
        // Initially we search for the starting point
        fOffHeapEventHolder eh = null;
        while (eh==null && min<=max)
        {
			eh = (fOffHeapEventHolder)inmem.find(min);
            if (eh ==null) ++min;
        }
        int purgeCount=0;
        if (eh!=null) {  // we have a range of evenys
            // A matching holder is removed at index i, so i then already points at the next
            // holder; a non-matching one moves i on by one.
            int i=inmem.findIdx(min);
            while ( (min<=max) && (inmem.size()>=i))
            {
                fBaseEvent bev = reload(eh);
                if (aFilter.isMatch(bev))
                {
                    // The event is only passed to del when an interested index manager or a
                    // dead-event listener exists.
                    if ((myIndexManager!=null && myIndexManager.hasInterest()) || super.myDeadEventListener != null)
                    {
                      del(bev);
                    }
                    try
                    {
                        clearCacheEvent(eh);
                        inmem.remove(i); // removed one at a time as matching events need not be contiguous
                            ++purgeCount;
                    } catch (Exception e)
                    {
                        min=max+1;
                    }
                    eh.close();
                } else i++;
                // Past the end of the list, min is pushed beyond max so the loop stops; otherwise
                // min follows the next holder's key.
                if (i<inmem.size()) eh = (fOffHeapEventHolder)inmem.elementAt(i);
                else {
                    eh=null; min=max+1;
                }
                if (eh!=null) {
                    min = eh.getKey();

                }
            }
        }
        return purgeCount;

	}

    /**
     * Return the previous key to the number specified
     * @param aAid Key
     * @return long key
     */
    public synchronized long getPreviousKey(long aAid)
    {
        // Steps one index back from the key's position; a key at index 0 gives -1.
        int i = inmem.findIdx(aAid)-1;
        if (i>-1)
        {
            return ((fOffHeapEventHolder)inmem.elementAt(i)).getKey();
        }
        return -1;
    }

    /**
     * Return the defined eid event
     * @param aKey the eid to return
     * @return fBaseEvent the event
     */
    @Override
    public synchronized fBaseEvent getEvent(long aKey)
    {
        fOffHeapEventHolder holder = (fOffHeapEventHolder)inmem.get(aKey);
        if (holder==null)
        {
            return null;
        }
        if (this.myTTL>0) {
            // An event past its TTL is purged on read when auto purge is on, and the caller sees
            // null, just as for a missing key.
            if (holder.getTime()+myTTL < fTimer.getTicks() && myEnableAutoPurge) {
                this.purgeEvents(aKey);
                return null;
            }

        }
        return reload(holder);
    }

    /**
     * Return the next set of eids inclusive of the one defined
     * @param aStartEid The eid to start at
     * @param aList an array for the response to be filled with if there are as many as the array size
     * @return number of elements added
     */
    @Override
    public synchronized int getEvents(long aStartEid,Object[] aList)
    {
        long min = getFirstStoredKey();
        long max = getLastStoredKey();

        // The start is raised to aStartEid, and a start beyond the newest key returns 0 at once.
        if (aStartEid>min) {
            min=aStartEid;
        }
        if (aStartEid > max) return 0;
        // Initially we search for the starting point
        fOffHeapEventHolder holder = null;
        while (holder ==null && min<=max && isActive)
        {
            try {
                // Takes the index of the nearest key at or after min, so a missing start key
                // begins at the next stored one; an index at or past the end stops the search.
                int aidx = inmem.findNextNearest(min);
                if (aidx<inmem.size()) holder = (fOffHeapEventHolder)inmem.elementAt(aidx);
                else min=max+1;
            } catch (Exception ex) {
                fConstants.logger.log("Failed to getEvents[] "+aStartEid);
                fConstants.logger.log(ex);
            }
            if (holder ==null) ++min;
        }

        int chksSize = aList.length;
        int chkCount =0;
        if (holder !=null) {  // we have a range of evenys
            // Fills aList from that index until the list ends or aList is full; with a TTL and
            // auto purge, expired holders are skipped without using a slot.
            int i=inmem.findIdx(holder.KEY);
            while ((i<inmem.size()) && (chkCount<chksSize))
            {
                holder = (fOffHeapEventHolder)inmem.elementAt(i);
                if (this.myTTL>0) {
                    if (holder.getTime() + myTTL >= fTimer.getTicks() || !myEnableAutoPurge) {
                        aList[chkCount]=reload(holder);
                        chkCount++;
                    }
            } else {
                    aList[chkCount]=reload(holder);
                    chkCount++;
                }

                i++;
            }
        }
        return chkCount;

    }

	/**
     * Return the event time stored
     * @param aKey the key to return the time stored at
     * @return the event time stored
     */
    public long getEventTimeStored(long aKey) throws com.zalvavio.foundation.base.fException
    {
        fOffHeapManager.fOffHeapEventHolder holder = null;
        // Only the lookup needs the lock; the time is read from the holder afterwards, and a
        // missing key gives 0.
        synchronized(this) {
            holder=(fOffHeapManager.fOffHeapEventHolder)inmem.get(aKey);
        }
        if(holder!=null) return (holder.getTime());
        return 0;
    }

    /**
     * Does a defined eid event exist
     * @param aKey the eid to look for
     * @return true if the event exists
     */
    public synchronized boolean containsEvent(long aKey)
    {
        return (inmem.get(aKey)!=null);
    }

    public long size() {
        return inmem.size();
    }

    public long usedSpace()
    {
        // Same value as getUsage: bytes currently held off heap.
        return myOffHeapSize;
    }

    public String getName() {
        return myName;
    }

    @Override

    public void performMaintenance() {
        releaseStoreSpace(true);
    }

    public void performMaintenance(String filterId) {
        performMaintenance();
    }

    public void performMaintenance(fMaintenanceListener listener) {
        performMaintenance();
    }

    public void performMaintenance(fEventModifier modifier) {
        performMaintenance();
    }

    public void performMaintenance(String filterId, fMaintenanceListener listener,
                                    fEventModifier modifier)
    {
        performMaintenance();
    }

    public boolean supportCaching() {
       // Reports false whatever allowCaching is set to.
       return false;
    }

    /**
     * Based on the event Id purge old event and put the new one with the same Id
     * @param aEvent the new event
     */
    public synchronized void updateEvent(fBaseEvent aEvent)
            throws fException
    {
        // The old event with the same key is purged first so the store holds only the new one
        // after putEvent.
        purgeEvents(aEvent.getKey());
        putEvent(aEvent);
    }

    @Override
    public long getPercentFree()
    {
        // Always reports 0.
        return 0;
    }

    /**
     * Purge Event from in memory cache with the given key
     */
    public synchronized int purgeEvents(long aEvent) {
        // Removes by key; the event is decoded only when an index manager or dead-event listener
        // wants it, and before close frees its memory. Returns 1 when a holder was removed, else
        // 0.
        fOffHeapEventHolder eh = (fOffHeapEventHolder)inmem.remove(aEvent);
        if (eh!=null)
        {
            if ((myIndexManager!=null && myIndexManager.hasInterest()) || super.myDeadEventListener != null)
            {
                fBaseEvent ev = reload(eh);
                if (ev!=null) del(ev);
            }
            clearCacheEvent(eh);
            eh.close();
            return 1;
        }
        return 0;
    }

    /**
     * Detaches the decoded event and subtracts it from memory usage; the holder keeps its off-heap
     * copy, so getData can decode it again.
     */
    private void clearCacheEvent(fBaseEventHolder eh) {
        fBaseEvent ev = eh.getEvent();
        if (ev!=null) {
            decrementMemoryUsage(ev);
            eh.setEvent(null); // we loose our connection to memory here, cos this is a place holder and the data lives off heap
        }
    }

    /**
     * Counts the event in memory usage and attaches it, so getData returns it without copying.
     */
    private void addToCache(fBaseEventHolder eh,fBaseEvent ev) {
        if (ev!=null) {
            incrementMemoryUsage(ev);
            eh.setEvent(ev);
        }
    }

    /**
     * Declares disk support and no memory support.
     */
    public boolean supportMemory() {
       return false;
    }

    public boolean supportDisk() {
        return true;
    }

    /**
     * Inner class because it uses the manager's shared streams, working array, allocator total and
     * caching flag; it holds only key, type, length, time and a raw address.
     */
    public class fOffHeapEventHolder extends fBaseEventHolder
    {
        public static final int SIZE_ESTIMATE = 56;

        private final long KEY;
        private final long myAddress;
        private final int myEventType;
        private final int myLength;


        public fOffHeapEventHolder(fBaseEvent event) throws IOException
        {
            // The event type id is kept so getData can ask the factory for an empty event of the
            // same kind.
            myEventType=event.getId();
            KEY = event.getKey();
            this.TIME = fTimer.getTicks();
            event.writeExternal(myEOS);
            myEOS.flush();
            // The stream's own array is used without copying, and only its first len() bytes are
            // valid, so exactly myLength bytes are allocated and copied.
            byte[] bytes = baos.toByteArrayNoCopy();
            myLength = baos.len();
            try {
                myAddress = fOffHeapAllocator.getAllocator().allocateMemory(myLength);
                unsafe.copyMemory(bytes, BYTE_ARRAY_OFFSET,null,myAddress,myLength);
                myOffHeapSize +=myLength;
                if (allowCaching) {
                    addToCache(this,event);
                }
            } finally {
                // The finally block always resets baos, so a failed copy does not leave bytes for
                // the next event.
                baos.reset();
            }
        }

        public fBaseEvent getData() throws java.io.IOException
        {
            if (anEvent==null)
            {
                // working grows only when an event is larger. For example, decoding 120 bytes and
                // then 80 bytes keeps the 120-byte array, and bais is limited to 80.
                if (working == null || this.myLength > working.length) {
                    working = new byte[this.myLength];
                }
                unsafe.copyMemory(null,myAddress,working,BYTE_ARRAY_OFFSET,myLength);
                bais.reset(working, myLength);

                // Create a new event of the correct type
                anEvent = myFactory.getEvent(this.myEventType);
                // Now read its contents
                anEvent.readExternal(myEIS);
                // With caching on, the decoded event stays attached and counted until
                // clearCacheEvent removes it.
                if (allowCaching) {
                    addToCache(this,anEvent);
                } else {
                    fBaseEvent ev = anEvent;
                    anEvent = null;
                    return ev;
                }
            }
            return anEvent;
        }

        public void close() {
            // Subtracts the length and frees the block; the decoded event is dropped without
            // adjusting memory usage, which callers do first with clearCacheEvent.
            myOffHeapSize -=myLength;
            fOffHeapAllocator.getAllocator().freeMemory(myAddress,myLength);
            this.anEvent = null;
        }

        public long getKey()
        {
            return KEY;
        }

        public long getPos()
        {
            // Events have no file position here, so this is always 0.
            return 0;
        }

        public int getSize()
        {
            return myLength;
        }

        @Override
        public long getTime()
        {
            return TIME;
        }
    }
}
