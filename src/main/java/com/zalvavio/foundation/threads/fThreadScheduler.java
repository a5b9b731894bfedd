package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Runs {@link fScheduledTask}s when their delay runs out. A single scheduler
 * thread waits for the earliest due task and hands it to the task's pool (or to
 * the scheduler's own pool). When the run is over the task's
 * {@link fScheduledTask#reSchedule()} gives the delay to its next run; a
 * negative delay ends it.
 * <p>
 * A task is scheduled at most once: adding a task that is already scheduled
 * moves it to the new time, and adding or deleting a task while it runs
 * overrides what its reSchedule() returns.
 * </p>
 */
public final class fThreadScheduler {

    private static fThreadScheduler sInstance = null;

    private final fThreadPool myPool;
    /** Pending runs, earliest first; also the lock of all the scheduler's state */
    private final TreeSet<Entry> myQueue = new TreeSet<Entry>();
    private final Map<fScheduledTask, Entry> myScheduled = new IdentityHashMap<fScheduledTask, Entry>();
    /** Tasks handed to a pool whose next run is still to be set from reSchedule() */
    private final Set<fScheduledTask> myRunning = Collections.newSetFromMap(new IdentityHashMap<fScheduledTask, Boolean>());
    private long mySequence;

    /**
     * Gets the scheduler, creating it, its pool and its thread on first use.
     * 
     * @return the scheduler
     */
    public static synchronized fThreadScheduler getInstance() {
        if (sInstance == null) {
            sInstance = new fThreadScheduler();
        }
        return sInstance;
    }

    private fThreadScheduler() {
        myPool = new fThreadPool("ScheduledTasks", 1, 5);
        new SchedulerThread().start();
    }

    /**
     * Schedules a task to run after a delay, replacing any time it was
     * scheduled at.
     * 
     * @param task
     *            the task
     * @param delay
     *            the delay in ms
     */
    public void addTask(fScheduledTask task, long delay) {
        synchronized (myQueue) {
            Entry old = myScheduled.remove(task);
            if (old != null) {
                myQueue.remove(old);
            }
            myRunning.remove(task);
            schedule(task, delay);
        }
    }

    /**
     * Removes a task: it is not run again, even if it is running now.
     * 
     * @param task
     *            the task
     */
    public void delTask(fScheduledTask task) {
        synchronized (myQueue) {
            Entry old = myScheduled.remove(task);
            if (old != null) {
                myQueue.remove(old);
            }
            myRunning.remove(task);
        }
        if (Constants.sSchedulingDebug) {
            fConstants.logger.log("Scheduler: removed " + task.getName());
        }
    }

    /**
     * @param task
     *            the task
     * @return true if the task is waiting for its delay to run out, or running
     *         and still to be rescheduled
     */
    public boolean contains(fScheduledTask task) {
        synchronized (myQueue) {
            return myScheduled.containsKey(task) || myRunning.contains(task);
        }
    }

    private void schedule(fScheduledTask task, long delay) {
        Entry entry = new Entry(task, fTimer.getTicks() + delay, mySequence++);
        myScheduled.put(task, entry);
        myQueue.add(entry);
        myQueue.notify();
        if (Constants.sSchedulingDebug) {
            fConstants.logger.log("Scheduler: " + task.getName() + " due in " + delay + " ms");
        }
    }

    /**
     * Called when a run is over: schedules the next run unless the task was
     * deleted or added again meanwhile, or reSchedule() says stop.
     */
    private void completed(fScheduledTask task) {
        long delay = task.reSchedule();
        synchronized (myQueue) {
            if (myRunning.remove(task) && delay >= 0) {
                schedule(task, delay);
            }
        }
    }

    /**
     * Waits for the earliest due task and returns it, marked as running.
     */
    private fScheduledTask nextDue() throws InterruptedException {
        synchronized (myQueue) {
            while (true) {
                if (myQueue.isEmpty()) {
                    myQueue.wait();
                } else {
                    long wait = myQueue.first().due - fTimer.getTicks();
                    if (wait <= 0) {
                        Entry entry = myQueue.pollFirst();
                        myScheduled.remove(entry.task);
                        myRunning.add(entry.task);
                        return entry.task;
                    }
                    myQueue.wait(wait);
                }
            }
        }
    }

    private static final class Entry implements Comparable<Entry> {
        final fScheduledTask task;
        final long due;
        final long sequence;

        Entry(fScheduledTask task, long due, long sequence) {
            this.task = task;
            this.due = due;
            this.sequence = sequence;
        }

        public int compareTo(Entry other) {
            if (due != other.due) {
                return due < other.due ? -1 : 1;
            }
            return Long.compare(sequence, other.sequence);
        }
    }

    /**
     * Runs one scheduled run of a task on a pool thread.
     */
    private final class Runner implements fTask {
        private final fScheduledTask myTask;

        Runner(fScheduledTask task) {
            myTask = task;
        }

        public void execute() {
            try {
                myTask.execute();
            } catch (Exception e) {
                fConstants.logger.error("Scheduler: task " + myTask.getName() + " failed", e);
            }
        }

        public boolean reQueue() {
            completed(myTask);
            return false;
        }
    }

    private final class SchedulerThread extends fThread {

        SchedulerThread() {
            setName("fThreadScheduler");
            setDaemon(true);
        }

        public void run() {
            while (true) {
                try {
                    fScheduledTask task = nextDue();
                    fThreadPool pool = task.getThreadPool();
                    (pool != null ? pool : myPool).addTask(new Runner(task));
                } catch (InterruptedException e) {
                    // keep scheduling
                } catch (Throwable t) {
                    fConstants.logger.error("Scheduler: failed to dispatch a task", t);
                }
            }
        }
    }
}
