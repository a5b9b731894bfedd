package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.event.fMultiFileStoreTempEventHolder;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Foundation persistent storage implementation, this class is responsible for
 * managing a set fMultiFileStores. Each store has a set number of events, by
 * spreading the events into several stores it is possible to more quickly
 * delete events once they are no longer required rather than performing vacuum
 * operations.
 */
public class fMultiFileStoreManager extends fEventManager
{

    private static final int sStoreLastKey = 0;
    private static final int sStoreStatePos = 8;
    private static final int sStoreVersion = 16;
    private static final int sStoreSizePos = 24;
    private static final int sStoreHeaderSize = 32;
    private static final long sOpened = 4537968240197507602L;
    private static final long sClosed = -4537968240197507603L;
    private static final double sVersion = 1.0;
    private static final String sStateFile = "state.mem";
    private static final StoreComparator sStoreComparator = new StoreComparator();
    private static final FileFilter sFileFilter = new FileFilter();
    private static final int SPINDLE_MINIMUM_THRESHOLD = 1000;

    private volatile String myFileName;
    private final ArrayList<fMultiFileStore> myStore;

    private final MultiFileStoreDeleteListener myListener;
    private final int myEventsPerStore;
    private final boolean myDiskOnly;
    private final fEventCacheFactory.CACHE_TYPE myCacheType;
    private volatile RandomAccessFile myStoreState;
    private volatile fMemoryMappedBuffer myStateMap;
    private fMultiFileStoreListener myRecoveryListener = null;
    private long myNumberOfEvents = -1;
    private long myEarliestTTL = 0L;

    /**
     * Create a new fileMultiStore manager.
     * 
     * @param aAttrs
     * @param aDiskOnly If set to true events are kept on disk only and are not
     *            counted as memory usage.
     * @throws IOException
     */
    public fMultiFileStoreManager(fStoreAttributes aAttrs, boolean aDiskOnly) throws IOException
    {
        this(aAttrs.getFileName(), aAttrs.getEventFactory(), aAttrs.getInitialID(), aAttrs.getIndexManagement(), aAttrs.getTtl(), aAttrs.getCapacity(), aDiskOnly, aAttrs
                .getEventsPerSpindle(), aAttrs.isAllowCaching());
    }

    /**
     * Create a new fileMultiStore manager
     * 
     * @param aFileName the location folders of the stores should be created
     * @param aFactory
     * @param aLastEvent
     * @param aManagement indicates if we are interested in queue state
     * @param aTTL
     * @param aCapacity the number of events the store should contain
     * @param aDiskOnly If set to true events are kept on disk only and are not
     *            counted as memory usage.
     * @param aEventPerStore the number of events the store should contain
     * @throws IOException
     */
    public fMultiFileStoreManager(String aFileName, fBaseEventFactory aFactory, long aLastEvent, fIndexManagement aManagement, long aTTL, long aCapacity, boolean aDiskOnly, int aEventPerStore) throws IOException
    {
        this(aFileName, aFactory, aLastEvent, aManagement, aTTL, aCapacity, aDiskOnly, aEventPerStore, false);
    }

    /**
     * Create a new fileMultiStore manager
     * 
     * @param aFileName the location folders of the stores should be created
     * @param aFactory
     * @param aLastEvent
     * @param aManagement indicates if we are interested in queue state
     * @param aTTL
     * @param aCapacity the number of events the store should contain
     * @param aDiskOnly If set to true events are kept on disk only and are not
     *            counted as memory usage.
     * @param aEventPerStore the number of events the store should contain
     * @param isCacheNeeded If set to true an in-memory cache will be used on top
     *            of the disk store
     * @throws IOException
     */
    public fMultiFileStoreManager(String aFileName, fBaseEventFactory aFactory, long aLastEvent, fIndexManagement aManagement, long aTTL, long aCapacity, boolean aDiskOnly, int aEventPerStore, boolean isCacheNeeded)
        throws IOException
    {
        this(aFileName, aFactory, aLastEvent, aManagement, aTTL, aCapacity, aDiskOnly, aEventPerStore, isCacheNeeded, true);
    }

    fMultiFileStoreManager(String aFileName, fBaseEventFactory aFactory, long aLastEvent, fIndexManagement aManagement, long aTTL, long aCapacity, boolean aDiskOnly, int aEventPerStore, boolean isCacheNeeded,
            boolean aRemoveEmptyStores) throws IOException
    {
        super(0, aFactory, false, aManagement);
        super.setTTL(aTTL);
        super.setCapacity(aCapacity);
        inmem = null;
        myDiskOnly = aDiskOnly;
        myFileName = aFileName;
        myCacheType = isCacheNeeded ? fEventCacheFactory.DEFAULT_CACHE_TYPE : fEventCacheFactory.CACHE_TYPE.NULL;
        myListener = new MultiFileStoreDeleteListener();
        myStore = new ArrayList<fMultiFileStore>();

        File lDir = new File(myFileName);
        int lCalculatedStoreSize = -1;
        if (!lDir.exists()) // Check if the directory already exists
        {
            if (!lDir.mkdirs()) // Try and make all the parent directories as
                                // well
            {
                fConstants.logger.error("MultiFileStore: " + myFileName + "> Unable to create directory structure for the files");
            }
        }

        String[] lDirList = lDir.list(sFileFilter);
        if (lDirList != null)
        {

            for (String s : lDirList) // for each file in the directory make a
                                      // filestore
            {
                if (s.contains(".mem")) // trying to stop stray files causing
                                        // issues!
                {
                    long lmin;
                    long lmax;
                    try
                    {
                        lmin = Long.parseLong(s.substring(0, s.indexOf("_")));
                        lmax = Long.parseLong(s.substring(s.indexOf("_") + 1, s.indexOf(".")));

                    }
                    catch (Exception e)
                    {
                        fConstants.logger.error("MultiFileStore: " + myFileName + "> Attempted to reload file " + s + "however the following exception occurred", e);
                        continue;
                    }
                    fMultiFileStore lStore = new fMultiFileStore(lmin, lmax, myFileName + File.separator + s, myFactory, myTTL, myListener, myDiskOnly, myCacheType);
                    lStore.setEnableAutoPurge(myEnableAutoPurge);
                    if (lCalculatedStoreSize == -1)
                    {
                        lCalculatedStoreSize = (int)((lmax - lmin) + 1);
                    }
                    else
                    {
                        if (lCalculatedStoreSize != ((lmax - lmin) + 1))
                        {
                            fConstants.logger.fatal("MultiFileStore: " + myFileName + "> Store sizes changed within the stores, this is not supported... Was : " + lCalculatedStoreSize + " now " + (lmax - lmin) + " Please contact Northwind Support");
                            fBaseApplication.getApplication().fileOperationFailure("MultiFileStore: " + myFileName + "> Store sizes changed within the stores, this is not supported... Was : " + lCalculatedStoreSize + " now " + (lmax - lmin)
                                    + " Please contact Northwind Support");
                        }
                    }
                    if (lStore.getEventCount() == 0 && aRemoveEmptyStores)
                    {
                        lStore.delete();
                    }
                    else
                    {
                        myStore.add(lStore);
                    }
                }
                else
                {
                    fConstants.logger.log("MultiFileStore: " + myFileName + "> Did not reload file " + s + " as it is an unknown type");
                }

            }
        }
        // Sort the file list
        Collections.sort(myStore, sStoreComparator);

        if (aEventPerStore < SPINDLE_MINIMUM_THRESHOLD)
        {
            fConstants.logger.error("MultiFileStore: " + myFileName + "> Store spindle size set lower than recommended " + SPINDLE_MINIMUM_THRESHOLD + " to " + aEventPerStore);
        }
        int lStoreSize = aEventPerStore;

        // Set up the configuration map of the directory
        File lStore = new File(myFileName + File.separator + sStateFile);
        boolean lExists = lStore.exists();
        myStoreState = fFile.openRandomAccessFile(lStore, "rw");

        myStateMap = new fMemoryMappedBuffer(myFileName, myStoreState, sStoreHeaderSize);
        // Is it a clean start
        boolean lRequiredValidation = false;
        if (lExists == true)
        {
            // Clean first and reload
            setLastEIDMemoryOnly(myStateMap.getLong(sStoreLastKey));

            // Check version
            double lVersion = myStateMap.getDouble(sStoreVersion);
            if (lVersion != sVersion)
            {
                fConstants.logger.info("MultiFileStore: " + myFileName + "> Detected different store version File:" + lVersion + " Software:" + sVersion);
                try
                {
                    performConversion();
                }
                catch (IOException | RuntimeException e)
                {
                    myStoreState.close();
                    throw e;
                }
            }

            // Check state
            long lState = myStateMap.getLong(sStoreStatePos);
            lStoreSize = myStateMap.getInt(sStoreSizePos);
            if (lStoreSize == 0)
            {
                if (myStore.size() == 0)
                {
                    lStoreSize = aEventPerStore;
                    fConstants.logger.fatal("MultiFileStore: " + myFileName + "> Store sizes has been reloaded as 0, this is indicative of something wrong, Resetting the store size to default " + lStoreSize);
                }
                else
                {
                    if (lCalculatedStoreSize == 0)
                    {
                        fConstants.logger.fatal("MultiFileStore: " + myFileName + "> Store size has been calculated as 0 from existing files, this is not supported, Please contact Northwind Support");
                        fBaseApplication.getApplication().fileOperationFailure("MultiFileStore: " + myFileName + "> Store size has been calculated as 0 from existing files, this is not supported, Please contact Northwind Support");
                    }
                    lStoreSize = lCalculatedStoreSize;
                    fConstants.logger.fatal("MultiFileStore: " + myFileName + "> Store sizes has been reloaded as 0, this is indicative of something wrong, Resetting the store size to calculated store size " + lStoreSize);
                }
                myStateMap.putInt(sStoreSizePos, lStoreSize);
            }
            if (lState == sClosed)
            {
                fConstants.logger.info("MultiFileStore: " + myFileName + "> Detected clean close of store, no validation required");
            }
            else
            {
                if (lState == sOpened)
                {
                    fConstants.logger.error("MultiFileStore: " + myFileName + "> Detected store not closed correctly but was left open");
                }
                else
                {
                    fConstants.logger.error("MultiFileStore: " + myFileName + "> Detected store state corruption, validation required");
                }
                lRequiredValidation = true;
            }
            if (aManagement != null && aManagement.hasInterest())
            {
                // Index requires event knowledge
                try
                {
                    reloadEvents();
                }
                catch (IOException | RuntimeException e)
                {
                    myStoreState.close();
                    throw e;
                }
            }
        }
        else
        {
            // Brand spanking new, set initial state.
            myStateMap.putDouble(sStoreVersion, sVersion);
            myStateMap.putInt(sStoreSizePos, lStoreSize);
            setLastEID(aLastEvent);
        }

        myStateMap.putLong(sStoreStatePos, sOpened);

        myEventsPerStore = lStoreSize;
        // Make sure we have a spindle array is in place to use events
        if (myStore.isEmpty())
        {
            findStore(aLastEvent, true);
        }

        if (lRequiredValidation)
        {
            validateStore();
        }
        updateNumberOfEvents();
        updateEarliestTTLCache();
        fMemoryManager.getInstance().addMemoryUser(this);
        myStateMap.flush();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#close()
     */
    @Override
    public synchronized void close()
    {
        fMemoryManager.getInstance().delMemoryUser(this);
        if (isActive)
        {
            super.close();

            closeAllStores();

            myStateMap.putLong(sStoreStatePos, sClosed);
            myStateMap.close();
            try
            {
                myStoreState.close();
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#copy(com.zalvavio.foundation.
     * persist.bitset.PrimitiveLongQueue,
     * com.zalvavio.foundation.filters.fFilter, long)
     */
    @Override
    public synchronized int copy(PrimitiveLongQueue aBitSet, fFilter aFilter, long aAfter)
    {
        for (fMultiFileStore lStore : myStore)
        {
            if (lStore.isEmpty())
            {
                continue;
            }

            long lKey = lStore.getFirstEID();
            if (aAfter < lStore.getLastEID())
            {
                while (lKey != fMultiFileStore.INDEX_OUT_OF_RANGE)
                {
                    if (lKey > aAfter)
                    {
                        fBaseEvent lEvt = getEvent(lKey);
                        if (lEvt != null && (aFilter == null || aFilter.isMatch(lEvt)))
                        {
                            aBitSet.add(lKey);
                        }
                    }
                    lKey = lStore.getNextKey(lKey);
                }
            }
        }
        return aBitSet.size();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#copy(com.zalvavio.foundation.
     * persist.bitset.PrimitiveLongQueue,
     * com.zalvavio.foundation.filters.fFilter, long, long)
     */
    @Override
    public synchronized long copy(PrimitiveLongQueue aBitSet, fFilter aFilter, long aAfterKey, long aBeforeKey)
    {
        long lLastKeyProcessed = -1L;
        if (aAfterKey >= aBeforeKey)
        {
            return lLastKeyProcessed;
        }
        long lCurrentLastKey = getLastKey();
        // if the user hasn't specified an end value, use the last key available
        // to bound the end of the search
        long lKey = aBeforeKey < lCurrentLastKey ? aBeforeKey : lCurrentLastKey;

        if (myStore.size() == 0 || getNoEvents() == 0)
        {
            return getLastKey();
        }
        Iterator<fMultiFileStore> lStoreIterator = myStore.iterator();

        while (lStoreIterator.hasNext())
        {
            fMultiFileStore lStore = lStoreIterator.next();

            if (lKey < lStore.getStartKey())
            {
                // we've reached the end of the range we need to look through
                lLastKeyProcessed = lKey;
                break;
            }
            if (aAfterKey > lStore.getEndKey())
            {
                // skip the current store as the start key is before the end of
                // this store
                lLastKeyProcessed = lStore.getEndKey();
                continue;
            }
            // store the current search value so we can return it if the store
            // is empty
            long lTempSearchKey = lKey <= lStore.getEndKey() ? lKey : lStore.getEndKey();
            // copy the matching events from the store
            long lSearchKey = aAfterKey < lStore.getStartKey() ? lStore.getStartKey() - 1 : aAfterKey;
            long lFoundKey = copyIndividualStore(lStore, aBitSet, aFilter, lSearchKey, lTempSearchKey);
            // if the current store is empty, remove it
            checkForEmptyStore(lStore, lStoreIterator);
            if (lFoundKey == -1)
            {
                // store could be empty or not have any matching events
                lLastKeyProcessed = lTempSearchKey;
            }
            else
            {
                // store has found events
                lLastKeyProcessed = lFoundKey;
            }
        }

        return lLastKeyProcessed;
    }

    private long copyIndividualStore(fMultiFileStore aStore, PrimitiveLongQueue aBitSet, fFilter aFilter, long aAfterKey, long aBeforeKey)
    {
        long lKey = -1L;
        if (aAfterKey < aBeforeKey)
        {
            long lStartKey = aStore.getNextKey(aAfterKey);
            if (lStartKey < aStore.getStartKey())
            {
                return lKey;
            }
            lKey = lStartKey;
            while (lKey != fMultiFileStore.INDEX_OUT_OF_RANGE)
            {
                if (lKey > aBeforeKey)
                {
                    lKey = aBeforeKey;
                    break;
                }
                if (aFilter == null)
                {
                    // No filter can just query store
                    aBitSet.add(lKey);
                }
                else
                {
                    // Grab each event will need the event
                    fBaseEvent lEvt = null;
                    try
                    {
                        lEvt = aStore.get(lKey);
                    }
                    catch (IOException e)
                    {
                        checkIOException(e);
                        fConstants.logger.warn(e);
                    }
                    if (lEvt != null && aFilter.isMatch(lEvt))
                    {
                        aBitSet.add(lKey);
                    }
                }
                lKey = aStore.getNextKey(lKey);

            }
        }
        return lKey;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#destroy(boolean)
     */
    @Override
    public synchronized void destroy(boolean aDeleteStore)
    {
        if (isActive)
        {
            close();
        }
        // Close and destroy all the files. This is only called when the channel
        // is being destroyed
        if (aDeleteStore)
        {
            for (fMultiFileStore lStore : myStore)
            {
                try
                {
                    lStore.delete();
                }
                catch (IOException e)
                {
                    checkIOException(e);
                    fConstants.logger.warn(e);
                }
            }
            myStore.clear();
            File lStateFile = new File(myFileName + File.separator + sStateFile);
            if (!fFile.delete(lStateFile))
            {
                fConstants.logger.warn("fMultiFileStore> Unable to delete file " + lStateFile.toString());
            }
            // Delete folder
            File lStoreDir = new File(myFileName);
            if (!fFile.delete(lStoreDir))
            {
                fConstants.logger.warn("fMultiFileStore> Unable to delete file " + lStoreDir.toString());
            }
        }
        super.destroy(aDeleteStore);
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#purgeAll()
     */
    @Override
    public synchronized void purgeAll()
    {
        // Delete any and all files on disk
        while (myStore.isEmpty() == false)
        {
            try
            {
                myStore.remove(0).delete();
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        resetMemoryUsage();
        myNumberOfEvents = 0L;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getNoEvents()
     */
    @Override
    public synchronized long getNoEvents()
    {
        if (myNumberOfEvents > getCapacity())
        {
            checkCapacity(getCapacity());
        }
        return myNumberOfEvents;
    }

    private void updateNumberOfEvents()
    {
        long lCount = 0;
        for (fMultiFileStore lStore : myStore)
        {
            lCount = lCount + lStore.getEventCount();
        }
        myNumberOfEvents = lCount;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getCacheHitRatio()
     */
    @Override
    public synchronized float getCacheHitRatio()
    {
        long lHit = 0L;
        long lMiss = 0L;
        for (fMultiFileStore lStore : myStore)
        {
            lHit = lHit + lStore.getCacheHits();
            lMiss = lMiss + lStore.getCacheMiss();
        }
        float lDenominator = lHit + lMiss;
        if (lDenominator == 0)
        {
            return 0.0F;
        }
        return (((float)lHit) / lDenominator) * 100.0F;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#performSync()
     */
    @Override
    public synchronized void performSync() throws IOException
    {
        for (fMultiFileStore lStore : myStore)
        {
            lStore.sync();
        }
        myStoreState.getFD().sync();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getFirstStoredKey()
     */
    @Override
    public synchronized long getFirstStoredKey()
    {
        if (myStore.size() == 0)
        {
            return getLastKey();
        }

        fMultiFileStore lStore = myStore.get(0);
        if (lStore == null)
        {
            return getLastKey();
        }
        else
        {
            if (lStore.isEmpty())
            {
                // if the store is empty we need to check that it's not the only
                // store in the system as this indicates that there's no events
                // on the store
                if (getLastKey() <= lStore.getEndKey())
                {
                    return getLastKey();
                }
                else if (checkForEmptyStore(lStore))
                {
                    return getFirstStoredKey();
                }
                return getLastKey();
            }
            return lStore.getFirstEID();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getLastStoredKey()
     */
    @Override
    public synchronized long getLastStoredKey()
    {
        for (int i = myStore.size() - 1; i > -1; i--)
        {
            fMultiFileStore lStore = myStore.get(i);
            if (lStore != null && !lStore.isEmpty())
            {
                return lStore.getLastEID();
            }
        }
        return getLastKey();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#putEvent(com.zalvavio.foundation
     * .io.fBaseEvent)
     */
    @Override
    public synchronized boolean putEvent(fBaseEvent aEvt)
    {
        fMultiFileStore lStore = findStore(aEvt.getKey(), true);
        if (lStore == null)
        {
            return false;
        }
        try
        {
            if (lStore.contains(aEvt.getKey()))
            {
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("fMultiFileStore> Event  " + aEvt.getKey() + " is already contained in " + myFileName);
                }
                purgeEvents(aEvt.getKey(), true, false);
            }
            lStore.add(aEvt);
            updateEventId();
            if (myRecoveryListener != null)
            {
                myRecoveryListener.addEvent(new fMultiFileStoreTempEventHolder(aEvt.getKey()));
            }
            if (aEvt.isPersistant())
            {
                syncStream();
            }
            myNumberOfEvents++;
            if (getLastKey() < aEvt.getKey())
            {
                setLastEIDMemoryOnly(aEvt.getKey());
            }
            updateEarliestTTLCache(lStore);
            if (aEvt.isPersistant() || myDiskOnly)
            {
                // Added to disk, no need for internal index.
            }
            else
            {
                incrementMemoryUsage(aEvt);
            }

            // Carry out capacity check - removes as least as many records as
            // required to get within capacity limit
            if (myCapacity > 0)
            {
                checkCapacity(myCapacity);
            }
            super.add(aEvt);
            return true;
        }
        catch (IOException e)
        {
            checkIOException(e);
            fConstants.logger.error("fMultiFileStoreManager> IO exception when adding event to store " + lStore.toString(), e);
            fBaseApplication.getApplication().fileOperationFailure("MultiFileStore, store file " + lStore.toString() + " " + e.getMessage());
        }
        return false;
    }

    private void updateEarliestTTLCache()
    {
        for (fMultiFileStore lStore : myStore)
        {
            updateEarliestTTLCache(lStore);
        }
    }

    private void updateEarliestTTLCache(fMultiFileStore aStore)
    {
        if (aStore.getEarliestTTL() > 0)
        {
            if (myEarliestTTL == 0L)
            {
                myEarliestTTL = aStore.getEarliestTTL();
            }
            else
            {
                myEarliestTTL = Math.min(myEarliestTTL, aStore.getEarliestTTL());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#purgeEvents(long)
     */
    @Override
    public synchronized int purgeEvents(long aKey)
    {
        return purgeEvents(aKey, true, true);
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#purgeEvents(long, long)
     */
    @Override
    public synchronized int purgeEvents(long aMinKey, long aMaxKey)
    {
        return purgeEvents(aMinKey, aMaxKey, true);
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#purgeEvents(long, long,
     * boolean)
     */
    @Override
    public synchronized int purgeEvents(long aMinKey, long aMaxKey, boolean aManual)
    {
        int lCount = 0;
        // Have to check as the auto-purge might not yet have caught up with the
        // capacity manager. If this is the case, a chance min/max key from the
        // index would point to a non-event.
        long lMin = Math.max(aMinKey, getFirstStoredKey());
        long lMax = Math.min(aMaxKey, getLastStoredKey());

        for (long lKey = lMin; lKey <= lMax; lKey++)
        {
            lCount += purgeEvents(lKey, aManual, true);
        }
        return lCount;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#purgeEvents(long, long,
     * com.zalvavio.foundation.filters.fFilter)
     */
    @Override
    public synchronized int purgeEvents(long aMinKey, long aMaxKey, fFilter aFilter)
    {
        // Have to check as the auto-purge might not yet have caught up with the
        // capacity manager. If this is the case, a chance min/max key from the
        // index would point to a non-event.
        long lMin = Math.max(aMinKey, getFirstStoredKey());
        long lMax = Math.min(aMaxKey, getLastStoredKey());

        int lCount = 0;
        for (long lKey = lMin; lKey <= lMax; lKey++)
        {
            if (aFilter != null)
            {
                fMultiFileStore lStore = findStore(lKey, false);
                if (lStore != null)
                {
                    fBaseEvent lEvent = null;
                    try
                    {
                        lEvent = lStore.get(lKey);
                    }
                    catch (IOException e)
                    {
                        checkIOException(e);
                        fConstants.logger.log(e);
                    }
                    if (lEvent != null && aFilter.isMatch(lEvent))
                    {
                        lCount += purgeEvents(lStore, lEvent, lEvent.getKey(), true, true);
                    }
                }
            }
            else
            {
                lCount += purgeEvents(lKey);
            }

        }
        return lCount;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#getEvent(long)
     */
    @Override
    public synchronized fBaseEvent getEvent(long aKey)
    {
        fMultiFileStore lStore = findStore(aKey, false);
        if (lStore != null)
        {
            try
            {
                fBaseEvent lEvt = lStore.get(aKey);
                checkForEmptyStore(lStore);
                return lEvt;
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#getEvents(long,
     * java.lang.Object[])
     */
    @Override
    public synchronized int getEvents(long aKey, Object[] aEvents)
    {
        long lStartKey = aKey;
        if (lStartKey < 0 && myStore.size() > 0)
        {
            lStartKey = myStore.get(0).getFirstEID();
        }
        int lReturn = 0;
        fMultiFileStore lStore = findStore(lStartKey, false, true);
        if (lStore == null)
        {
            return lReturn;
        }
        // we have adjusted the start key to reflect the earliest event
        lStartKey = getFirstKey(lStartKey, lStore);
        for (int i = 0; i < aEvents.length; i++)
        {
            try
            {

                if (lStartKey > lStore.getEndKey())
                {
                    lStore = findStore(lStartKey, false, true);
                    if (lStore == null)
                    {
                        // there are no more events
                        return lReturn;
                    }
                    // we need to adjust the start key to reflect the earliest
                    // event if the values between the stores in contiguous
                    lStartKey = getFirstKey(lStartKey, lStore);
                }
                fBaseEvent lEvt = lStore.get(lStartKey);

                while (lEvt == null && lStore != null)
                {

                    long lNextKey = lStore.getNextKey(lStartKey);
                    if (lNextKey == fMultiFileStore.INDEX_OUT_OF_RANGE)
                    {
                        // There were no more events in the previous store, move
                        // on to the next store and record any gaps in the start
                        // key
                        lStartKey = lStore.getEndKey() + 1;
                        lStore = findStore(lStartKey, false, true);
                        // we need to check if there are any events in the
                        // returned store (if store == null then there are no
                        // more events in this range)
                        if (lStore != null)
                        {
                            // From this store so set the current event to
                            // match the start of the store
                            lStartKey = lStore.getStartKey();
                            lEvt = lStore.get(lStartKey);
                            if (lEvt == null)
                            {
                                lNextKey = lStore.getNextKey(lStore.getStartKey());
                                if (lNextKey != fMultiFileStore.INDEX_OUT_OF_RANGE)
                                {
                                    // We have a new key available, so get the
                                    // next event and proceed
                                    lStartKey = lNextKey;
                                    lEvt = lStore.get(lStartKey);
                                }
                            }
                        }
                    }
                    else
                    {
                        lStartKey = lNextKey;
                        // get the new event a go round again
                        lEvt = lStore.get(lStartKey);
                    }
                }

                if (lEvt == null)
                {
                    return lReturn;
                }
                else
                {
                    lReturn++;
                }
                aEvents[i] = lEvt;
                lStartKey = lEvt.getKey() + 1;

            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.error(e);
                fBaseApplication.getApplication().fileOperationFailure("MultiFileStore, store file " + lStore.toString() + e.getMessage());
            }

        }
        return lReturn;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#getEventTimeStored(long)
     */
    @Override
    public synchronized long getEventTimeStored(long aKey) throws fException
    {
        long lTime = 0L;
        fMultiFileStore lStore = findStore(aKey, false);
        if (lStore != null)
        {
            lTime = fTimer.convertMillisToTick(lStore.getTimeStored(aKey));
        }
        return lTime;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#containsEvent(long)
     */
    @Override
    public synchronized boolean containsEvent(long aKey)
    {
        fMultiFileStore lStore = findStore(aKey, false);
        if (lStore != null)
        {
            try
            {
                return lStore.contains(aKey);
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#updateEventId()
     */
    @Override
    public synchronized void updateEventId() throws IOException
    {
        if (isActive)
        {
            myStateMap.putLong(sStoreLastKey, getLastKey());
        }
        else
        {
            fConstants.logger.warn("fMultiFileStore> Unable to update the event ID, store has been closed");
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#getPreviousKey(long)
     */
    @Override
    public synchronized long getPreviousKey(long aEID)
    {
        long lPrevKey = -1;

        if (aEID < 0)
        {
            return lPrevKey;
        }

        // Check if the store if it exits here
        if (myStore.isEmpty() == false)
        {
            if (aEID > myStore.get(myStore.size() - 1).getLastEID())
            {
                // There's no key after this time
                return lPrevKey;
            }
        }
        else
        {
            // returning an invalid key above so this will be valid
            return lPrevKey;
        }

        // Validate the stored EID, only want to fetch events between last purge
        // EID and last stored EID

        long lStartKey = aEID - 1;

        for (int i = myStore.size() - 1; i >= 0; i--)
        {
            if (lStartKey < myStore.get(i).getFirstEID())
            {
                continue;
            }
            if (lPrevKey == -1L)
            {
                lPrevKey = myStore.get(i).getPreviousKey(lStartKey);
            }
        }
        return lPrevKey;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#releaseStoreSpace(boolean)
     */
    @Override
    protected synchronized int releaseStoreSpace(boolean aForce)
    {
        // Goes through all the files and tries to remove spaces created
        // previously
        int lCount = 0;
        for (fMultiFileStore lStore : myStore)
        {
            lCount += lStore.releaseStoreSpace();
        }
        return lCount;

    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#usedSpace()
     */
    @Override
    public synchronized long usedSpace()
    {
        // Grab each file test for size
        long lSize = 0;
        for (fMultiFileStore lStore : myStore)
        {
            lSize += lStore.getFileSize();
        }
        return lSize;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getSize()
     */
    @Override
    public long getSize()
    {
        return getNoEvents();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getPercentFree()
     */
    @Override
    public long getPercentFree()
    {
        return 0L;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getUsage()
     */
    @Override
    public long getUsage()
    {
        return usedSpace();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#size()
     */
    @Override
    public synchronized long size()
    {
        // Go through the spindles asking for each one how many events it
        // contains
        int liSize = 0;
        for (fMultiFileStore liStore : myStore)
        {
            liSize += liStore.getEventCount();
        }
        return liSize;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#checkCapacity(long)
     */
    @Override
    public synchronized void checkCapacity(long aCapacity)
    {
        if (!isActive || aCapacity == 0)
        {
            // don't do anything
            return;
        }
        long lCount = 0;
        long lMax = -1;
        long lMin = -1;
        while (aCapacity < myNumberOfEvents)
        {

            if (lMin == -1)
            {
                lMin = getFirstStoredKey();
                lMax = lMin;
            }
            else
            {
                lMax = getFirstStoredKey();
            }
            // We found a purge candidate, may purge it if there are no
            // references to the event in clients
            lCount += purgeEvents(lMax, false, true);
        }
        return;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#maintainCache(long)
     */
    @Override
    public synchronized long maintainCache(long aLastKey)
    {
        return -1L;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getTTL()
     */
    @Override
    public long getTTL()
    {
        long lReturn = myTTL;
        if (myEarliestTTL != 0L)
        {
            // we have an earliest TTL in the future so lets set it to the time
            // remaining
            lReturn = myEarliestTTL - fTimer.currentTimeMillis();
            if (lReturn <= 0)
            {
                // we are before the earliest but it should be about to be
                // scanned
                lReturn = 1000L;
            }
            else if ((myTTL != 0 && lReturn > myTTL))
            {
                lReturn = myTTL;
            }
        }
        return lReturn;
    }

    @Override
    public synchronized void setAutoPurge(boolean aAutoPurge)
    {
        super.setAutoPurge(aAutoPurge);
        for (fMultiFileStore lStore : myStore)
        {
            lStore.setEnableAutoPurge(aAutoPurge);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#checkTTL(long)
     */
    @Override
    public synchronized long checkTTL(long aNow)
    {
        long lNextPurge = 0L;
        if (isActive && myEnableAutoPurge && myEarliestTTL != 0L && myEarliestTTL < fTimer.currentTimeMillis())
        {
            // earliest tTTL should be the next one from the internal index
            myEarliestTTL = 0L;
            for (fMultiFileStore lStore : myStore)
            {
                lStore.checkTTL();
                updateEarliestTTLCache(lStore);
            }
            scanForEmptyStores();
        }
        return lNextPurge;
    }

    // ===========================================
    // Index methods
    // ===========================================

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getIndex()
     */
    @Override
    public synchronized SortedVector getIndex()
    {
        SortedVector lVec = new SortedVector();
        for (fMultiFileStore lStore : myStore)
        {
            BitSet lBitSet = lStore.getInternalBitSet();
            int lStartIndex = 0;
            int lEnd = (int)(lStore.getEndKey() - lStore.getStartKey()) + 1;
            while (lStartIndex < lEnd)
            {
                int lBitIndex = lBitSet.nextSetBit(lStartIndex);
                if (lBitIndex >= 0)
                {
                    long lEID = lStore.getStartKey() + lBitIndex;
                    try
                    {
                        lVec.add(new fMultiFileStoreTempEventHolder(lEID));
                    }
                    catch (Exception e)
                    {
                        fConstants.logger.warn(e);
                    }
                    lStartIndex = lBitIndex + 1;
                }
                else
                {
                    lStartIndex = lBitSet.size() + 1;
                }
            }

        }

        return lVec;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getName()
     */
    @Override
    public String getName()
    {
        return myFileName;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#supportSyncOps()
     */
    @Override
    public boolean supportSyncOps()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#eventCanOverrideTTL()
     */
    @Override
    public boolean eventCanOverrideTTL()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#supportCaching()
     */
    @Override
    public boolean supportCaching()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#supportMemory()
     */
    @Override
    public boolean supportMemory()
    {
        return !myDiskOnly;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#supportDisk()
     */
    @Override
    public boolean supportDisk()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#performMaintenance()
     */
    @Override
    public void performMaintenance()
    {
        // Cannot do vacuum operations on multi file store so no need to do
        // anything!

    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#performMaintenance(com.
     * zalvavio.foundation.persist.fMaintenanceListener)
     */
    @Override
    public void performMaintenance(fMaintenanceListener aListener)
    {
        // Cannot do storage maintenance operations on multi file store so no
        // need to do anything!

    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#performMaintenance(java.lang.
     * String)
     */
    @Override
    public void performMaintenance(String aNewLocation)
    {
        // Cannot do relocated stores opertaions on multi file store so no need
        // to do anything!
    }

    @Override
    public void performMaintenance(fEventModifier aModifier)
    {
        // Cannot do storage maintenance callbacks operations on multi file
        // store so no need to do anything!

    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#performMaintenance(
     * java.lang.String, com.zalvavio.foundation.persist.fMaintenanceListener,
     * com.zalvavio.foundation.persist.fEventModifier)
     */
    @Override
    public void performMaintenance(String aNewLocation, fMaintenanceListener aListener, fEventModifier aModifier)
    {
        synchronized (this)
        {

            try
            {
                fMultiFileStoreManager lNewManager = new fMultiFileStoreManager(aNewLocation, myFactory, getFirstStoredKey(), myIndexManager, myTTL, myCapacity, myDiskOnly, myEventsPerStore);
                myIndexManager.reset();
                long lEvents = getNoEvents();
                try (fEventIterator lIter = new fEventIterator(this);)
                {
                    for (int i = 0; i < lEvents; i++)
                    {
                        fBaseEvent lEvt = lIter.elementAt(i);
                        lNewManager.putEvent(aModifier.modify(lEvt));
                    }
                }
                // New manager now made with a copy of the items that this
                // manager has

                String lOldFileName = myFileName;
                myFileName = aNewLocation;
                // Shutdown the old manager
                for (fMultiFileStore lStore : myStore)
                {
                    lStore.close();
                }
                myStore.clear();
                myStore.addAll(lNewManager.myStore);
                myStateMap.close();
                myStoreState.close();

                myStateMap = lNewManager.myStateMap;
                myStoreState = lNewManager.myStoreState;
                fMemoryManager.getInstance().delMemoryUser(lNewManager);
                boolean lError = false;
                // Delete old files - no need to wait for the next reboot
                File lFile = new File(lOldFileName);
                if (lFile.isDirectory())
                {
                    File lElements[] = lFile.listFiles();

                    if (lElements != null)
                    {
                        for (File lElm : lElements)
                        {
                            if (lElm.isDirectory() || !lElm.delete())
                            {
                                lError = true;
                                fConstants.logger.error("fMultiFileStoreManager> Error when deleting " + lElm.getName());
                                break;
                            }
                        }

                    }
                }
                // Finally delete the directory
                if (lError || !lFile.delete())
                {
                    fConstants.logger.error("fMultiFileStoreManager> Error when deleting " + lFile.getName());
                }

            }
            catch (IOException e)
            {
                fConstants.logger.error("fMultiFileStoreManager> Error when converting to a cluster wide channel " + myFileName, e);
            }
        }

    }

    public void addListener(fMultiFileStoreListener aListener)
    {
        // Notified of every added and purged event key
        myRecoveryListener = aListener;
    }

    public void delListener(fMultiFileStoreListener aListener)
    {
        // Only clears the listener if it is the one currently registered
        if (myRecoveryListener == aListener)
        {
            myRecoveryListener = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#eventHolderSizeEstimate()
     */
    @Override
    protected long eventHolderSizeEstimate()
    {
        return 0;
    }

    private void validateStore()
    {
        // Not implemented.

    }

    private void closeAllStores()
    {
        for (fMultiFileStore lStore : myStore)
        {
            try
            {
                lStore.close();
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
    }

    private void performConversion() throws IOException
    {
        closeAllStores();
        myStore.clear();

        myStateMap.getLong(sStoreStatePos);
        int lStoreSize = myStateMap.getInt(sStoreSizePos);

        myStateMap.close();
        myStoreState.close();

        File lDir = new File(myFileName);
        if (!lDir.renameTo(new File(myFileName + "-unsupported_Version")))
        {
            fConstants.logger.info("MultiFileStore: " + myFileName + "> Unable to rename file to " + myFileName + "-unsupported_Version");
        }
        if (!lDir.mkdirs())
        {
            fConstants.logger.info("MultiFileStore: " + myFileName + "> Unable to create directory structure for the files");
        }

        myStoreState = fFile.openRandomAccessFile(new File(myFileName + File.separator + sStateFile), "rw");
        myStateMap = new fMemoryMappedBuffer(myFileName, myStoreState, sStoreHeaderSize);
        myStateMap.putDouble(sStoreVersion, sVersion);
        myStateMap.putInt(sStoreSizePos, lStoreSize);
        myStateMap.putLong(sStoreStatePos, sOpened);
        myStateMap.position(0);

    }

    private long getFirstKey(long aStartKey, fMultiFileStore aStore)
    {
        long lCurrentKey = aStore.getFirstEID();
        if (aStore.getStartKey() > lCurrentKey)
        {
            // we are not contiguous so start with the beginning of the current
            // store
            return aStore.getEndKey() + 1;
        }
        else if (aStartKey < lCurrentKey)
        {
            // we use the start of the events on the store
            return lCurrentKey;
        }
        else
        {
            return aStartKey;
        }
    }

    private fMultiFileStore findStore(long aKey, boolean aCreateIfNeeded)
    {
        return findStore(aKey, aCreateIfNeeded, false);
    }

    private fMultiFileStore findStore(long aKey, boolean aCreateIfNeeded, boolean aGetNearest)
    {
        fMultiFileStore lStore = null;
        if (aKey < 0)
        {
            aKey = 0;
        }
        // Check if the store if it exits here
        int lNoStores = myStore.size();
        if (lNoStores > 0)
        {
            fMultiFileStore lLast = myStore.get(lNoStores - 1);
            int lCompare = lLast.compareTo(aKey);
            if (lCompare == 0)
            {
                // Found it
                lStore = lLast;
            }
            else if (lCompare > 0)
            {
                // That should have been it, going to be a round trip
                lCompare = myStore.get(0).compareTo(aKey);
                if (lCompare == 0)
                {
                    // Found it
                    lStore = myStore.get(0);
                }
                else
                {
                    if (lNoStores > 1)
                    {
                        // Ok so search list
                        int lIndex = Collections.binarySearch(myStore, aKey);
                        if (lIndex >= 0)
                        {
                            lStore = myStore.get(lIndex);
                            // if we have a key that is in the middle of the
                            // existing values then the binary search will find
                            // the last index !
                            if (lStore.compareTo(aKey) != 0)
                            {
                                lStore = null;
                            }

                        }
                        else
                        {
                            // slight issue with arrays of longs ...
                            if (aGetNearest)
                            {
                                lIndex = Math.abs(lIndex);
                                lIndex--;
                                lStore = myStore.get(lIndex);
                            }
                        }
                    }
                    else if (aGetNearest)
                    {
                        // if we have an index but we always want to return a
                        // valid store then return the first store as there is
                        // only one store on the array !
                        lStore = myStore.get(0);
                    }
                }
            }
        }
        try
        {
            if (lStore == null && aCreateIfNeeded)
            {
                long lMinValMultiplier = aKey / myEventsPerStore;
                long lMinVal = lMinValMultiplier * myEventsPerStore;
                long lMax = ((lMinValMultiplier + 1) * myEventsPerStore) - 1;
                // currently the number of events per spindle is not part of the
                // spindle name, if this is added any existing stores will need
                // to be reloaded providing events per spindle was at the
                // default value.
                lStore = new fMultiFileStore(lMinVal, lMax, myFileName + File.separator + lMinVal + "_" + lMax + ".mem", myFactory, myTTL, myListener, myDiskOnly, myCacheType);

                lStore.setEnableAutoPurge(myEnableAutoPurge);
                myStore.add(lStore);
                Collections.sort(myStore, sStoreComparator);
            }
        }
        catch (IOException e)
        {
            checkIOException(e);
            fConstants.logger.warn(e);
        }
        return lStore;
    }

    private int purgeEvents(long aKey, boolean aIndexOp, boolean aMayCheckStore)
    {
        return purgeEvents(null, null, aKey, aIndexOp, aMayCheckStore);
    }

    private int purgeEvents(fMultiFileStore aStore, fBaseEvent aEvt, long aKey, boolean aIndexOp, boolean aMayCheckStore)
    {
        int lRecordsPurged = 0;
        fMultiFileStore lStore = aStore;
        if (lStore == null)
        {
            lStore = findStore(aKey, false);
        }
        try
        {
            if ((lStore != null))
            {
                if (lStore.contains(aKey))
                {
                    lStore.purge(aKey, aEvt, aIndexOp);
                    lRecordsPurged += 1;
                }
                if (lStore.isEmpty() && aMayCheckStore)
                {
                    if ((lStore.getStartKey() < getLastKey()) && (getLastKey() < lStore.getEndKey()))
                    {
                        // if the channel's last event is in the range for the
                        // store then we cannot delete it - we just shrink it
                        // down to it's contiguous range
                        lStore.shrink();
                    }
                    else
                    {
                        // we can just remove this store and delete the file
                        // from the file system
                        myStore.remove(lStore);
                        lStore.delete();
                    }
                }
            }
        }
        catch (IOException e)
        {
            checkIOException(e);
            fConstants.logger.log(e);
        }

        return lRecordsPurged;
    }

    private boolean checkForEmptyStore(fMultiFileStore aStore)
    {
        if ((myStore.size() > 1) && (aStore.isEmpty()))
        {
            try
            {
                myStore.remove(aStore);
                aStore.delete();
                return true;
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        return false;
    }

    private boolean checkForEmptyStore(fMultiFileStore aStore, Iterator<fMultiFileStore> aStoreIterator)
    {
        if ((myStore.size() > 1) && (aStore.isEmpty()))
        {
            try
            {
                aStoreIterator.remove();
                aStore.delete();
                return true;
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        return false;
    }

    private void scanForEmptyStores()
    {
        if (myStore.size() > 1)
        {
            // if there is only one store in the array we do not check. When
            // trying to remove the final store we shrink the store to remove
            // blank space (see
            // fMultiFileStoreManager#purgeEvents(fMultiFileStore, fBaseEvent,
            // long, boolean, boolean))
            Iterator<fMultiFileStore> lStoreIterator = myStore.iterator();
            while (lStoreIterator.hasNext() && myStore.size() > 1)
            {
                checkForEmptyStore(lStoreIterator.next(), lStoreIterator);
            }
        }
    }

    int getEventsIncludingPurged(ArrayList<fBaseEvent> aEvents, BitSet aPurgeBitSet) throws IOException
    {
        for (fMultiFileStore lStore : myStore)
        {
            lStore.getAllIncludingPurged(aEvents, aPurgeBitSet);
        }
        return aEvents.size();
    }

    private void reloadEvents() throws IOException
    {
        // Add each stored event back into the index, dropping unreadable ones
        for (fMultiFileStore lStore : myStore)
        {
            long lCurrentKey = lStore.getStartKey();
            while (lCurrentKey != fMultiFileStore.INDEX_OUT_OF_RANGE)
            {
                try
                {
                    fBaseEvent lEvt = lStore.get(lCurrentKey);
                    if (lEvt != null)
                    {
                        super.add(lEvt);
                    }
                    lCurrentKey = lStore.getNextKey(lCurrentKey);
                }
                catch (Exception e)
                {
                    fConstants.logger.error("MultiFileStore: " + myFileName + " Unable to reload event for key:" + lCurrentKey + ", skipping over for next key, exp ", e);
                    lStore.delete(lCurrentKey);
                    lCurrentKey = lStore.getNextKey(lCurrentKey);
                }
            }

        }
    }

    private class MultiFileStoreDeleteListener implements fMultiFileStoreDeleteListener
    {

        @Override
        public boolean hasInterest()
        {
            return hasDeleteInterest();
        }

        @Override
        public void purgingEvent(long aKey, fBaseEvent aEvt, boolean aExpired)
        {
            if (aEvt != null)
            {
                // if in memory notify the memory manager to update the current
                // stats
                if (!aEvt.isPersistant() && !myDiskOnly)
                {
                    decrementMemoryUsage(aEvt);
                }
                if (hasDeleteInterest())
                {
                    fMultiFileStoreManager.super.del(aEvt, aExpired);
                }
            }
            // notify any listeners that the event has been deleted
            if (myRecoveryListener != null)
            {
                myRecoveryListener.delEvent(aKey);
            }

            clearKey(aKey);

            if (!aExpired && myEnableAutoPurge && autoDelListener != null)
            {
                autoDelListener.eventsDeletedByManagementTask(aKey, aKey);
            }
            myNumberOfEvents--;

        }

    }

    private static class StoreComparator implements Comparator<fMultiFileStore>, Serializable
    {
        @Override
        public int compare(fMultiFileStore aOne, fMultiFileStore aTwo)
        {
            long lDif = aOne.getStartKey() - aTwo.getStartKey();
            if (lDif < 0)
            {
                return -1;
            }
            else if (lDif > 0)
            {
                return 1;
            }
            return 0;
        }
    }

    private static class FileFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File aDir, String aFilename)
        {
            // want to ignore the state file
            return (!aFilename.equals(sStateFile));
        }
    }

}
