package com.zalvavio.foundation.base;

import com.zalvavio.foundation.fConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the registered {@link fMonitorable}s from one daemon thread. Each object is checked every
 * {@link fMonitorable#monitorInterval()} ms, the first time one interval after it was added; when
 * its state() is {@link fMonitorState#FAIL}, its rectify() is called. A check that throws is
 * logged and the object stays registered. Objects may add or remove themselves (or others) from
 * within state() or rectify().
 */
public final class fMonitor {

    private static fMonitor sInstance;

    /** Registered objects, with the tick of their next check. Also the lock the thread waits on. */
    private final Map<fMonitorable, Long> myNextCheck = new LinkedHashMap<fMonitorable, Long>();

    private fMonitor() {
    }

    /**
     * @return the monitor of this process, started on first use
     */
    public static synchronized fMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new fMonitor();
            Thread thread = new Thread(sInstance::monitorLoop, "fMonitor");
            thread.setDaemon(true);
            thread.start();
        }
        return sInstance;
    }

    /**
     * Registers an object; its first check is one interval from now.
     */
    public void add(fMonitorable monitorable) {
        synchronized (myNextCheck) {
            myNextCheck.put(monitorable, nextCheck(monitorable));
            myNextCheck.notifyAll();
        }
    }

    /**
     * Unregisters an object; it is not checked again.
     */
    public void del(fMonitorable monitorable) {
        synchronized (myNextCheck) {
            myNextCheck.remove(monitorable);
        }
    }

    /**
     * @return an iterator over a snapshot of the registered objects
     */
    public Iterator<fMonitorable> list() {
        synchronized (myNextCheck) {
            return new ArrayList<fMonitorable>(myNextCheck.keySet()).iterator();
        }
    }

    /**
     * Reads the object's interval again and schedules its next check one interval from now.
     * Objects that are not registered are ignored.
     */
    public void reSchedule(fMonitorable monitorable) {
        synchronized (myNextCheck) {
            if (myNextCheck.containsKey(monitorable)) {
                myNextCheck.put(monitorable, nextCheck(monitorable));
                myNextCheck.notifyAll();
            }
        }
    }

    private void monitorLoop() {
        while (true) {
            List<fMonitorable> due = new ArrayList<fMonitorable>();
            synchronized (myNextCheck) {
                long now = fTimer.getTicks();
                long earliest = Long.MAX_VALUE;
                for (Map.Entry<fMonitorable, Long> entry : myNextCheck.entrySet()) {
                    if (entry.getValue() <= now) {
                        due.add(entry.getKey());
                    } else {
                        earliest = Math.min(earliest, entry.getValue());
                    }
                }
                if (due.isEmpty()) {
                    try {
                        myNextCheck.wait(earliest == Long.MAX_VALUE ? 0 : earliest - now);
                    } catch (InterruptedException e) {
                        // Keep monitoring
                    }
                    continue;
                }
                // Scheduled before the check, so that an object removing itself during the check stays removed
                for (fMonitorable monitorable : due) {
                    myNextCheck.put(monitorable, nextCheck(monitorable));
                }
            }
            for (fMonitorable monitorable : due) {
                check(monitorable);
            }
        }
    }

    private void check(fMonitorable monitorable) {
        try {
            if (monitorable.state() == fMonitorState.FAIL) {
                monitorable.rectify();
            }
        } catch (Throwable t) {
            fConstants.logger.error("Monitor> Check of " + monitorable + " failed", t);
        }
    }

    private static long nextCheck(fMonitorable monitorable) {
        long interval = monitorable.monitorInterval();
        return interval > 0 ? fTimer.getTicks() + interval : Long.MAX_VALUE;
    }
}
