package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fDriverConstants;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Watches connections while they authenticate (or, for HTTP, while a request header is read) and
 * closes any that take longer than the timeout, so a silent client cannot hold a server thread.
 * Entries are added when the work starts and removed when it ends; a scan runs on the monitor's
 * threads a few times per timeout, and the timed-out drivers are closed on those threads too, so a
 * close that blocks does not stall the scan while another thread is free.
 */
public class fDriverConnectionMonitor {
    private final String myName;
    private final int myMaxCount;
    private final int myTimeout;
    private final Set<fDriverMonitorEntry> myEntries = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService myScheduler;

    /**
     * @param name the monitor's name, used for its threads and log lines
     * @param maxCount the most connections that may wait (the server's backlog)
     * @param timeout the milliseconds an entry may stay; zero or less watches nothing
     * @param threads the number of threads that scan and close
     */
    public fDriverConnectionMonitor(String name, int maxCount, int timeout, int threads) {
        myName = name;
        myMaxCount = maxCount;
        myTimeout = timeout;
        if (timeout > 0) {
            AtomicInteger count = new AtomicInteger();
            myScheduler = Executors.newScheduledThreadPool(Math.max(1, threads), r -> {
                Thread t = new Thread(r, name + " Monitor-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            long period = Math.max(10, Math.min(1000, timeout / 4));
            myScheduler.scheduleAtFixedRate(this::scan, period, period, TimeUnit.MILLISECONDS);
        } else {
            myScheduler = null;
        }
    }

    /**
     * @return the most connections that may wait at once
     */
    public int getMaxCount() {
        return myMaxCount;
    }

    public void add(fDriverMonitorEntry entry) {
        myEntries.add(entry);
    }

    public void remove(fDriverMonitorEntry entry) {
        myEntries.remove(entry);
    }

    /**
     * Stops watching; drivers still in the monitor are left as they are.
     */
    public void close() {
        if (myScheduler != null) {
            myScheduler.shutdownNow();
        }
        myEntries.clear();
    }

    private void scan() {
        for (fDriverMonitorEntry entry : myEntries) {
            // remove first, so an entry is closed once even if the scan runs again meanwhile
            if (entry.getAge() >= myTimeout && myEntries.remove(entry)) {
                try {
                    myScheduler.execute(() -> closeTimedOut(entry));
                } catch (RejectedExecutionException e) {
                    return; // closed meanwhile
                }
            }
        }
    }

    private void closeTimedOut(fDriverMonitorEntry entry) {
        fConstants.logger.info(myName + ": " + fDriverConstants.TIMED_OUT_EXCEPTION_MESSAGE + " after " + myTimeout
                + "ms, closing driver " + entry.getDriver().getId());
        try {
            entry.getDriver().close();
        } catch (IOException e) {
            fConstants.logger.debug(myName + ": closing timed-out driver failed - " + e);
        }
    }
}
