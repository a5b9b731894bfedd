/*
 * Keeps parked long-poll tasks in an insertion-ordered set guarded by the instance lock, and runs
 * a daemon thread that checks them every 10 ms. Each scan removes every task whose timeout is at
 * or before the current time under the lock, then runs those tasks outside it. A task removed by
 * del before it falls due is never run by this class.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.fConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds parked long-poll tasks and runs each once it falls due. A task's due time may change while
 * it is held; a thread looks at the tasks every few ms and runs the due ones outside the lock.
 */
public class fLongPollDriverFlusher implements Runnable
{
    /**
     * A task therefore runs up to about this long after its due time, plus the time the scan and
     * earlier tasks take.
     */
    private static final long sScanInterval = 10L;

    private final Set<fLongPollTask> myTasks = new LinkedHashSet<fLongPollTask>();

    /**
     * Each instance starts its own scanning thread; as a daemon, it does not keep the JVM alive.
     */
    public fLongPollDriverFlusher()
    {
        Thread thread = new Thread(this, "HTTP Long Poll Flusher");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void add(fLongPollTask task)
    {
        myTasks.add(task);
    }

    public synchronized void del(fLongPollTask task)
    {
        myTasks.remove(task);
    }

    public synchronized boolean contains(fLongPollTask task)
    {
        return myTasks.contains(task);
    }

    @Override
    public void run()
    {
        // One list is reused across scans and cleared after each.
        List<fLongPollTask> due = new ArrayList<fLongPollTask>();
        while (true)
        {
            // A task that never had setTimeout called still has timeout 0, so it falls due on the
            // first scan.
            long now = System.currentTimeMillis();
            synchronized (this)
            {
                for (Iterator<fLongPollTask> it = myTasks.iterator(); it.hasNext();)
                {
                    fLongPollTask task = it.next();
                    // Example: with a timeout of 1000 and a now of 1005, the task is taken on this
                    // scan.
                    if (task.getTimeout() <= now)
                    {
                        // Removing the task before it runs makes contains return false for it from
                        // then on.
                        it.remove();
                        due.add(task);
                    }
                }
            }
            // Running outside the lock lets other threads add and del while a slow flush is in
            // progress.
            for (fLongPollTask task : due)
            {
                try
                {
                    task.run();
                }
                catch (Throwable t)
                {
                    // Catching Throwable keeps one failing task from ending the thread and
                    // stranding the others.
                    fConstants.logger.warn(t);
                }
            }
            due.clear();
            try
            {
                Thread.sleep(sScanInterval);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the thread; tasks still held are never run.
                return;
            }
        }
    }
}
