/*
 * Lowest-latency read handler: its own thread polls the stream in a busy loop instead of waiting to
 * be told of data, so an event is read as soon as it is complete, at the cost of one busy core per
 * connection. While paused it only parks briefly between checks.
 */
package com.zalvavio.foundation.io;

import java.util.concurrent.locks.LockSupport;

/**
 * Asynchronous read handler with a dedicated spinning thread.
 */
public class fConnectionAsyncSpinLockReadHandler extends fConnectionAsyncSelectReadHandler
{
    private static final long sPausedParkNanos = 1000000L;

    public fConnectionAsyncSpinLockReadHandler(final fConnection connection)
    {
        super(connection);
    }

    /**
     * Spins until data is available, the stream is unpaused with data, or the handler closes.
     */
    protected void awaitData() throws Exception
    {
        while (!isClosed && myConnection.isAlive())
        {
            if (isPaused)
            {
                LockSupport.parkNanos(sPausedParkNanos);
            }
            else if (myConnection.eventIn.available() > 0)
            {
                return;
            }
            else
            {
                Thread.onSpinWait();
            }
        }
    }
}
