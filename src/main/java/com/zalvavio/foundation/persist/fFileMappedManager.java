/*
 * Specialises fMappedManager for a file-backed setup: its two factory overrides supply an
 * fFilePageAllocator for pages and a BufferedMappedOutputStream over the page manager, and its
 * capability checks report disk support but not memory support.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.system.memory.BufferedMappedOutputStream;
import com.zalvavio.foundation.system.memory.PagedOutputStream;
import com.zalvavio.foundation.system.memory.fFilePageAllocator;
import com.zalvavio.foundation.system.memory.fMemoryAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageManager;

import java.io.IOException;

public class fFileMappedManager extends fMappedManager
{
    public fFileMappedManager(String aName, fBaseEventFactory aFactory, fIndexManagement anIndexManager,
            long aMaxFileSize, long anInitMemorySize, long aGrowMemorySize, int anAssumedEventSize,
            int anAssumedQueueSize) throws Exception
    {
       // All sizing and queue arguments go straight to fMappedManager with no checks here.
       super(aName, aFactory, anIndexManager,
             aMaxFileSize, anInitMemorySize, aGrowMemorySize, anAssumedEventSize,
             anAssumedQueueSize);
    }

    @Override
    public fMemoryAllocator createAllocator(String tmpDir, int pageSize, int initialPages) throws Exception
    {
        // Only the directory and page size reach the allocator.
        return new fFilePageAllocator(tmpDir,pageSize);
    }

    @Override
    public PagedOutputStream createOutputStream(fMemoryPageManager pageManager) throws IOException
    {
        return new BufferedMappedOutputStream(pageManager);
    }

    public boolean supportMemory()
    {
       // A fixed answer.
       return false;
    }
    
    public boolean supportDisk()
    {
        return true;
    }
}
