/*
 * Frees memory pages that have sat idle when off-heap free memory drops below a set percentage, or
 * when a scan is forced. scanMapManagers sorts the given managers by used-list size and asks each
 * to unmap idle pages, adding up the bytes they report freed; unmap is the per-page test that
 * swaps a page out once its last access is older than the idle time. The working list is shared
 * instance state, filled and cleared within each scan.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * A simple page out manager implementation. Checks for pages that have been idle for a time period and then releases them.
 */
public final class SimplePageSwapImpl implements fPageSwapOutManager
{
    /**
     * Orders managers by ascending used-list size, so those with the fewest used pages are scanned
     * first.
     */
    private static final Comparator<fMemoryPageManager> myComparitor = new ManagerComparatorBySize();
    private final ArrayList<fMemoryPageManager> myWorkingList;
    private final float myPercentFree;
    private final long myIdleTime;

    /**
     * Create a simple page swap manager
     * 
     * @param aMinFreeMemory
     *            the minimum percentage of free off heap memory allowed
     * @param anIdleTime
     *            the amount of time that a page may be idle before it is released
     */
    public SimplePageSwapImpl(float aMinFreeMemory, long anIdleTime)
    {
        myIdleTime = anIdleTime;
        myPercentFree = aMinFreeMemory;
        myWorkingList = new ArrayList<fMemoryPageManager>();
        Constants.log("Initiating simple page management. Pages will be released after " + (myIdleTime / 1000) + " seconds");
    }

    @Override
    public void scanMapManagers(LinkedList<fMemoryPageManager> aList, boolean aForce)
    {
        // With total 1000 and used 900 this gives 10 percent free; against a 20 percent minimum,
        // 10 < 20 starts a scan.
        final double lFreeMem = ((double) (fOffHeapAllocator.getAllocator().getTotalDirectMemory() - fOffHeapAllocator.getAllocator().getUsedDirectMemory())) * 100d / (double) fOffHeapAllocator.getAllocator().getTotalDirectMemory();

        if (aForce || lFreeMem < myPercentFree)
        {
            // The managers are copied so sorting leaves the caller's list unchanged; the copy is
            // cleared once the scan ends.
            myWorkingList.addAll(aList);
            Collections.sort(myWorkingList, myComparitor);
            long freed = 0;
            for (fMemoryPageManager manager : myWorkingList)
            {
                if (manager != null)
                {
                    freed += manager.unMapIdlePages();
                }
            }
            myWorkingList.clear();
            if (freed != 0)
            {
                // Integer division reports whole megabytes, so 3,145,728 bytes prints as 3MB and
                // anything under 1MB prints as 0.
                Constants.log("Paged out " + (freed / (1024 * 1024)) + "MB of Memory Mapped file memory back");
            }
        }
    }

    @Override
    public boolean unmap(Swapable aPage) throws IOException
    {
        // With access time 1000, idle time 5000 and current time 7000, 6000 < 7000, so a
        // swapped-in page is swapped out and true is returned.
        if (aPage.isSwappedIn() && aPage.getAccessTime() + myIdleTime < fTimer.currentTimeMillis())
        {
            aPage.swapOut();
            if (Constants.sDebug)
            {
                Constants.debugMsg("Swapping out idle " + aPage.toString());
            }
            return true;
        }
        return false;
    }

    private static final class ManagerComparatorBySize implements Comparator<fMemoryPageManager>, Serializable
    {

        public int compare(fMemoryPageManager aLeft, fMemoryPageManager aRight)
        {
            return (aLeft.getUsedListSize() - aRight.getUsedListSize());
        }
    }
}
