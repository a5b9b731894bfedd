/*
 * Read handler for drivers that read asynchronously. It registers with the driver as its
 * fAsyncReadListener; each dataReady queues this handler (once) on the shared read pool, where
 * execute reads every complete event already available and hands it to the connection's handler.
 * reQueue keeps the task queued while data remains and otherwise asks the driver to resume
 * reading, which leads to the next dataReady. Pausing stops at the next event and leaves the rest
 * unread until unPauseStream. A read failure is recorded on the connection and closes it; a close
 * from the driver is carried out on the shared close pool, off the driver's thread.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

/**
 * Reads a connection's events on the shared read pool when its driver reports data.
 */
public class fConnectionAsyncReadHandler implements fConnectionReadHandler, fAsyncReadListener, fTask
{
    private static fThreadPool sReadPool = null;
    private static fThreadPool sClosePool = null;

    protected final fConnection myConnection;
    /**
     * Guards isQueued, isPaused and isClosed.
     */
    protected final Object myLock = new Object();
    private boolean isQueued = false;
    protected volatile boolean isPaused = false;
    protected volatile boolean isClosed = false;

    public fConnectionAsyncReadHandler(final fConnection connection)
    {
        this.myConnection = connection;
    }

    /**
     * @return the pool, shared by all asynchronous connections, that runs their reads.
     */
    public static synchronized fThreadPool getReadPool()
    {
        if (sReadPool == null)
        {
            sReadPool = new fThreadPool("AsyncReadPool", 2, 100);
        }
        return sReadPool;
    }

    /**
     * @return the pool that closes connections whose drivers failed.
     */
    public static synchronized fThreadPool getClosePool()
    {
        if (sClosePool == null)
        {
            sClosePool = new fThreadPool("AsyncClosePool", 1, 10);
        }
        return sClosePool;
    }

    /**
     * Registers with the driver, then looks once for data that arrived before.
     */
    public void open()
    {
        try
        {
            myConnection.getDriver().registerListener(this);
        }
        catch (Exception e)
        {
            failed(e);
            return;
        }
        dataReady();
    }

    /**
     * Called by the driver when data arrives: queues a read unless one is queued or the stream is
     * paused or closed.
     */
    public void dataReady()
    {
        synchronized (myLock)
        {
            if (isQueued || isPaused || isClosed)
            {
                return;
            }
            isQueued = true;
        }
        getReadPool().addTask(this);
    }

    public void execute()
    {
        try
        {
            readAvailable();
        }
        catch (Throwable t)
        {
            failed(t);
        }
    }

    public boolean reQueue()
    {
        synchronized (myLock)
        {
            if (isPaused || isClosed)
            {
                isQueued = false;
                return false;
            }
            try
            {
                isQueued = myConnection.eventIn.available() > 0;
            }
            catch (Exception e)
            {
                isQueued = false;
                failed(e);
                return false;
            }
            if (!isQueued)
            {
                myConnection.getDriver().resumeReading();
            }
            return isQueued;
        }
    }

    public void pauseStream()
    {
        isPaused = true;
    }

    public void unPauseStream()
    {
        isPaused = false;
        dataReady();
    }

    /**
     * Stops reading and closes the connection on the close pool. Called by the driver when it
     * closes; later calls do nothing.
     */
    public void close()
    {
        synchronized (myLock)
        {
            if (isClosed)
            {
                return;
            }
            isClosed = true;
        }
        getClosePool().addTask(new Closer(myConnection));
    }

    /**
     * Reads and delivers the events available now, stopping early when paused or closed.
     */
    protected void readAvailable() throws Exception
    {
        while (!isPaused && !isClosed && myConnection.isAlive() && myConnection.eventIn.available() > 0)
        {
            final fBaseEvent event = myConnection.read();
            if (event != null)
            {
                deliver(event);
            }
        }
    }

    /**
     * Hands one event to the connection's handler.
     */
    protected void deliver(final fBaseEvent event)
    {
        myConnection.myHandler.readEventHandler(event);
    }

    /**
     * Records the failure on the connection and closes it; closing tells the connection's handler.
     */
    protected void failed(final Throwable t)
    {
        isClosed = true;
        myConnection.setException(t);
        myConnection.close(false);
    }

    /**
     * Closes a connection on a pool thread.
     */
    private static final class Closer implements fTask
    {
        private final fConnection myConnection;

        Closer(final fConnection connection)
        {
            myConnection = connection;
        }

        public void execute()
        {
            myConnection.close(false);
        }

        public boolean reQueue()
        {
            return false;
        }
    }
}
