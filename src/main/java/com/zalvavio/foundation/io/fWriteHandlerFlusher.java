/*
 * One flusher thread serves many flush write handlers. A handler that wrote without flushing arms
 * its countdown (nextFlush) and calls signal. The thread then visits the registered handlers once
 * per tick (1 ms), counting each armed one down through canRun and flushing it (run) when its
 * countdown ends, and goes back to waiting once no handler is armed.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * Flushes the connections of its fConnectionFlushWriteHandlers in the background.
 */
public class fWriteHandlerFlusher implements Runnable
{
    /**
     * Time between two visits of the handlers while any is armed.
     */
    private static final long sTickNanos = 1000000L;

    /**
     * Slots indexed by the value put returns; a removed handler leaves a null slot for reuse.
     */
    private final ArrayList<fConnectionFlushWriteHandler> myHandlers = new ArrayList<fConnectionFlushWriteHandler>();
    private final Object mySignal = new Object();
    private boolean isSignalled = false;

    fWriteHandlerFlusher(final String name)
    {
        final Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Registers a handler.
     * @return the index to pass to remove.
     */
    public synchronized int put(final fConnectionFlushWriteHandler handler)
    {
        final int free = myHandlers.indexOf(null);
        if (free >= 0)
        {
            myHandlers.set(free, handler);
            return free;
        }
        myHandlers.add(handler);
        return myHandlers.size() - 1;
    }

    /**
     * Unregisters the handler put at idx; does nothing if another handler holds the slot now.
     */
    public synchronized void remove(final int idx, final fConnectionFlushWriteHandler handler)
    {
        if (idx >= 0 && idx < myHandlers.size() && myHandlers.get(idx) == handler)
        {
            myHandlers.set(idx, null);
        }
    }

    /**
     * Wakes the thread: at least one handler has armed its countdown.
     */
    public void signal()
    {
        synchronized (mySignal)
        {
            isSignalled = true;
            mySignal.notify();
        }
    }

    /**
     * Thread loop: wait for a signal, then tick until no handler is armed.
     */
    public void run()
    {
        while (true)
        {
            synchronized (mySignal)
            {
                while (!isSignalled)
                {
                    try
                    {
                        mySignal.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                isSignalled = false;
            }
            // A signal that arrives during a pass is seen by the next pass, or by the wait above.
            while (visitHandlers())
            {
                LockSupport.parkNanos(sTickNanos);
            }
        }
    }

    /**
     * One pass over the handlers.
     * @return true while some handler is still armed.
     */
    private boolean visitHandlers()
    {
        final fConnectionFlushWriteHandler[] handlers;
        synchronized (this)
        {
            handlers = myHandlers.toArray(new fConnectionFlushWriteHandler[0]);
        }
        boolean pending = false;
        for (fConnectionFlushWriteHandler handler : handlers)
        {
            if (handler == null || !handler.active())
            {
                continue;
            }
            if (handler.canRun())
            {
                try
                {
                    handler.run();
                }
                catch (Throwable t)
                {
                    fConstants.logger.warn(t);
                }
            }
            pending |= handler.active();
        }
        return pending;
    }
}
