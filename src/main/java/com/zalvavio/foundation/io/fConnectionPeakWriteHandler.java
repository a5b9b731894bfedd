/*
 * Chooses per write between flushing now and leaving the flush to the inherited flusher, based on
 * the recent write rate. Each handler tracks writes in a window of sPeakDetectSize ms and enters
 * peak mode above sPeakCountSize writes. In peak mode flushes are deferred, except that every
 * sMaxNoEventsBeforeFlush writes one is forced. A single static fGlobalPeakMonitor counts writes
 * across all handlers every second and can force peak mode everywhere when the total passes the
 * configured events-per-second limit.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;

/**
 * A meta writehandler that determines the current EPS on the connection. Depending on the rate the handler performs
 * either immediate flushes or background flushes.
 */
public class fConnectionPeakWriteHandler extends fConnectionFlushWriteHandler
{
    /**
     * Written by every handler and read and reset by the monitor each second.
     */
    private static long sMyTotalWrites = 0;
    /**
     * Set by the monitor. While true, every non-synchronous write counts as in peak.
     */
    private static boolean sMyPeakOverwrite = false;
    private static fGlobalPeakMonitor myMonitor;
    private long myLastCheck = 0;
    private long myWriteCount;
    private boolean inPeak = false;
    private long myPeakEnd;
    /**
     * Per-instance count of writes since the last flush. Reset by an immediate flush and by run.
     */
    private long sMyWriteCount;
    
    public static long sPeakDetectSize = 500;
    public static long sPeakCountSize = 350;
    public static long sMaxNoEventsBeforeFlush = 100;
    /**
     * The detection window in nanoseconds, to match System.nanoTime. The monitor recomputes it
     * when sPeakDetectSize changes.
     */
    private static long sPeakDetectSizeMs = sPeakDetectSize * ms;

    fConnectionPeakWriteHandler(fConnection c)
    {
        super(c);
        // Only the first handler creates and schedules the monitor. Later ones share it.
        if (myMonitor == null)
        {
            myMonitor = new fGlobalPeakMonitor();
            fThreadScheduler.getInstance().addTask(myMonitor, 1000);
        }
    }

    //javadoc inherited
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
                    synchronized (fConnectionPeakWriteHandler.class)
                    {
                        sMyTotalWrites++;
                    }
                    sMyWriteCount++;
                }
                // Flushes now when 100 writes (by default) have built up since the last flush, or
                // when the connection is not in peak. Otherwise the flush is deferred.
                if (sMyWriteCount >= sMaxNoEventsBeforeFlush || !inPeak(obj))
                {
                    sMyWriteCount = 0;
                    // Clears any pending deferred flush, because the stream is flushed right here.
                    nextFlush.getAndSet(-1);
                    myConnection.eventOut.flush();
                }
                else
                {
                    this.signalFlusher();
                }
            }
        }
        catch (Throwable e)
        {
            fConstants.logger.info("IO exception : " + e);
            if (!(e instanceof IOException))
            {
                fConstants.logger.info(e);
            }
            // With closeOnError the connection is closed with close(false) and nothing is thrown.
            // Otherwise the driver is closed and the cause is rethrown wrapped in an IOException.
            if (closeOnError)
            {
                myConnection.close(false);
                return;
            }
            else
            {
                myConnection.inWrite = false;
                myConnection.getDriver().close();
                throw new IOException(e);
            }
        }
        finally
        {
            myConnection.inWrite = false;
        }
    }

    @Override
    public boolean directWriteEnabled()
    {
        return false;
    }
    
    public void run()
    {
        super.run();
        // After a background flush, the count of writes since the last flush starts again from
        // zero.
        synchronized (myConnection.getOutputStreamLock())
        {
            sMyWriteCount = 0;
        }
    }
    
    private boolean inPeak(fBaseEvent obj)
    {
        // A null event counts no write and keeps the current state. Synchronous events always
        // flush at once.
        if(obj == null) return inPeak;
        if(obj.isSynchronous()) return false;
        if(sMyPeakOverwrite) return true;

        long nanoTime = System.nanoTime();
        // Inside the current window, the write is only counted. The write that closes the window
        // starts a new window and is not counted.
        if(myLastCheck + sPeakDetectSizeMs > nanoTime)
        {
            myWriteCount++;
        } 
        else
        {
            myLastCheck = nanoTime;
            
            // Example: 400 writes within 500 ms is more than 350, so peak starts and its end moves
            // to 500 ms from now. A later window with 350 or fewer writes ends peak only once that
            // end has passed.
            if(myWriteCount > sPeakCountSize)
            {
                if(!inPeak)
                {
                    inPeak = true;
                }
                myPeakEnd = nanoTime + sPeakDetectSizeMs;
            }
            else if(inPeak && myPeakEnd < nanoTime)
            {
                inPeak = false;
            }
            myWriteCount = 0;
        }
        return inPeak;
    }

    // Checks the global write rate once a second and forces peak mode when it exceeds the configured maximum
    private static class fGlobalPeakMonitor extends fScheduledTask
    {
        long oldDetectSize = sPeakDetectSize;
        
        fGlobalPeakMonitor()
        {
            sMyPeakOverwrite = false;
        }
        @Override
        public long reSchedule()
        {
            // A monitor that is no longer the registered one stops itself by returning -1.
            if(myMonitor != this)
            {
                return -1;
            }
            else
            {
                return 1000;
            }
        }

        //javadoc inherited
        public String getName()
        {
            return "System I/O Throughput monitor";
        }

        //javadoc inherited
        public void execute()
        {
            if(oldDetectSize != sPeakDetectSize)
            {
                sPeakDetectSizeMs = sPeakDetectSize * ms;
                oldDetectSize = sPeakDetectSize;
            }
            
            long thisCheck;
            synchronized (fConnectionPeakWriteHandler.class)
            {
                thisCheck = sMyTotalWrites;
                sMyTotalWrites = 0;
            }
            
            // A limit of zero or less turns off the global override.
            sMyPeakOverwrite = (fConnectionSettings.sMyMaxNoOfEventsPerSecond > 0) && thisCheck > fConnectionSettings.sMyMaxNoOfEventsPerSecond;
        }
    }
}
