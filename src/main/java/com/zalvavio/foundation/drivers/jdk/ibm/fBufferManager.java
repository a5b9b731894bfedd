/*
 * Pools ByteBuffers of one size for the NIO drivers. The constructor pre-fills the queue when
 * fNIOManager allows reuse. allocate pops a pooled buffer or makes a new one. release clears a
 * returned buffer and queues it if it still has the current size and the queue is below the count.
 * setBufferSize throws the pool away and refills it at the new size, so buffers handed out before
 * then are dropped when released. allocate, the put of release and both setters hold myLock.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 
 * Buffer management implementation
 *
 */
public class fBufferManager implements fBufferManagement
{
    /**
     * Replaced by setBufferSize and set to null by close.
     */
    private Queue myQueue;
    private final Object myLock = new Object();
    private int myBufSize;
    /**
     * Target number of pooled buffers: release stops queueing once the queue holds this many, and
     * setBufferCount tops the queue up to it.
     */
    private int myQueueSize;
    private long myBufReused = 0;
    /**
     * Counts every buffer made, pre-filled ones included, while myBufReused counts allocations
     * served from the queue.
     */
    private long myBufCreated = 0;

    public fBufferManager()
    {
        this(fNIOManager.getBufferCount(), fNIOManager.getBufferSize());
    }
    
    public fBufferManager(int queueSize, int bufSize)
    {
        myQueue = new Queue(queueSize * 2);
        myQueueSize = queueSize;
        myBufSize = bufSize;
        if(fNIOManager.allowBufferReuse())
        {
            for (int x = 0; x < myQueueSize; x++)
            {
                myQueue.put(allocateBuffer(bufSize));
                myBufCreated++;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#close()
     */
    public void close()
    {
        while (myQueue.size() != 0)
            myQueue.pop();
        myQueue = null;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#getBufferSize()
     */
    public int getBufferSize()
    {
        return myBufSize;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#allocate()
     */
    public ByteBuffer allocate()
    {
        ByteBuffer buf = null;
        
        synchronized(myLock)
        {
            // A null pop is taken as an empty queue, so a new buffer of the current size is made
            // instead.
            buf = (ByteBuffer) myQueue.pop();
            if (buf == null)
            {
                buf = allocateBuffer(myBufSize);
                myBufCreated++;
            }
            else
            {
                myBufReused++;
            }
        }

        return buf;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#release(java.nio.ByteBuffer)
     */
    public void release(ByteBuffer buf)
    {

        // A buffer of another capacity is not pooled, for example an 8192-byte one released after
        // setBufferSize(16384), so allocate only hands out the current size.
        if (buf.capacity() != myBufSize)
            return;

        // Resets position and limit, so the next user gets an empty buffer ready for filling.
        buf.clear();

        if (myQueue.size() < myQueueSize && fNIOManager.allowBufferReuse())
        {
            synchronized(myLock)
            {
                myQueue.put(buf);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#buffersCreated()
     */
    public long buffersCreated()
    {
        return myBufCreated;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#buffersReused()
     */
    public long buffersReused()
    {
        return myBufReused;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#setBufferCount(int)
     */
    public void setBufferCount(int count)
    {
        synchronized(myLock)
        {
            if (myQueueSize == count)
                return;

            // Lowering the count frees nothing at once, because the loop below only adds; release
            // stops queueing until the queue falls below the new count.
            myQueueSize = count;
            while (myQueueSize > myQueue.size())
            {
                myQueue.put(allocateBuffer(myBufSize));
                myBufCreated++;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#setBufferSize(int)
     */
    public void setBufferSize(int newBufSize)
    {
        if (newBufSize == myBufSize)
        {
            return;
        }

        synchronized(myLock){
            myBufSize = newBufSize;
            while (myQueue.size() != 0)
            {
                myQueue.pop();
            }
    
            myQueue = new Queue(myQueueSize * 2);
            // Without reuse the new queue stays empty and allocate makes each buffer on demand.
            if(fNIOManager.allowBufferReuse())
            {
                for (int x = 0; x < myQueueSize; x++)
                {
                    Buffer b = allocateBuffer(myBufSize);
                    b.clear();
                    myQueue.put(b);
                    myBufCreated++;
                }
            }
        }
        
    }
    
    private ByteBuffer allocateBuffer(int newBufSize)
    {
        // fNIOManager decides whether every pooled and new buffer is direct (off-heap) or on the
        // heap.
        if(fNIOManager.useDirectByteBuffers())
        {
            return ByteBuffer.allocateDirect(newBufSize);            
        }
        else
        {
            return ByteBuffer.allocate(newBufSize);
        }
    }
}
