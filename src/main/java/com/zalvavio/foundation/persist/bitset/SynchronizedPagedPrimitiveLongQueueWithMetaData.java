/*
 * Adds the same locking to the file-backed metadata queue: every public queue, metadata and
 * serialization method runs inside synchronized(syncObject), which is this instance. The protected
 * hooks findBitSet, create and emptyBitSet are not overridden. They therefore run under the lock
 * whenever one of these methods reaches them. Callers can group several calls by synchronizing on
 * getSyncObject().
 */
package com.zalvavio.foundation.persist.bitset;

import java.io.IOException;
import java.util.List;

public class SynchronizedPagedPrimitiveLongQueueWithMetaData<T extends MetaData<T>> extends PersistentPagedPrimitiveLongQueueWithMetadata<T>
        implements SynchronizedObject
{
    /**
     * Lock object for every overridden method; it is this instance.
     */
    private final Object syncObject;

    public SynchronizedPagedPrimitiveLongQueueWithMetaData(String filename, int bitsetSize, MetaData<T> metaData) throws IOException {
        super(filename, bitsetSize,metaData);
        // Assigned after the superclass constructor, so the header check and page reload there run
        // without this lock.
        syncObject = this;
    }

    @Override
    public void close() throws IOException
    {
        synchronized(syncObject){
            super.close();
        }
    }

    @Override
    public int size()
    {
        synchronized(syncObject){
            return super.size();
        }
    }

    @Override
    public void delete()
    {
        synchronized(syncObject){
            super.delete();
        }
    }

    @Override
    public long peek()
    {
        synchronized(syncObject){
            return super.peek();
        }
    }

    @Override
    public boolean retainAll(PrimitiveLongQueue other)
    {
        synchronized(syncObject){
            return super.retainAll(other);
        }
    }

    @Override
    public boolean addAll(PrimitiveLongQueue other)
    {
        synchronized(syncObject){
            return super.addAll(other);
        }
    }

    @Override
    public long last()
    {
        synchronized(syncObject){
            return super.last();
        }
    }

    @Override
    public long nextFrom(long startingPoint)
    {
        synchronized(syncObject){
            return super.nextFrom(startingPoint);
        }
    }

    @Override
    public long remove()
    {
        synchronized(syncObject){
            return super.remove();
        }
    }

    @Override
    public long poll()
    {
        synchronized(syncObject){
            return super.poll();
        }
    }

    @Override
    public void add(long identifier)
    {
        synchronized(syncObject){
            super.add(identifier);
        }
    }

    @Override
    public boolean contains(long identifier)
    {
        synchronized(syncObject){
            return super.contains(identifier);
        }
    }

    @Override
    public boolean clear(long startingPoint)
    {
       synchronized(syncObject){
            return super.clear(startingPoint);
        }
    }

    /**
     * Only creating the iterator is locked; callers stepping through it should hold
     * getSyncObject() themselves.
     */
    @Override
    public PrimitiveLongIterator iterator()
    {
        synchronized(syncObject){
            return super.iterator();
        }
    }

    @Override
    public long[] toArray()
    {
        synchronized(syncObject){
            return super.toArray();
        }
    }

    @Override
    public boolean isEmpty()
    {
        synchronized(syncObject){
            return super.isEmpty();
        }
    }

    @Override
    public void clear()
    {
        synchronized(syncObject){
            super.clear();
        }
    }

    @Override
    public byte[] packMetaData(MappedBitSet mbs) throws IOException
    {
        synchronized(syncObject){
            return super.packMetaData(mbs);
        }
    }

    @Override
    public void unpackMetaData(MappedBitSet mbs, byte[] content) throws IOException
    {
        synchronized(syncObject){
             super.unpackMetaData(mbs, content);
        }
    }

    /**
     * The lock is held for the whole walk, including every writePage call on the serializer, so
     * pages cannot change mid-export and a slow serializer stalls all other callers.
     */
    @Override
    public void writeExternal(PrimitiveLongQueueSerializer out) throws Exception
    {
        synchronized(syncObject){
            super.writeExternal(out);
        }
    }

    /**
     * Page lookup, bit unpacking, metadata write and the bit count update happen as one locked
     * step.
     */
    @Override
    public void readExternal(PrimitiveLongQueueDeserialize in) throws IOException
    {
        synchronized(syncObject){
            super.readExternal(in);
        }
    }

    /**
     * Finding the page and reading its slot share the lock, so no other locked call can reuse or
     * clear the page in between.
     */
    @Override
    public T getMetaData(long startOffset)
    {
        synchronized(syncObject){
            return super.getMetaData(startOffset);
        }
    }

    @Override
    public void putMetaData(long startOffset, T content)
    {
        synchronized(syncObject){
            super.putMetaData(startOffset, content);
        }
    }

    /**
     * Not locked; code reaching the page list directly must hold getSyncObject() itself.
     */
    @Override
    protected List<MappedBitSet> getMappedBitSets() {
        return super.getMappedBitSets();
    }

    /**
     * Returns this, the same object every method here locks on.
     */
    @Override
    public Object getSyncObject()
    {
        return syncObject;
    }
}
