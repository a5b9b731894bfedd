package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The fThreadPool object manages a number of worker threads to execute
 * asynchronous tasks.
 * <p>
 * <b>Tasks that execute for long periods should be avoided as this will take
 * the thread out of the pool until it completes.</b>
 * </p>
 * <p>
 * The common pool returned by {@link #getCommonThreadPool()} has a default
 * maximum size of 5, configurable by the system property
 * "{@value #SHARED_THREAD_POOL_MAX_SIZE_SYS_PROP}".
 * </p>
 */
@SuppressWarnings("hiding")
public class fThreadPool implements fMonitorable {

    //System property for configuration of the common pool max size (default: 5)
    public static final String SHARED_THREAD_POOL_MAX_SIZE_SYS_PROP = "com.zallador.um.client.SharedThreadPoolMaxSize";
    //Default value for the common pool max size
    public static final int DEFAULT_SHARED_THREAD_POOL_MAX_SIZE = 5;

    private final static int sharedThreadPoolMaxSize = loadThreadPoolMaxSize(SHARED_THREAD_POOL_MAX_SIZE_SYS_PROP, DEFAULT_SHARED_THREAD_POOL_MAX_SIZE);

    static {
        fConstants.logger.info("Configuring shared thread pool with maximum size of " + sharedThreadPoolMaxSize + " threads.");
    }

    private final String LOG_HEADER;
    private static fThreadPool sMyThreadPool = null;
    private final ArrayList<WorkerThread> myThreads;
    private final fCircularQueue<fTask> myTaskQueue;
    private final String myName;
    private final int myPriority;
    private boolean reportStalledTasks;
    private long myTotalAddedTasks;
    private int myIdleThreadCount;
    private int myInitialPoolSize;
    private int myMaxPoolSize;
    private int myThreadCounter;

    private final boolean reportThreadPoolExhaustion;

    private static long idleThreadTimeout = 60000;
    private static long stalledTaskWarningTime = 60000;
    private static int pendingTaskErrorThreshold = 1000;
    private static int pendingTaskWarningThreshold = 100;
    private static long slowMovingTasksTimeout = 5000;
    private static boolean threadDumpOnSlowTask = false;
    private static long threadDumpInterval = 60000;
    private final AtomicLong lastThreadDumpTime = new AtomicLong(-threadDumpInterval);
    private final AtomicInteger slowMovingTasksSinceStart = new AtomicInteger(0);

    private int stalledCount;
    private boolean threadPoolExhausted;
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    /**
     * Get the common 'shared' thread pool.
     * 
     * @return the common 'shared' thread pool.
     */
    public static synchronized fThreadPool getCommonThreadPool() {
        if (sMyThreadPool == null) {
            sMyThreadPool = new fThreadPool("CommonPool", 1, sharedThreadPoolMaxSize);
        }
        return sMyThreadPool;
    }

    public static boolean reportThreadDumpOnSlowTasks() {
        return threadDumpOnSlowTask;
    }

    public static void setThreadDumpOnSlowTask(boolean threadDumpOnSlowTask) {
        fThreadPool.threadDumpOnSlowTask = threadDumpOnSlowTask;
    }

    public static long getSlowMovingTasksTimeout() {
        return slowMovingTasksTimeout;
    }

    public static void setSlowMovingTasksTimeout(long slowMovingTasksTimeout) {
        fThreadPool.slowMovingTasksTimeout = slowMovingTasksTimeout;
    }

    public static long getThreadDumpInterval() {
        return threadDumpInterval;
    }

    public static void setThreadDumpInterval(long threadDumpInterval) {
        fThreadPool.threadDumpInterval = threadDumpInterval;
    }

    /**
     * When threads of the fThreadPool are not required due to idleness the
     * thread will be closed to save resources, however creating a thread is
     * much like adding a task, there is a certain cost for Creating a thread so
     * too short an idle timeout will result in many thread being created and
     * destroyed, but too long a timeout and all idle threads will not be closed
     * So this is a tradeoff between the number of threads and the overhead of
     * creating threads Defaults to 60000 (1 minute)
     * 
     * @param millis
     *            the thread idle timeout in millis
     */
    public static void setThreadIdleTimeout(long millis) {
        idleThreadTimeout = millis;
    }

    /**
     * Gets the idle time (in milliseconds) after which a pool thread is closed
     * 
     * @return the thread idle timeout
     */
    public static long getThreadIdleTimeout() {
        return idleThreadTimeout;
    }

    /**
     * Returns a threadpool dedicated to read tasks.
     * 
     * @return A thread pool to handle read tasks.
     */
    public static fThreadPool getReadPool() {
        return fConnectionAsyncReadHandler.getReadPool();
    }

    /**
     * Gets the fThreadPool used when sending messages.
     * 
     * @return A thread pool to handle write tasks.
     */
    public static fThreadPool getWritePool() {
        return fProcessPooledQueue.getWritePool();
    }

    /**
     * Create a fThreadPool object with a fixed size.
     * 
     * @param name
     *            the pool name
     * @param size
     *            the pool size
     */
    public fThreadPool(String name, int size) {
        this(name, size, size);
    }

    /**
     * Create a fThreadPool object.
     * 
     * @param name
     *            the pool name
     * @param startSize
     *            then initial pool, also the minimum size
     * @param maxSize
     *            the pools maximum size, the pool will expand to this size
     */
    public fThreadPool(String name, int startSize, int maxSize) {
        this(name, startSize, maxSize, 1);
    }

    /**
     * Create a fThreadPool object.
     * 
     * @param name
     *            the pool name
     * @param startSize
     *            then initial pool, also the minimum size
     * @param maxSize
     *            the pools maximum size, the pool will expand to this size
     * @param priority
     *            the priority with which to execute the tasks
     */
    public fThreadPool(String name, int startSize, int maxSize, int priority) {
        this(name, startSize, maxSize, priority, true, true);
    }

    /**
     * Create a fThreadPool object.
     * 
     * @param name
     *            the pool name
     * @param startSize
     *            then initial pool, also the minimum size
     * @param maxSize
     *            the pools maximum size, the pool will expand to this size
     * @param priority
     *            the priority with which to execute the tasks.
     * @param reportThreadPoolExhaustion
     *            if true, any pending tasks in excess of the threshold (by
     *            default 1000) will result in a log entry being created during
     *            the thread pool monitoring cycle.
     */
    public fThreadPool(String name, int startSize, int maxSize, int priority, boolean reportThreadPoolExhaustion) {
        this(name, startSize, maxSize, priority, reportThreadPoolExhaustion, true);
    }

    /**
     * Create a fThreadPool object.
     * 
     * @param name
     *            the pool name
     * @param startSize
     *            then initial pool, also the minimum size
     * @param maxSize
     *            the pools maximum size, the pool will expand to this size
     * @param priority
     *            the priority with which to execute the tasks.
     * @param reportThreadPoolExhaustion
     *            if true, any pending tasks in excess of the threshold (by
     *            default 1000) will result in a log entry being created during
     *            the thread pool monitoring cycle.
     * @param reportStalledTasks
     *            Whether stalled threads should be reported or not.
     */
    public fThreadPool(String name, int startSize, int maxSize, int priority, boolean reportThreadPoolExhaustion, boolean reportStalledTasks) {
        myMaxPoolSize = Math.max(startSize, maxSize);
        myInitialPoolSize = Math.max(1, startSize);
        myName = name;
        LOG_HEADER = "ThreadPool: <" + myName + "> ";
        myPriority = priority;
        myThreads = new ArrayList<WorkerThread>();
        myTaskQueue = new fCircularQueue<fTask>(1024, false, true);
        this.reportThreadPoolExhaustion = reportThreadPoolExhaustion;
        this.reportStalledTasks = reportStalledTasks;

        initialisePool();
        fMonitor.getInstance().add(this);
    }

    public List<fTask> getActiveTasks() {
        final ArrayList<fTask> result = new ArrayList<fTask>();
        synchronized (myThreads) {

            for (WorkerThread wt: myThreads) {
                if (wt.task != null) {
                    result.add(wt.task);
                }
            }
        }
        return result;
    }

    boolean isPoolMember(Thread thread) {
        synchronized (myThreads) {

            for (int i = 0; i != myThreads.size(); i++) {
                WorkerThread poolThread = myThreads.get(i);
                if (poolThread.isThread(thread)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Gets the time after which a pool thread is considered stalled.
     * 
     * @return the stalled task warning time
     */
    public static long getStalledTaskWarningTime() {
        return stalledTaskWarningTime;
    }

    /**
     * Sets the time after which a pool thread is considered stalled and
     * reschedules the monitoring of all thread pools.
     * 
     * @param time
     *            the stalled task warning time to set in milli secs
     */
    public static void setStalledTaskWarningTime(long time) {
        stalledTaskWarningTime = time;
        ArrayList<fThreadPool> list = new ArrayList<fThreadPool>(50);
        Iterator<?> monitorables = fMonitor.getInstance().list();
        while (monitorables.hasNext()) {
            fMonitorable monitorable = (fMonitorable) monitorables.next();
            if (monitorable instanceof fThreadPool) {
                list.add((fThreadPool) monitorable);

            }
        }

        for (fThreadPool tp: list) {
            fMonitor.getInstance().reSchedule(tp);
        }
    }

    public static int getPendingTaskErrorThreshold() {
        return pendingTaskErrorThreshold;
    }

    public static void setPendingTaskErrorThreshold(int threshold) {
        fThreadPool.pendingTaskErrorThreshold = threshold;
    }

    public static int getPendingTaskWarningThreshold() {
        return pendingTaskWarningThreshold;
    }

    public static void setPendingTaskWarningThreshold(int threshold) {
        fThreadPool.pendingTaskWarningThreshold = threshold;
    }

    public void setReportStalledTasks(boolean report) {
        reportStalledTasks = report;
    }

    /**
     * Get the maximum pool size.
     * 
     * @return the maximum pool size
     */
    public int getMaxThreadCount() {
        return myMaxPoolSize;
    }

    /**
     * Get this pools name.
     * 
     * @return the pool name
     */
    public String getName() {
        return myName;
    }

    /**
     * Get the current idle count.
     * 
     * @return the idle count
     */
    public int getIdleCount() {
        return myIdleThreadCount;
    }

    /**
     * Get the number of queued tasks.
     * 
     * @return the number of queued tasks
     */
    public int getTaskQueue() {
        synchronized (myTaskQueue) {
            return myTaskQueue.size();

        }
    }

    /**
     * Close this fThreadPool object and shutdown all threads.
     */
    public void close() {
        boolean closed = isClosed.getAndSet(true);
        if (!closed) {
            try {
                fMonitor.getInstance().del(this);
                synchronized (myThreads) {
                    for (WorkerThread t: myThreads) {
                        t.close();
                    }
                }
                synchronized (myTaskQueue) {
                    myTaskQueue.notifyAll();
                    myTaskQueue.reset();
                }
            } catch (Throwable t) {
                if (fConstants.logger.isErrorEnabled()) {
                    log(fLogLevel.ERROR, "Exception while closing the Thread pool.");
                    fConstants.logger.error(t);
                }
            }
        }

    }

    /**
     * Set the maximum thread pool size.
     * 
     * @param myMaxPoolSize
     *            the myMaxPoolSize to set
     */
    public void setMaxSize(int myMaxPoolSize) {
        this.myMaxPoolSize = myMaxPoolSize;
    }

    /**
     * Set the minimum pool size, this will also change the maximum pool size if
     * it is less than <code>size</code>.
     * 
     * @param size
     *            the size to set
     */
    public void setMinimumSize(int size) {
        if (myMaxPoolSize < size) {
            setMaxSize(size);
        }
        myInitialPoolSize = size;
        initialisePool();
    }

    /**
     * Get the current number of threads in the pool.
     * 
     * @return the thread pool size
     */
    public int getSize() {
        return myThreads.size();
    }

    /**
     * Schedule an asynchronous task to the thread pool.
     * 
     * @param task
     *            the task to add
     */
    public void addTask(fTask task) {
        synchronized (myTaskQueue) {
            myTaskQueue.put(task);
            myTaskQueue.notify();
            myTotalAddedTasks++;
        }
    }

    /**
     * Get the total number of tasks added to this thread pool during its
     * lifetime.
     * 
     * @return The total number of tasks added to this thread pool.
     */
    public long getTotalAddedTasks() {
        return myTotalAddedTasks;
    }

    public long monitorInterval() {
        return stalledTaskWarningTime;
    }

    public fMonitorState state() {

        boolean failed = false;
        synchronized (myThreads) {
            if (myThreads.size() == 0) {
                log(fLogLevel.ERROR, "There are no threads in this pool");
                failed = true;
            }
            if (myIdleThreadCount > 0 && myThreads.size() > myInitialPoolSize) {
                Iterator<WorkerThread> it = myThreads.iterator();
            	WorkerThread worker;
                while (it.hasNext() && myThreads.size() > myInitialPoolSize) {
                	worker = it.next();
                	if(worker.closeIfIdle()) {
                		it.remove();
                	}
                }
            }
        }

        if (checkForExhaustedPool()) {
            failed = true;
        }

        if (checkForStalledTasks() > 0) {
            failed = true;
        }

        if (failed) {
            return fMonitorState.FAIL;
        } else {
            return fMonitorState.OK;
        }
    }

    protected boolean reportThreadDump(String reason) {
        synchronized (lastThreadDumpTime) {
            if (fTimer.getTicks() - lastThreadDumpTime.get() > getThreadDumpInterval()) {
                fConstants.logger.log("Producing thread dump. Reason : " + reason);
                fBaseApplication.getApplication().reportThreadPoolStall(reason);
                lastThreadDumpTime.set(fTimer.getTicks());
                return true;
            }
            return false;
        }
    }

    private void log(fLogLevel level, String message) {
        if (fConstants.logger.canLog(level)) {
            StringBuffer buffer = new StringBuffer(LOG_HEADER);
            buffer.append(message);
            buffer.append(", Idle Threads ");
            buffer.append(myIdleThreadCount);
            buffer.append(", Allocated Threads ");
            buffer.append(getSize());
            buffer.append(", Queued Tasks ");
            buffer.append(myTaskQueue.size());
            buffer.append(", Task Executed ");
            buffer.append(myTotalAddedTasks);
            fConstants.logger.report(level, buffer.toString());
        }
    }

    private boolean checkForExhaustedPool() {
        boolean exhausted = false;
        if (reportThreadPoolExhaustion) {
            if (myTaskQueue.size() > getPendingTaskErrorThreshold()) {
                exhausted = true;
                log(fLogLevel.ERROR, "Pending tasks are above the threshold " + getPendingTaskErrorThreshold() + " pending tasks " + myTaskQueue.size());
                reportThreadDump("Pending tasks are above the threshold: " + getPendingTaskErrorThreshold() + " pending tasks: " + myTaskQueue.size());
            } else if (myTaskQueue.size() > getPendingTaskWarningThreshold()) {
                log(fLogLevel.WARN, "Pending tasks are above the threshold, " + getPendingTaskWarningThreshold() + " pending tasks: " + myTaskQueue.size());
            }
        }
        threadPoolExhausted = exhausted;
        return exhausted;
    }

    private int checkForStalledTasks() {
        int failures = 0;
        if (reportStalledTasks) {
            boolean isErrorEnabled = fConstants.logger.isErrorEnabled();
            long time;
            synchronized (myThreads) {
                time = fTimer.getTicks();
                for (WorkerThread t: myThreads) {
                    long startTime = t.getStartTime();
                    fTask task = t.task;
                    if (startTime != 0 && !(task != null && task instanceof fLongLivedTask)) {

                        long timeActive = time - startTime;
                        if (timeActive > getStalledTaskWarningTime()) {
                            failures++;
                            if (isErrorEnabled) {
                                log(fLogLevel.ERROR, "Stalled task found, Thread " + t.getName() + " has been active for " + timeActive + "(ms) running task "
                                        + (task != null ? task.getClass().toString() : " null"));
                            }
                        }
                    }
                }
            }
            if (failures > 0) {
                reportThreadDump("Stalled task detected on thread pool: " + myName);
            }
        }
        stalledCount = failures;
        return stalledCount;
    }

    public void rectify() throws Exception {
        synchronized (myThreads) {
            long time = fTimer.getTicks();
            Iterator<WorkerThread> i = myThreads.iterator();
            boolean needInit = false;
            while (i.hasNext()) {
                WorkerThread t = i.next();
                if ((time - t.getStartTime()) > getThreadIdleTimeout() && !t.isAlive()) {
                    log(fLogLevel.ERROR, "Thread has died will restart now, task " + (t.task != null ? t.task.getClass() : null) + " Thread Name " + t.getName());
                    needInit = true;
                    i.remove();
                }
            }
            if (needInit) {
                initialisePool();
            }
        }
    }

    private void initialisePool() {
        synchronized (myThreads) {
            while (myThreads.size() < myInitialPoolSize) {
                addWorkerThread();
            }
        }
    }

    private void addWorkerThread() {
        myThreads.add(new WorkerThread(myName, myThreadCounter++, myPriority));
    }

    class WorkerThread extends fThread {
        volatile boolean canRun;
        fTask task;
        private long lastRun;

        private AtomicLong startTime;

        WorkerThread(String name, int idx, int priority) {
            canRun = true;
            task = null;
            lastRun = 0;
            startTime = new AtomicLong(0);
            setDaemon(true);
            setPriority(priority);

            setName(name + ":" + idx);
            start();
        }

        public void close() {
            canRun = false;
            Thread t = getNative();
            if (t != null) {
                t.interrupt();
            }

        }

        long getLastRun() {
            return lastRun;
        }

        long getStartTime() {
            return startTime.get();
        }

        boolean closeIfIdle() {
            synchronized (myTaskQueue) {
	            if (task == null && (fTimer.getTicks() - getLastRun()) > fThreadPool.getThreadIdleTimeout() || !isAlive() ) {
	                close();
	                return true;
	            }
            }
            return false;
        }

        private void runLoop() {
            while (canRun) {
                boolean needThreads = false;
                synchronized (myTaskQueue) {
                    myIdleThreadCount++;
                    while (canRun && myTaskQueue.size() == 0) {
                        try {
                            myTaskQueue.wait();
                            if (Thread.currentThread().isInterrupted()) {
                                myTaskQueue.notify();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!canRun) {
                        myIdleThreadCount--;
                        return;
                    }
                    if (myTaskQueue.size() != 0 && canRun) {
                        task = myTaskQueue.get();
                    }
                    myIdleThreadCount--;
                }

                if (myIdleThreadCount == 0) {
                    synchronized (myThreads) {
                        if (canRun && myIdleThreadCount == 0 && myThreads.size() < myMaxPoolSize) {
                            needThreads = true;
                        }
                        if (needThreads) {
                            addWorkerThread();
                        }
                    }
                }
                if(task != null) {
                    startTime.getAndSet(fTimer.getTicks());
                    executeTask(task);
                    checkSlowMovingTask();
                    startTime.getAndSet(0);
                    synchronized (myTaskQueue) {
	                    lastRun = fTimer.getTicks();
	                    task = null;
                    }
                }
            }
        }

        private boolean checkSlowMovingTask() {
            if (task != null && !(task instanceof fLongLivedTask)) {
                long getTicks = fTimer.getTicks();
                long taskTime = getTicks - getStartTime();
                if (taskTime > getSlowMovingTasksTimeout()) {
                    slowMovingTasksSinceStart.incrementAndGet();
                    if (fConstants.logger.isWarningEnabled()) {
                        log(fLogLevel.WARN, " Slow moving task detected. " + super.getName() + " has been active for over "
                                + taskTime + "(ms) running task " + task.getClass().toString());
                        if (reportThreadDumpOnSlowTasks()) {
                            reportThreadDump("Slow moving task detected on thread pool: " + myName);
                        }
                    }
                    return true;

                }
            }
            return false;
        }

        private void executeTask(fTask task) {
            try {
                task.execute();
            } catch (OutOfMemoryError ex) {
                fBaseApplication.getApplication().memoryError("OutOfMemoryException in " + super.getName() + " task " + task.getClass().toString());
                fMemoryManager.getInstance().handleOutOfMemoryException(ex);
            } catch (Throwable t) {
                log(fLogLevel.ERROR, "Task exception below : " + super.getName() + " task " + task.getClass().toString());
                fConstants.logger.error(t);
            }
            try {
                if (task.reQueue()) {
                    addTask(task);
                }
            } catch (Throwable t) {
                log(fLogLevel.ERROR, "Task exception below : " + super.getName() + " task " + task.getClass().toString());
                fConstants.logger.error(t);
            }
        }

        public void run() {

            try {
                runLoop();
            } catch (Throwable t) {
                log(fLogLevel.ERROR, "Task's runLoop exception below : " + super.getName() + " task " + task.getClass().toString());
                fConstants.logger.error(t);
            }
        }
    }

    /**
     * Is the task contained in the pending queue
     * 
     * @param object
     *            the task to look for
     * @return true if the task has already been queued
     */
    public boolean contains(fTask object) {
        synchronized (myTaskQueue) {
            return myTaskQueue.contains(object);
        }
    }

    public int getStalledCount() {
        return stalledCount;
    }

    public int getSlowMovingTasksSinceStart() {
        return slowMovingTasksSinceStart.get();
    }

    public boolean isThreadPoolExhausted() {
        return threadPoolExhausted;
    }

    /**
     * Reads the pool size from a configuration property, falling back to the
     * default if it is missing, not a number or not positive.
     * 
     * @param property
     *            Name of system property to look for
     * @param defaultMaxSize
     *            Max size to use if the system property doesn't exist
     * @return The max size
     */
    private static int loadThreadPoolMaxSize(String property, int defaultMaxSize) {
        int maxSize = defaultMaxSize;
        String propValue = fSystemConfiguration.getProperty(property);
        if (propValue != null) {
            try {
                int value = Integer.parseInt(propValue);
                if (value > 0) {
                    return value;
                }
                fConstants.logger.warn("Invalid '" + property + "' property value: " + propValue + ", using default: " + defaultMaxSize);
            } catch (NumberFormatException e) {
                fConstants.logger.warn("Invalid '" + property + "' property value: " + propValue + ", using default: " + defaultMaxSize);
            }
        }
        return maxSize;
    }

}
