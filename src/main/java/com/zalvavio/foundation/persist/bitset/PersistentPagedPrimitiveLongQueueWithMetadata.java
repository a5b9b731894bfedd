/*
 * Stores a paged set of long values in one random-access file. Each page holds an 8-byte start
 * offset, a memory-mapped bitset and a fixed-size metadata slot for every bit position. The
 * constructor checks the stored header against the requested sizes, then either reloads the
 * existing pages or writes a fresh header. The base queue drives page lookup, creation and
 * emptying through the overridden findBitSet, create and emptyBitSet hooks. Metadata bypasses the
 * mapping and is read and written through baseFile at offsets from calculatePosition. One emptied
 * page is kept in cachedBitSet so a quick return to its range avoids remapping; other emptied
 * pages are marked -1 on disk and kept for reuse.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMappedMemoryManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

/**
 * File backed paged queue of primitive longs with fixed size metadata per value
 */
public class PersistentPagedPrimitiveLongQueueWithMetadata<T extends MetaData<T>> extends PagedPrimitiveLongQueue implements PrimitiveLongQueueWithMetaData<T>
{
    /**
     * The header is a float version followed by two ints, bits per page and metadata bytes per
     * value, so 4+4+4 bytes; the first page starts right after it.
     */
    private static final int S_HEADER_SIZE = 12;
    private static final float S_VERSION=1.0f;
    /**
     * Prototype whose size() fixes the bytes per value slot and whose instance() supplies the
     * objects returned by getMetaData.
     */
    private final MetaData<T> metaData;
    /**
     * Its length is the bitset byte count per page, and it serves as the offset from a page's
     * bitset to that page's metadata region.
     */
    private final byte[] tempBuffer;
    /**
     * Each page on disk starts with this long; a page's file offset points past it, so the long
     * sits at fileOffset minus 8.
     */
    private static final int S_BITSET_OVERHEAD = 8; //Long holding the start offset
    /**
     * Holds at most one emptied page whose on-disk start offset is left intact, so findBitSet can
     * hand it back without mapping again.
     */
    private volatile MappedBitSet cachedBitSet = null;

    /**
     * Not final because a corrupted file is closed and reopened under the same name in the
     * constructor.
     */
    private RandomAccessFile baseFile;
    private final String filename;

    /**
     * Constructor
     * @param filename Name of the persistent store
     * @param bitSize bits to store per page/queue
     * @param metaData Metadata instance to store/reload with items
     */
    public PersistentPagedPrimitiveLongQueueWithMetadata(String filename, int bitSize, MetaData<T> metaData) throws IOException {
        super(bitSize);
        this.filename = filename;
        this.metaData = metaData;
        File file = new File(filename);
        boolean fileExists = file.exists();
        baseFile = new RandomAccessFile(filename, "rw");
        try {
        if(fileExists){
            baseFile.seek(0);
            if(baseFile.readFloat()!=S_VERSION){
                versionUpdate();
            }
            int cfgBitCount = baseFile.readInt();
            int tempBitCount = bitSize;
            // On a bit count mismatch the stored value wins, so existing pages are read with the
            // layout they were written in.
            if(cfgBitCount!=bitSize){
                Constants.log("Configuration does not match, configured:"+cfgBitCount + ", while requested:"+bitSize+": Falling back to the original configured settings");
                bitSize = cfgBitCount;
            }
            cfgBitCount = baseFile.readInt();
            // A metadata size mismatch means stored slots cannot be addressed; both branches below
            // go back to the requested bit size.
            if(cfgBitCount!=metaData.size()){
                // A header-only file has no pages to lose, so the header is rewritten in place;
                // fileExists stays true and reload then finds no pages.
                if(file.length()==S_HEADER_SIZE){
                    Constants.log("Header reload for " + filename + " seems to indicate a corrupted header, attempting to reset header");
                    Constants.log("Current Bit Size from header = " + tempBitCount + " reloaded from header = " + bitSize);
                    Constants.log("Current Metadata size = " + metaData.size() + " reloaded from header = " + cfgBitCount);
                    bitSize = tempBitCount;
                    initialiseStore();
                }else{
                    // With pages present, the file is moved aside under a _corrupted suffix,
                    // replacing any earlier one. An empty file is then opened under the old name
                    // and initialised as new.
                    bitSize = tempBitCount;
                    Constants.log("Header reload for " + filename + " seems to indicate a corrupted header, renaming file to " + filename + "_corrupted" );
                    File corrupted = new File(filename+"_corrupted" );
                    if(corrupted.exists()){
                        Constants.log("Rename file " + filename + "_corrupted" + ", already exists, removing old version");
                        fFile.delete(corrupted);
                    }
                    baseFile.close();
                    fFile.rename(file, corrupted);
                    fileExists=false;
                    baseFile = new RandomAccessFile(filename, "rw");
                }
            }
        }
        bitsPerBlock = bitSize;
        // Bytes per page bitset, e.g. 1024 bits gives 128 bytes; tempBuffer takes this length.
        bufferSize = bitSize/Constants.BITS_PER_BYTE;
        tempBuffer = new byte[bufferSize];
        if(fileExists) {
            reload();
        } else {
            initialiseStore();
        }
        } catch (IOException | RuntimeException | Error e) {
            baseFile.close();
            throw e;
        }
    }

    /**
     * Close this bitset
     *
     */
    @Override
    public void close() throws IOException
    {
        // The cached page joins the unused list, with its disk marker set to -1, before that list
        // is unmapped, so it is released too. baseFile closes last because resetCache still writes
        // to it.
        resetCache();
        while(!unUsedMappedBitSets.isEmpty()){
            releaseBuffer(unUsedMappedBitSets.poll());
        }
        super.close();
        baseFile.close();
    }

    /**
     * Delete this Bitset from disk
     *
     */
    @Override
    public void delete()
    {
        // Only the named file is removed; a missing file is ignored and a failed delete is logged,
        // not thrown.
        File file = new File(filename);
        if(file.exists()) {
            if(!file.delete())
            {
                Constants.log(fLogLevel.ERROR, "Unable to delete file " + filename);
            }
        }
    }

    /**
     * Called when a page becomes empty. The first such page is cached as is. If one is already
     * cached, both it and the new page are marked -1 and queued as unused: A empties and is
     * cached, then B empties and both go to the unused list, leaving no cache.
     */
    @Override
    protected void emptyBitSet(MappedBitSet empty) {
        if(cachedBitSet==null){
            cachedBitSet = empty;
        }else{
            resetCache();
            resetBitSetFile(empty);
            unUsedMappedBitSets.offer(empty);
        }
    }

    private void resetBitSetFile(MappedBitSet mbs) {
        try{
            // The page's start offset lies just before its bitset bytes; -1 there makes reload and
            // reuse treat the page as unused.
            baseFile.seek(mbs.getFileOffset()-S_BITSET_OVERHEAD);
            baseFile.writeLong(-1l);
        }catch(IOException ioe){
            Constants.log(fLogLevel.ERROR, ioe);
            final String err = "Persistent BitSet: Unable to create new bitset";
            // Write failures are raised as Error rather than IOException.
            throw new Error(err, ioe);
        }
    }

    /**
     * A cache hit needs startOffset in [start, start+size): a cached page at 2048 with size 1024
     * covers 2048 to 3071. On a hit the page moves back into the active list, which is re-sorted
     * only if the page did not belong after the last entry. Any miss retires the cache before the
     * base lookup runs.
     */
    @Override
    protected MappedBitSet findBitSet(Long startOffset, boolean create){
        if(cachedBitSet!=null) //First check if we have this entry in the cache
        {
            final long bsStart = cachedBitSet.getStartOffset();
            final long bsEnd = bsStart + cachedBitSet.size();
            if(bsStart<=startOffset && startOffset<bsEnd){
                final MappedBitSet out = cachedBitSet;
                cachedBitSet = null;
                boolean resort = false;
                if (getMappedBitSets().size() > 0){
                    final MappedBitSet last = getMappedBitSets().get(getMappedBitSets().size() - 1);
                    resort = last.getStartOffset() > out.getStartOffset();
                }
                getMappedBitSets().add(out);
                if(resort){
                    //Only sort when the reused set was not appended in order
                    getMappedBitSets().sort(sComparator);
                }
                return out;
            }else{
                resetCache();
            }
        }
        return super.findBitSet(startOffset, create);
    }

    /**
     * Sets the start to -1 in memory and on disk, so create can reuse the page and reload treats
     * it as unused.
     */
    private void resetCache() {
        if(cachedBitSet!=null) {
            cachedBitSet.setStartOffset(-1l);
            unUsedMappedBitSets.offer(cachedBitSet);
            resetBitSetFile(cachedBitSet);
            cachedBitSet = null;
        }
    }

    /**
     * The cache is retired first so its page is unmapped with the rest. After the base clear,
     * every unused and active page is closed and unmapped and any remaining mapping for the file
     * is reported. The file is then cut to zero length and a fresh header written.
     */
    @Override
    public void clear()
    {
        if(cachedBitSet!=null){
            resetCache();
        }
        super.clear();
        while(!unUsedMappedBitSets.isEmpty()){
            final MappedBitSet bs = unUsedMappedBitSets.poll();
            bs.close();
            fMappedMemoryManager.getInstance().unmap(filename, baseFile, (MappedByteBuffer)bs.getBuffer());
        }
        if(!getMappedBitSets().isEmpty()) {
            while (getMappedBitSets().size() != 0) {
                final MappedBitSet bs = getMappedBitSets().remove(0);
                bs.close();
                fMappedMemoryManager.getInstance().unmap(filename, baseFile, (MappedByteBuffer)bs.getBuffer());
            }
        }
        try{
            if(fMappedMemoryManager.getInstance().isMapped(filename)){
                fMappedMemoryManager.getInstance().report(filename);
            }
            baseFile.setLength(0);
            baseFile.seek(0);
        }catch(IOException ioe){
            Constants.log(fLogLevel.ERROR, ioe);
            final String err = "Persistent BitSet: Unable to initialise store";
            throw new Error(err, ioe);
        }
        initialiseStore();
    }

    /**
     * Finds the page holding startOffset and loads a new metadata instance from that value's slot.
     * No page gives null, and an IOException is reported to the application and also yields null.
     */
    @Override
    public T getMetaData(long startOffset){
        try{
            final MappedBitSet mbs = findBitSet(startOffset, false);
            if (mbs == null) return null;
            final T out = this.metaData.instance();
            final long pos = calculatePosition(startOffset, mbs.getFileOffset(), mbs.getStartOffset());
            out.load(baseFile, pos);
            return out;
        }catch(IOException e){
            fBaseApplication.getApplication().fileOperationFailure("File name "+filename+" "+e.getMessage());
        }
        return null;
    }

    /**
     * A missing page is turned into an IOException so it follows the same reporting path; no
     * exception leaves this method.
     */
    @Override
    public void putMetaData(long startOffset, T content){
        final MappedBitSet mbs = findBitSet(startOffset, false);
        try{
            if(mbs==null) throw new IOException("Value is not mapped, can not store meta data");
            content.save(baseFile, calculatePosition(startOffset, mbs.getFileOffset(), mbs.getStartOffset()));
        }catch(IOException e){
            fBaseApplication.getApplication().fileOperationFailure("File name "+filename+" "+e.getMessage());
        }
    }

    /**
     * Slot offset is the bitset offset plus the bitset bytes plus the index within the page times
     * the metadata size. With fileOffset 20 (12 + 8), 128 bitset bytes, 16-byte metadata and value
     * 2050 in the page at 2048: 20 + 128 + 2*16 = 180. If startOffset equals bsOffset, the result
     * is the start of the page's metadata region.
     */
    private long calculatePosition(long startOffset, long fileOffset, long bsOffset) {
        return fileOffset+tempBuffer.length+(startOffset-bsOffset)*metaData.size();
    }

    /**
     * Walks the pages from the end of the header; each page takes 8 bytes plus the bitset bytes
     * plus bitsPerBlock times the metadata size. Pages marked -1 go to the unused list, empty
     * pages are reset and go there too, and the rest become active.
     */
    private void reload() throws IOException
    {
        final long len = baseFile.length();
        long pos = S_HEADER_SIZE;
        baseFile.seek(pos);
        // Stops once 8 or fewer bytes remain after pos.
        while(pos < len - S_BITSET_OVERHEAD) {
            final long startOffset = baseFile.readLong(); //Start value
            pos+=S_BITSET_OVERHEAD;

            final MappedByteBuffer buf = fMappedMemoryManager.getInstance().map(filename, baseFile, pos, tempBuffer.length);

            final MappedBitSet mbs = new MappedBitSet(startOffset, pos, buf);

            if(mbs.getStartOffset()==-1) {
                unUsedMappedBitSets.add(mbs);
            }else if(mbs.isEmpty()){
                mbs.reset();
                unUsedMappedBitSets.add(mbs);
            }else {
                getMappedBitSets().add(mbs);
            }

            // The long cast keeps the metadata region size out of int overflow.
            pos+=tempBuffer.length + ((long) this.bitsPerBlock*metaData.size());
            baseFile.seek(pos);
        }

        // The length is set to where the walk ended, so the file always ends on a whole page.
        if(pos!=len){
            Constants.log("Mismatch in size : pos:"+pos + " len:"+len+ " Resetting to "+pos);
            baseFile.setLength(pos);
        }

        // Active pages are sorted by start offset and the bit count is rebuilt from them.
        getMappedBitSets().sort(sComparator);
        bitCount = calcSize();
    }

    /**
     * Writes the header at offset 0 and forces it to disk. It does not truncate, so clear sets the
     * length to zero first.
     */
    private void initialiseStore()
    {
        try
        {
            baseFile.seek(0);
            baseFile.writeFloat(S_VERSION); //File format version
            baseFile.writeInt(bitsPerBlock);  //Number of bits in each bitset;
            baseFile.writeInt(metaData.size());
            baseFile.getFD().sync();
        }catch(IOException ioe){
            Constants.log(fLogLevel.ERROR, ioe);
            final String err = "Persistent BitSet: Unable to initialise store";
            throw new Error(err, ioe);
        }
    }



    private void versionUpdate() {
    }

    /**
     * The start is rounded down to a page boundary: 2050 with 1024 bits per page gives 2048. An
     * unused page is reused by rewriting its disk start offset and zeroing its metadata region.
     * Otherwise a page is appended at the file end, with its metadata region added by setLength
     * and its bitset mapped at end+8.
     */
    @Override
    protected MappedBitSet create(long startOffset)
    {
        final long tempStart = startOffset/bitsPerBlock*bitsPerBlock;
        final MappedBitSet mbs;
        if(!unUsedMappedBitSets.isEmpty()){
            mbs = unUsedMappedBitSets.poll();
            try{
                baseFile.seek(mbs.getFileOffset()-S_BITSET_OVERHEAD);
                baseFile.writeLong(tempStart);
            }catch(IOException ioe){
                Constants.log(fLogLevel.ERROR, ioe);
                String err = "Persistent BitSet: Unable to create new bitset";
                throw new Error(err, ioe);
            }
            mbs.setStartOffset(tempStart);
            try{
                baseFile.seek(mbs.getFileOffset()+tempBuffer.length);
                byte[] blankArray = new byte[metaData.size()*bitsPerBlock];
                baseFile.write(blankArray, 0, blankArray.length);
            }catch(IOException ioe){
                Constants.log(fLogLevel.ERROR, ioe);
                String err = "Persistent BitSet: Unable to create new bitset";
                throw new Error(err, ioe);
            }
        }else{
            try{
                final long end = baseFile.length();
                baseFile.seek(end);
                baseFile.writeLong(tempStart); //Write start off set position;
                baseFile.write(tempBuffer);
                final long metaDataSize = (long) metaData.size()*bitsPerBlock;
                baseFile.setLength(baseFile.length()+metaDataSize);
                final MappedByteBuffer buf = fMappedMemoryManager.getInstance().map(filename, baseFile, end+S_BITSET_OVERHEAD, tempBuffer.length);

                mbs = new MappedBitSet(tempStart, end+S_BITSET_OVERHEAD, buf);
            }catch(IOException ioe){
                Constants.log(fLogLevel.ERROR, ioe);
                final String err = "Persistent BitSet: Unable to create new bitset";
                throw new Error(err, ioe);
            }
        }
        return mbs;
    }

    /**
     * Unmaps the page's bitset buffer through the shared mapped memory manager.
     */
    @Override
    public void releaseBuffer(MappedBitSet mbs) {
        fMappedMemoryManager.getInstance().unmap(filename, baseFile, (MappedByteBuffer)mbs.getBuffer());
    }

    /**
     * Reads the page's whole metadata region, bitsPerBlock times the metadata size, starting at
     * its first slot. A -1 from read is reported as a failure, but the array is still returned.
     */
    @Override
    public byte[] packMetaData(MappedBitSet mbs) throws IOException {
        final long pos = calculatePosition(mbs.getStartOffset(), mbs.getFileOffset(), mbs.getStartOffset());
        baseFile.seek(pos);
        final byte[] out = new byte[metaData.size() * bitsPerBlock];
        if(baseFile.read(out, 0, out.length)==-1) fBaseApplication.getApplication().fileOperationFailure("Unable to write the MetaData, file has been closed " + filename);
        return out;
    }

    /**
     * Writes content at the page's first slot; the number of bytes written is content's length.
     */
    @Override
    public void unpackMetaData(MappedBitSet mbs, byte[] content) throws IOException {
        final long pos = calculatePosition(mbs.getStartOffset(), mbs.getFileOffset(), mbs.getStartOffset());
        baseFile.seek(pos);
        baseFile.write(content, 0,content.length);
    }

    /**
     * Emits each active page in list order as its start offset, packed bit values and raw metadata
     * region.
     */
    @Override
    public void writeExternal(PrimitiveLongQueueSerializer out) throws Exception {
        for(MappedBitSet mbs:getMappedBitSets()){
            out.writePage(mbs.getStartOffset(), mbs.pack(), packMetaData(mbs));
        }
    }

    /**
     * Finds or sets up the page for the incoming start offset with create set, fills its bits
     * and metadata, then recomputes the bit count.
     */
    @Override
    public void readExternal(PrimitiveLongQueueDeserialize in) throws IOException {
        final MappedBitSet mbs = findBitSet(in.getStartOffset(), true);
        mbs.unpack(in.getIdentifiers());
        unpackMetaData(mbs, in.getMetaData());
        bitCount=calcSize();
    }

}
