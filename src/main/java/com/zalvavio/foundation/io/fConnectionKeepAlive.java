/*
 * Runs as a scheduled task on a shared scheduler and thread pool, once per connection. execute
 * sends a keep-alive event only when nothing is queued or being written and the last send is at
 * least one keep-alive period old. It also checks how long it has been since anything was
 * received. execute stores in myNextHeartBeat the delay that reSchedule then returns to the
 * scheduler, which ends the task when the connection is no longer alive.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * Each fConnection uses a keep alive task to detect disconnects when idle. A keep alive packet is sent
 * when nothing has been written for the keep alive period, and the connection is closed when nothing
 * has been received for too long.
 */
public class fConnectionKeepAlive extends fScheduledTask
{
    /**
     * Shared by all instances and fetched from fThreadScheduler when the first instance is built.
     */
    private static fThreadScheduler sMyKeepAliveManager = null;
    /**
     * Used by reSchedule as the default delay when no other delay has been chosen. A value of 0
     * falls back to 60000 ms.
     */
    static long sKeepAliveTimer = 60 * 1000L;
    private long myKeepAlive;
    private static fThreadPool sMyThreadPool = null;
    /**
     * Delay in ms that reSchedule returns next. Zero means no delay has been chosen yet.
     */
    private long myNextHeartBeat = 0;
    private final fConnection myConnection;

    /**
     * Create the global thread pool for keep alive checks
     */
    public static void setupKeepAliveThreadPool()
    {
        // Must run before any instance is created, because the constructor passes sMyThreadPool to
        // the superclass.
        sMyThreadPool = new fThreadPool("KeepAlive", 2);

    }

    /**
     * Creates a new KeepAlive
     * 
     * @param connection the fConnection to monitor
     */
    public fConnectionKeepAlive(fConnection connection)
    {
        super(sMyThreadPool);
        if (sMyKeepAliveManager == null)
        {
            sMyKeepAliveManager = fThreadScheduler.getInstance();
        }
        myConnection = connection;
        myKeepAlive = connection.getFactory().getKeepAliveTime();
        if (connection.getDriver().isIPC())
        {
            // IPC drivers always use 10000 ms, whatever the factory gives.
            myKeepAlive = 10000;
        }
        sMyKeepAliveManager.addTask(this, myKeepAlive);
        if (fConstants.logger.isInfoEnabled())
        {
            fConstants.logger.info("IO : [" + myConnection.id + "] KeepAlive> Scheduling initial keep alive in " + myKeepAlive + " ms");
        }
    }

    public String getID()
    {
        return myConnection.getID();
    }

    public void setKeepAliveTime(long keepAlive)
    {
        myKeepAlive = keepAlive;
        if (myConnection.getDriver().isIPC())
        {
            myKeepAlive = 10000;
        }
        // Removing and re-adding the task makes the new interval take effect now, not after the
        // old delay runs out.
        sMyKeepAliveManager.delTask(this);
        sMyKeepAliveManager.addTask(this, myKeepAlive);
    }

    public long getKeepAliveTime()
    {
        return myKeepAlive;
    }

    public String getName()
    {
        return "I/O Keep Alive for " + myConnection.getID();
    }

    public boolean checkStillReceivingEvents()
    {
        // Zero or negative permitted misses turns off the receive check entirely.
        if (fConnectionSettings.sPermittedMissedKeepAlives <= 0)
        {
            // Functionality disabled.
            return true;
        }

        // Example: with 3 permitted misses and a 60000 ms period, silence of 180000 ms (drift
        // allowance included) only warns and retries in 5000 ms. From 185000 ms on, the connection
        // is closed.
        final long currentTime = fTimer.getTicks() + 1000L; // Allow for potential drift
        final long lastReceivedEventTime = myConnection.myLastRxTime;

        if (currentTime - lastReceivedEventTime >= fConnectionSettings.sPermittedMissedKeepAlives * myKeepAlive)
        {
            if (currentTime - lastReceivedEventTime >= fConnectionSettings.sPermittedMissedKeepAlives * myKeepAlive + 5000L)
            {
                if (fConstants.logger.isWarningEnabled())
                {
                    fConstants.logger.warn("IO : [" + myConnection.id + "] KeepAlive> Still not received any events from the server after allowing time for drift. Closing connection.");
                }
                myConnection.close();
                return false;
            }
            if (fConstants.logger.isWarningEnabled())
            {
                fConstants.logger.warn("IO : [" + myConnection.id + "] KeepAlive> No longer receiving any events from the server checking again in 5000ms");
            }
            myNextHeartBeat = 5000L;
        }
        
        return true;
    }

    /**
     * Stop scheduling keep alive checks
     */
    public void close()
    {
        sMyKeepAliveManager.delTask(this);
    }

    /**
     * Re-schedule a task to be run.
     * 
     * @return the delay in ms before the next run, or -1 to stop
     */
    public long reSchedule()
    {
        if (myConnection.isAlive())
        {
            if (myNextHeartBeat == 0)
            {
                if (sKeepAliveTimer != 0)
                {
                    myNextHeartBeat = sKeepAliveTimer;
                }
                else
                {
                    // Ensures the task is never rescheduled with a delay of zero.
                    myNextHeartBeat = 60 * 1000;
                }
            }
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("IO : [" + myConnection.id + "] KeepAlive> Scheduling keep alive in " + myNextHeartBeat + " ms");
            }
            return myNextHeartBeat;
        }
        if (fConstants.logger.isInfoEnabled())
        {
            fConstants.logger.info("IO : [" + myConnection.id + "] KeepAlive> Terminating KeepAlive task connection has been closed");
        }
        // Returning -1 tells the scheduler to drop the task once the connection has closed.
        return -1l;
    }

    public void execute()
    {
        if (myConnection.isAlive())
        {
            // Outbound data is pending or being written, so no keep-alive is needed and the next
            // check is a full period away.
            if ((myConnection.getQueueSize() == 0) && (!myConnection.inWrite))
            {
                long currentTime = fTimer.getTicks() + 1000L; // Allow for potential drift
                long lastProcessed = myConnection.myLastTxTime;
                if ((currentTime - lastProcessed) >= myKeepAlive)
                {
                    myNextHeartBeat = myKeepAlive;
                    if (fConstants.logger.isDebugEnabled())
                    {
                        fConstants.logger.debug("IO : [" + myConnection.id + "] KeepAlive> Sending keep alive packet");
                    }
                    // The factory builds the keep-alive event. A failed write is logged, not
                    // thrown, so the check below still runs.
                    fBaseEvent event = myConnection.myFactory.getKeepAlive(myConnection);
                    try
                    {
                        myConnection.write(event);
                    }
                    catch (Exception e)
                    {
                        fConstants.logger.warn(e);
                    }
                }
                else
                {
                    // Example: period 60000 ms, last send 20000 ms ago, plus the 1000 ms drift:
                    // diff is 39000, so the next check falls when the period would run out.
                    long diff = myKeepAlive - (currentTime - lastProcessed);
                    if (diff < 0)
                    {
                        myNextHeartBeat = 1000L;
                    }
                    else
                    {
                        // Gaps of 120000 ms or more keep the delay set on an earlier run.
                        if (diff < 120000L)
                        {
                            myNextHeartBeat = diff;
                        }
                    }
                }
            }
            else
            {
                myNextHeartBeat = myKeepAlive;
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("IO : [" + myConnection.id + "] KeepAlive> Not required, setting next heart beat time to be " + myNextHeartBeat + " ms");
                }
            }
            // Runs after the delay is chosen, so a receive timeout can override it with a 5000 ms
            // retry or close the connection.
            checkStillReceivingEvents();
        }
    }

}
