/*
 * Writes each event under the connection's output stream lock but does not flush. Instead it arms
 * a countdown in nextFlush and signals a shared fWriteHandlerFlusher, which later runs run() to
 * flush. The handler registers with its flusher when it is built and removes itself on close, or
 * when run finds the connection dead.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A write handler that leaves flushing to a shared flusher. After taking a write the handler signals its flusher,
 * which later flushes the connection's output stream.
 */
public class fConnectionFlushWriteHandler extends fConnectionWriteHandler
{	
    /**
     * Sets the countdown that signalFlusher starts. With the default 2, the counter is set to 1.
     */
    public static long sMaxTimeBetweenFlushes = 2L;

    /**
     * Nanoseconds per millisecond, for use with System.nanoTime.
     */
    protected static final long ms = 1000000L;
    private fWriteHandlerFlusher myFlusher;
	/**
	 * -1 means no flush is pending. A value of 0 or more is the number of canRun calls left before
	 * a flush is due.
	 */
	final AtomicLong nextFlush = new AtomicLong(-1L);
	private int myFlusherIdx;	
	
    fConnectionFlushWriteHandler(fConnection c)
    {
        super(c);
        if(myConnection != null)
        {
        	// The flusher index from put is kept because remove needs it.
        	myFlusher = fWriteHandlerFlushManager.getInstance().allocateFlusher();
        	myFlusherIdx = myFlusher.put(this);
        }
    }

    //leave javadoc inherited
    public void processObject(fBaseEvent obj, long outQueue, boolean closeOnError) throws IOException
    {
        try
        {
            if (myConnection.listener != null && myConnection.isBlocked)
            {
                myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(), myConnection.myEventTxCount, myConnection.myEventRxCount);
                myConnection.isBlocked = false;
            }

            synchronized (myConnection.getOutputStreamLock())
            {
                myConnection.inWrite = true;
                if (obj != null)
                {
                    myConnection.actualWrite(obj);
                }       
                this.signalFlusher();
            }
        }
        catch (Throwable e)
        {
            if (!closeOnError)
            {
                myConnection.inWrite = false;
                if(e instanceof IOException)
                {
                    // IOExceptions are rethrown as they are. Other throwables are logged and
                    // wrapped.
                    throw (IOException)e;
                }
                fConstants.logger.warn(e);
                throw new IOException("fConnectionFlushWriteHandler failed to process Object=" + obj, e);
            }
            myConnection.close();
        }
        myConnection.inWrite = false;
    }
    
    /**
     * Arms the flush countdown and wakes the flusher, unless a flush is already pending
     */
    void signalFlusher()
    {
        if(!this.active())
        {
			// A write made while a flush is already pending leaves the countdown alone, so steady
			// writes cannot keep putting the flush off.
			nextFlush.getAndSet(sMaxTimeBetweenFlushes -1);
            myFlusher.signal();
        }
    }

    //leave javadoc inherited
    public boolean directWriteEnabled()
    {
        return true;
    }
    
    /**
     * removes the handler from its flusher
     */
    public void close()
    {
    	if(myConnection != null)
    	{
    		myFlusher.remove(myFlusherIdx, this);
    	}
    }

    public void run()
    {
        if (myConnection.isAlive())
        {
	        try
	        {
	        	synchronized(myConnection.getOutputStreamLock())
	        	{
	                myConnection.eventOut.flush();
	        	}
	        }
	        catch (IOException e)
	        {
				fConstants.logger.warn(e);
			}
        }
        else
        {
    		// A dead connection is taken off its flusher here, so it stops being visited.
    		myFlusher.remove(myFlusherIdx, this);
        }
    }
    
    
    public final boolean active()
    {
    	return nextFlush.get() > -1L;
    }
    
    public final boolean canRun()
    {
    	// Counts down on each call and is true only when the value before the decrement was 0.
    	// From 1, the first call gives false and the second gives true, leaving -1, so active()
    	// turns false again.
    	return nextFlush.getAndDecrement() == 0L;
    }
}
