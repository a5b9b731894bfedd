/*
 * Priority read handler: like fConnectionAsyncReadHandler it is told of data by the driver, but it
 * reads on a thread of its own, which waits for dataReady instead of queueing on the shared pool.
 */
package com.zalvavio.foundation.io;

/**
 * Asynchronous read handler with a dedicated thread that waits for data.
 */
public class fConnectionAsyncSelectReadHandler extends fConnectionAsyncReadHandler implements Runnable
{
    /**
     * Longest wait before the thread looks at the stream again without a signal.
     */
    private static final long sMaxWait = 1000;

    private boolean isSignalled = false;

    public fConnectionAsyncSelectReadHandler(final fConnection connection)
    {
        super(connection);
    }

    /**
     * Registers with the driver and starts the reading thread.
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
        final Thread thread = new Thread(this, myConnection.myHandler.getName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Wakes the reading thread.
     */
    public void dataReady()
    {
        synchronized (myLock)
        {
            isSignalled = true;
            myLock.notifyAll();
        }
    }

    public void close()
    {
        super.close();
        dataReady();
    }

    public void run()
    {
        try
        {
            while (!isClosed && myConnection.isAlive())
            {
                awaitData();
                readAvailable();
                if (!isPaused && myConnection.eventIn.available() == 0)
                {
                    myConnection.getDriver().resumeReading();
                }
            }
        }
        catch (Throwable t)
        {
            failed(t);
        }
    }

    /**
     * Blocks until dataReady was called, or until sMaxWait passed.
     */
    protected void awaitData() throws Exception
    {
        synchronized (myLock)
        {
            if (!isSignalled)
            {
                myLock.wait(sMaxWait);
            }
            isSignalled = false;
        }
    }
}
