/*
 * Hands out fixed-size pages of one random-access file that starts with an 8-byte header: a float
 * version followed by an int page size. The constructor reads an existing header, keeps any stored
 * non-zero page size, rewrites the header and counts the whole pages already in the file. allocate
 * then gives page N the file offset N times the page size plus the header. Page ids only grow,
 * because release clears a page without reusing its id.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.io.RandomAccessFile;

public class fFilePageAllocator implements
        fMemoryAllocator
{
    private static final float sVersion = 1.0f;
    private final RandomAccessFile myFile; 
    /**
     * Covers the 4-byte float version and the 4-byte int page size.
     */
    private static final int sHeaderSize = 8;
    private final int myPageSize;
    /**
     * Only the filename constructor sets this, so close() closes only a file this class opened
     * itself.
     */
    private boolean isFileOwned;
    /**
     * Id of the next page; it is also the count of pages allocated so far.
     */
    private long myUniqueId;
    private boolean reload;
    private int myInitSize;
    
    public fFilePageAllocator(String aFilename, int aPageSize)
            throws IOException
    {
        this(new RandomAccessFile(aFilename,"rw"), aPageSize);
        // Set after delegating, because the delegated constructor sets it to false.
        isFileOwned = true;
    }
    
    public fFilePageAllocator(RandomAccessFile aFile, int aPageSize) throws IOException
    {
        myFile = aFile;
        myUniqueId = 0;
        isFileOwned = false;
        
         if(myFile.length() >= sHeaderSize)
            reload = true;
        
        int mySize = aPageSize;
        if(reload)
        {
            float myVersion = myFile.readFloat();
            if(myVersion != sVersion)
                fConstants.logger.info("File Page Allocator detected version change");
            mySize = myFile.readInt();
            // A stored page size of zero falls back to the requested size.
            if(mySize == 0)
                mySize = aPageSize;
        }
        myPageSize = mySize;
        // The header is always rewritten, so a new file gains one and a reloaded file keeps its
        // stored page size.
        myFile.seek(0);
        myFile.writeFloat(sVersion);
        myFile.writeInt(myPageSize);
        myFile.seek(sHeaderSize);
        
        int myInit = 0;
        if(reload)
            myInit = (int) ((myFile.length()-sHeaderSize)/myPageSize);
        myInitSize = myInit;
    }

    public fPage allocate(final long size) throws IOException
    {
        // Post-increment, so the first page gets id 0.
        long myCurrent = myUniqueId++;
        if(Constants.sDebug)
            Constants.debugMsg("Creating file map at offset "+(myCurrent*myPageSize+sHeaderSize)+" of size "+myPageSize+" UniqueId:"+myCurrent);
        // The size argument is ignored; every page is myPageSize long. Example: id 2 with page
        // size 4096 starts at offset 8200.
        return new fFilePage(myFile,myCurrent*myPageSize+sHeaderSize,myPageSize,myCurrent);
    }

    public void close() throws IOException
    {
        if(isFileOwned)
            myFile.close();
        
    }

    public void compact() throws IOException
    {

    }

    public long extend() throws IOException
    {
        long myCurrent = myFile.length();
        // Grows the file by ten pages, e.g. page size 4096 adds 40960 bytes, and the method
        // returns that page count.
        long mySize = myCurrent+myPageSize*10;
        myFile.setLength(mySize);
        if(Constants.sDebug)
            Constants.log("Extending file from "+myCurrent+" to "+mySize);
        return 10;
    }

    public String getName()
    {
        return "FileMapping";
    }

    public int getBufferSize()
    {
        return myPageSize;
    }

    public boolean supportSwapOut()
    {
        return false;
    }

    public long unMapIdlePages()
    {
        return 0;
    }

    public void release(fPage aPage) throws IOException
    {
        // The page id is not given back, so allocated() keeps counting it.
        aPage.clear();
    }

    public void trim(long aSize) 
    {

    }

    public boolean reload()
    {
        return reload;
    }

    public int allocated()
    {
        return (int) myUniqueId;
    }

    public int bufferSize()
    {
        return myPageSize;
    }
    public int initialAllocation()
    {
        return myInitSize;
    }

    public int getUsableBufferSize() {
        // Reports 16 bytes less than the page size.
        return myPageSize-16;
    }

}
