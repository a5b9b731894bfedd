/*
 * Runs as a singleton daemon thread that samples heap and direct memory every few seconds, asks
 * registered memory users to release memory when free heap falls below the warning level, and
 * requests garbage collection through the inner fRunTime wrapper. That wrapper's enable flag is
 * forced on while memory is low and restored once pressure clears. Allocation helpers retry failed
 * array allocations up to three times; between tries each caller blocks until the monitor thread
 * finishes another pass, detected by a change in the volatile run counter. Registered triggers get
 * UpdateEvent after every pass and OutOfMemoryEvent from handleOutOfMemoryException.
 */
package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fThread;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Memory manager controls memory allocations
 */
public final class fMemoryManager extends fThread
{

    /**
     * Events passed to the registered memory triggers
     */
    static final Long UpdateEvent = 0L;
    /**
     * Sent to every trigger by handleOutOfMemoryException, while UpdateEvent is sent at the end of
     * every execute pass.
     */
    static final Long OutOfMemoryEvent = 1L;
    /** Schedule delay in milliseconds*/
    private static int sDelayTime = 2000;

    /**
     * Binary unit sizes used only by memoryToString to pick a display unit; each is 1024 times the
     * next smaller one.
     */
    private static final long sTB = 1024L * 1024L * 1024L * 1024L;
    private static final long sGB = 1024L * 1024L * 1024L;
    private static final long sMB = 1024L * 1024L;
    private static final long sKB = 1024L;

    // Memory Objects
    private final Collection<fMemoryTrigger> myTriggers;
    /**
     * Copy-on-write list, so the loops in callMemoryUsers and handleOutOfMemoryException can run
     * while other threads add or remove users; its size also gates all logging.
     */
    private final Collection<fMemoryUser> myUsers;
    /**
     * The monitor is held only through this weak reference, so it becomes collectable at the next
     * collection and its finalize then triggers a forced release.
     */
    private WeakReference<fMemoryManager.MemoryMonitor> myJVMMemoryMonitor;

    /**
     * Set by updateValues; when the defined maximum exceeds the current heap, this is the defined
     * maximum rather than the live heap size.
     */
    private long myTotalMemory;
    private long myFreeMemory;
    /**
     * Built in the constructor with the warning percent and the JVM maximum; its threshold check
     * drives the second branch of execute.
     */
    DirectMemoryMonitor directMemMonitor;
    /**
     * Tick at which the last memory recovery sequence started; set to construction time, so
     * callMemoryUsers refuses to run for the first 5000 ticks.
     */
    private long myLastRunTime;
    private fRunTime myRuntime;
    /**
     * Starts at zero and is set to the runtime maximum by the constructor through setMaxMemory.
     */
    private long myDefinedMemory = 0;
    /**
     * Raised by outOfMemoryHandler and cleared by execute after a forced call to every user.
     */
    private volatile boolean myOutOfMemExc = false;
    /**
     * Incremented once per execute pass; outOfMemoryHandler waits for it to change, so it must be
     * volatile to be seen across threads.
     */
    private volatile long myRunCount = 0;
    /**
     * Tick deadline for the periodic collection in execute; starting at zero makes the first pass
     * run it.
     */
    private long myIdleCounter = 0;
    /**
     * Timestamps for rate limiting the heap and direct memory warnings to one log per 10000 ticks.
     */
    private long myLastLog = 0;
    private long myLastDirectLog = 0;
    private long myOutOfMemoryErrors = 0;
    /**
     * Starts at zero, so the first handleOutOfMemoryException call always produces the full
     * analysis.
     */
    private long myLastOOME = 0;
    private int myOutOfMemoryExceptions = 0;
    /**
     * Byte values equal to total memory times the percent; execute compares free memory with total
     * minus these.
     */
    private long myWarningThreshold;
    private long myEmergencyThreshold;
    /**
     * Per-instance despite the prefix; the setters recompute the byte thresholds immediately.
     */
    private float sWarningPercent = 0.85f;
    private float sEmergencyPercent = 0.95f;
    /**
     * Static so that MemoryMonitor.finalize can read it; the constructor only creates a monitor if
     * it is already true.
     */
    private static boolean enableWeakReferenceCleanup = false;
    private static final long MEGABYTE = 1024L * 1024L;
    /**
     * Maximum allocation attempts in allocateBuffer and allocateObjectArray before the fatal path.
     */
    private static final int sMyRetryCount = 3;

    /**
     * The holder class creates the instance on first access under JVM class initialisation, so
     * only one manager and one monitor thread ever exist.
     */
    public static fMemoryManager getInstance()
    {
        return fMemoryManager.MemoryManagerHelper.INSTANCE;
    }

    private static class MemoryManagerHelper
    {
        private static final fMemoryManager INSTANCE = new fMemoryManager();
    }

    public boolean isEnableGC()
    {
        return myRuntime.enableGC;
    }

    /**
     * Setting both flags means resetOverride will not switch off a GC the caller enabled, and
     * setOverride will leave it alone.
     */
    public void setEnableGC(boolean enableGC)
    {
        myRuntime.enableGC = enableGC;
        myRuntime.originalGCFlag = enableGC;
        log(fLogLevel.LOG, "Setting explicit GC to "+myRuntime.enableGC);
    }

    public void addMemoryUser(fMemoryUser user)
    {
        myUsers.add(user);
    }

    public void delMemoryUser(fMemoryUser user)
    {
        myUsers.remove(user);
    }


    public long getOutOfMemoryErrors()
    {
        return myOutOfMemoryErrors;
    }

    @Override
	public String getName()
    {
        return "Memory Manager";
    }

    public long getOutOfMemoryExceptions()
    {
        return myOutOfMemoryExceptions;
    }

    public long getTotalMemory()
    {
        return myTotalMemory;
    }

    /**
     * Called when a memory allocation fails. We wait on the memory manager to perform
     * a cleanup of memory users using the oom flag.
     */
    public void outOfMemoryHandler()
    {
        myOutOfMemoryErrors++;
        // Snapshot of the pass counter; the loop ends once the monitor thread completes an execute
        // pass and increments it.
        long myThreadRunCount = myRunCount;
        // Makes the next pass that takes no other action call every user with force set.
        myOutOfMemExc = true;
        int delayCount = 0;
        int ct = 0;
        // Sleeps 10 ms per turn; every 100 turns, about one second, it forces finalization and GC,
        // and after 10 such rounds, about ten seconds, it logs and returns without the pass having
        // completed.
        while(myRunCount == myThreadRunCount)
        {
            try
            {
                Thread.sleep(10);
                ct++;
                if(ct == 100)
                {
                    delayCount++;
                    ct=0;
                    myRuntime.completeFreeAndGC();  
                }
                if(delayCount==10)
                {
                    fConstants.logger.log("MemoryManager: Exceeded 10 second delay waiting on memory manager to release memory");
                    return;
                }
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt status so the caller can still see the interruption after
                // this early return.
                Thread.currentThread().interrupt();
                return;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Allocate a byte array
     */
    public final byte[] allocateBuffer(int aSize)
    {
        // No retry here; an OutOfMemoryError from this allocation goes straight to the caller.
        return new byte[aSize];
    }

    /**
     * Tries up to three times; after each failure the handler, if any, is told before waiting on
     * the monitor. If all tries fail it records the error, reports it to the application and
     * throws a new OutOfMemoryError whose size is formatted for the default locale.
     */
    public final byte[] allocateBuffer(int aSize, fMemoryExceptionHandler aExceptionHandler)
    {
        byte[] aBufferToReturn = null;
        int ct = 0;
        while (aBufferToReturn == null && ct < sMyRetryCount)
        {
            try
            {
                aBufferToReturn = new byte[aSize];
            }
            catch (OutOfMemoryError e)
            {
                if (aExceptionHandler != null)
                    aExceptionHandler.handleMemoryException(e);
                ct++;
                outOfMemoryHandler();
            }
        }
        if(aBufferToReturn == null)
        {
            handleOutOfMemoryException(null);
            NumberFormat formatter = NumberFormat.getInstance();        
            fBaseApplication.getApplication().memoryError("MemoryManager : FATAL OOME, Failed to allocate buffer of size " +formatter.format(aSize) + " bytes");
            throw new OutOfMemoryError("MemoryManager : FATAL OOME, Failed to allocate buffer of size " +formatter.format(aSize) + " bytes");

        }
        return aBufferToReturn;
    }

    public void release(byte[] aBuffer)
    {
    }


    /**
     * Same retry and fatal path as allocateBuffer, but with no exception handler to notify.
     */
    public Object[] allocateObjectArray(int aSize)
    {
        Object[] aBufferToReturn = null;
        int ct = 0;
        while (aBufferToReturn == null && ct < sMyRetryCount)
        {
            try
            {
                aBufferToReturn = new Object[aSize];
            }
            catch (OutOfMemoryError e)
            {
                ct++;                
                outOfMemoryHandler();
            }
        }
        if(aBufferToReturn == null)
        {
            handleOutOfMemoryException(null);
            NumberFormat formatter = NumberFormat.getInstance();        
            fBaseApplication.getApplication().memoryError("MemoryManager : FATAL OOME, Failed to allocate object buffer of size " +formatter.format(aSize));
            throw new OutOfMemoryError("MemoryManager : FATAL OOME, Failed to allocate object buffer of size " +formatter.format(aSize));

        }
        return aBufferToReturn;
    }

    public long getFreeMemory()
    {
        return myFreeMemory;
    }

    /**
     * Recomputes totals and thresholds at once so the new maximum applies before the next pass.
     */
    public void setMaxMemory(long aDefinedJVMMemory)
    {
        myDefinedMemory = aDefinedJVMMemory;
        updateValues();
    }

    private volatile boolean runThread;
    private volatile boolean threadExit;
    /**
     * Construct the memory manager and start memory monitoring.
     */
    private fMemoryManager()
    {
        if (enableWeakReferenceCleanup)
        {
            myJVMMemoryMonitor = new WeakReference<MemoryMonitor>(new MemoryMonitor(this));
        }
        myRuntime = new fRunTime();
        directMemMonitor = new DirectMemoryMonitor(sWarningPercent, myRuntime.maxMemory());
        runThread = true;
        threadExit = false;
        myLastRunTime = fTimer.getTicks();
        myLastLog = fTimer.getTicks();
        myLastDirectLog = fTimer.getTicks();
        myTriggers = new CopyOnWriteArrayList<fMemoryTrigger>(); 
        myUsers = new CopyOnWriteArrayList<fMemoryUser>();
        setMaxMemory(myRuntime.maxMemory());
        setName("MemoryManagement");
        setDaemon(true);
        start();
    }

    /**
     * Clears the run flag, then polls every 100 ms up to 20 times, about two seconds, and returns
     * even if the thread has not yet left its loop; interruptions are ignored.
     */
    public void shutdown()
    {
        runThread = false;
        int ct = 0;
        while(!threadExit && ct<20)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }
            ct++;
        }
    }

    public float getWarningThreshold()
    {
        return sWarningPercent;
    }

    public float getEmergencyThreshold()
    {
        return sEmergencyPercent;
    }

    public void setWarningThreshold(float sWarningPercent)
    {
        this.sWarningPercent = sWarningPercent;
        updateValues();
    }

    public void setEmergencyThreshold(float sEmergencyPercent)
    {
        this.sEmergencyPercent = sEmergencyPercent;
        updateValues();
    }

	/**
	 * Read by run before every sleep, so a new delay takes effect from the next cycle.
	 */
	public static int getScheduledDelay()
	{
		return sDelayTime;
	}
	public static void setScheduledDelay(int aDelay)
	{
		sDelayTime = aDelay;
	}
	/**
	 * Returns the current schedule delay in milliseconds.
	 */
	public long reSchedule()
	{
		return sDelayTime;
	}
	/**
	 * Uses integer division: with 1048576000 bytes total, one percent is 10485760; free memory of
	 * 157286400 gives 15, so usage reports 85. Truncating the free percent rounds usage up.
	 */
	public long currentUsage()
    {
        updateValues();
        return 100-(myFreeMemory/(myTotalMemory/100));
    }

	public long getWarningMemoryThreshold()
    {
        return myWarningThreshold;
    }

	public long getEmergencyMemoryThreshold()
    {
        return myEmergencyThreshold;
    }

    /**
     * When the defined maximum exceeds the current heap, unclaimed headroom counts as free: with a
     * 4 GB maximum and a 1 GB heap holding 200 MB free, used is 800 MB, so total is 4 GB and free
     * 3.2 GB, and the 85 percent warning threshold is about 3.4 GB.
     */
    private void updateValues()
    {
        directMemMonitor.update();
        long aFree = myRuntime.freeMemory();
        long aTotal = myRuntime.totalMemory();
        // Use the defined maximum as the total when the current heap is smaller
        if (myDefinedMemory > aTotal)
        {
            long aUsed = aTotal - aFree;
            myTotalMemory = myDefinedMemory;
            myFreeMemory = myTotalMemory - aUsed;
        }
        else
        {
            myTotalMemory = aTotal;
            myFreeMemory = aFree;
        }
        myWarningThreshold = (long) (myTotalMemory * sWarningPercent);
        myEmergencyThreshold = (long) (myTotalMemory * sEmergencyPercent);
    }

    /**
     * Recover from an out of memory exception error
     */
    public void handleOutOfMemoryException(Throwable t)
    {
        myOutOfMemoryExceptions++;
        if (myLastOOME + 10000 < fTimer.getTicks())
        {
            myLastOOME = fTimer.getTicks();
            if (t != null) fConstants.logger.log(t);
            log(fLogLevel.LOG,"Out Of Memory Exception has been raised by the JVM, will attempt to produce memory analysis");
            log(fLogLevel.LOG,"Thread name which raised exception : "+Thread.currentThread().getName());
            log(fLogLevel.LOG,"Current number of threads          : "+Thread.activeCount());
            log(fLogLevel.LOG,"Current Memory usage : " + currentUsage() +"%");
            log(fLogLevel.LOG,"Current Heap Size    : " + myRuntime.totalMemory());
            log(fLogLevel.LOG,"Current Free Size    : " + myRuntime.freeMemory());
            log(fLogLevel.LOG,"Requesting Garbage Collection");
            myRuntime.gc();
            log(fLogLevel.LOG,"Current Memory usage : "+currentUsage() +"%");
            log(fLogLevel.LOG,"Current Heap Size    : " + myRuntime.totalMemory());
            log(fLogLevel.LOG,"Current Free Size    : " + myRuntime.freeMemory());
            log(fLogLevel.LOG,"Scanning Memory users with a threshold of " + MEGABYTE);
            for (fMemoryUser user : myUsers)
            {
                // Lists only users reporting more than 1048576 bytes.
                if (user.getUsage() > MEGABYTE)
                {
                    log(fLogLevel.LOG,"  " + user.getName() +" is currently using " + user.getUsage());
                }
            }
        }
        else
        {
            log(fLogLevel.LOG,"Requesting Garbage Collection");
            myRuntime.gc();
        }
        
        for (fMemoryTrigger t1 : myTriggers)
        {
            t1.update(OutOfMemoryEvent);
        }

        try
        {
        // Any exception during this pause, interruption included, is swallowed.
        Thread.sleep(1000);
        }
        catch(Exception ex)
        {
            // Do nothing.
        }
    }

    /** Helper method to log a message, only while memory users are registered */
    private void log(fLogLevel aLevel, String aMessage)
    {
        // Logging is suppressed entirely while no memory users are registered.
        if(myUsers.size() > 0)
        {
            if(fConstants.logger.canLog(aLevel))
                fConstants.logger.report(aLevel,"MemoryManager: " + aMessage);
        }
    }

    public boolean isWeakReferenceEnabled()
    {
        return enableWeakReferenceCleanup;
    }

    /**
     * Enables a weakly referenced monitor whose finalize method asks the memory users to release memory
     * each time it is garbage collected. This relies on Garbage Collection being available as otherwise
     * the finalize method will not be called.
     * 
     * @param enabled boolean
     */
    public void setWeakReferenceEnabled(boolean enabled)
    {
        if (enableWeakReferenceCleanup != enabled)
        {
            if (enabled)
            {
                enableWeakReferenceCleanup = true;
                myJVMMemoryMonitor = new WeakReference<MemoryMonitor>(new MemoryMonitor(this));
            }
            else
            {
                enableWeakReferenceCleanup = false;
            }
        }
    }

    @Override
    public void run()
    {
       try
       {
           while(runThread)
           {
               try
               {
                   Thread.sleep(sDelayTime);
                   if (runThread)
                       execute();
               }
               catch (Throwable t)
               {                   
                   fConstants.logger.warn(t);
               }
           }
       }
       finally
       {
           threadExit = true;
       }
    }

    /**
     * Called from the internal memory manager thread. Will release memory if conditions are met.
     */
    public void execute()
    {
        updateValues();
        boolean actionTaken = false;
        // Check to see if we need to release memory to memory users        
        long aFreeBefore = myFreeMemory;
        // Start time for the elapsed milliseconds reported by gcFlagCheck.
        long aTime = System.currentTimeMillis();
        if (myFreeMemory < myTotalMemory - myWarningThreshold)
        {
            // Free memory is below the warning threshold
            actionTaken = true;
            myRuntime.setOverride();
            callMemoryUsers(myTotalMemory - myWarningThreshold, myFreeMemory < (myTotalMemory - myEmergencyThreshold));
            myRuntime.gc();
            gcFlagCheck(aFreeBefore, aTime);
        }
        else if (directMemMonitor.isThresholdExceeded())
        {
            actionTaken = true;
            long free = directMemMonitor.getFreeDirectMemory();
            myRuntime.setOverride();
            myRuntime.gc();
            gcFlagCheckDirect(free);
        }
        else
            myRuntime.resetOverride();

        // Targets total memory, which free memory cannot exceed, so every user is asked; the flag
        // is cleared even if callMemoryUsers returned early due to its rate limit.
        if (myOutOfMemExc && actionTaken == false)
        {
            myRuntime.setOverride();
            callMemoryUsers(myTotalMemory, true);
            myOutOfMemExc = false;
        }
        // Every 30 seconds, make sure we gc
        if (myIdleCounter < fTimer.getTicks())
        {
            myRuntime.gc();
            updateValues();
            log(fLogLevel.LOG,"Monitor: Memory Free, Before " + memoryToString(aFreeBefore) + ", After " + memoryToString(myFreeMemory));
            // Next periodic collection is due 30000 ticks from now.
            myIdleCounter = fTimer.getTicks() + 30000;
        }
        myRunCount++;
        
        for(fMemoryTrigger t1 : myTriggers)
        {
            t1.update(UpdateEvent);
        }
    }

    /**
     * Logs at ERROR level at most once per 10000 ticks, reporting free direct memory before and
     * after in whole megabytes, truncated by integer division.
     */
    private void gcFlagCheckDirect(long aFreeMemoryBefore)
    {
        if (myLastDirectLog + 10000 < fTimer.getTicks())
        {
            myLastDirectLog = fTimer.getTicks();
            updateValues();
            log(fLogLevel.ERROR,"DirectMemory: Warning threshold reached. Free before: "+ (aFreeMemoryBefore/MEGABYTE)+"MB, after: "+ ((directMemMonitor.getFreeDirectMemory())/MEGABYTE)+"MB");            
        }
    }

    /**
     * Rate limited like gcFlagCheckDirect; if GC is off it only warns of low memory, otherwise it
     * reports free memory before and after and milliseconds since aStartTime.
     */
    private void gcFlagCheck(long aFreeMemoryBefore, long aStartTime)
    {
        if (myLastLog + 10000 < fTimer.getTicks())
        {
            myLastLog = fTimer.getTicks();
            updateValues();
            if (!myRuntime.enableGC)
            {
                log(fLogLevel.LOG,"Warning, Low free memory detected, " + memoryToString(myFreeMemory) + ", this may lead to out of memory exceptions if not handled.");
            }
            else
            {
                log(fLogLevel.LOG,"Memory usage exceeds " + sWarningPercent * 100.0 + "%, Free memory before = " + 
                        memoryToString(aFreeMemoryBefore) + ", After = " + memoryToString(myFreeMemory)
                        + " Time taken(ms) " + (System.currentTimeMillis() - aStartTime));
            }
        }
    }

    /**
     * Cycle through all the registered memory users requesting them to release memory and then
     * execute garbage collection.
     * @param bytes The amount of free memory we aim to reach.
     * @param force Passed on to the memory users and shortens the minimum delay between runs to 100ms
     */
    public boolean callMemoryUsers(long bytes, boolean force)
    {
        long aTickTime = fTimer.getTicks();
        long aDelay = 5000;
        if (force)
        {
            aDelay = 100;
        }
        // Refuses to start if the previous sequence began fewer than 5000 ticks ago, or 100 when
        // forced, and returns false.
        if(myLastRunTime + aDelay > aTickTime)
        {
            // Limit how often memory recovery sequences run
            return false;
        }

        myRuntime.gc();
        log(fLogLevel.DEBUG,"Monitor: Memory Free, Target " + memoryToString(bytes)+ ", Current " + memoryToString(myRuntime.freeMemory()));
        // Users are asked in registration order and the loop stops at the first user reached once
        // raw runtime free memory meets the target; for example with a 0.6 GB target and 0.4 GB
        // free, if the first user's release brings free to 0.7 GB, the second is never called.
        for (fMemoryUser user : myUsers)
        {
            long freeMem = myRuntime.freeMemory();
            log(fLogLevel.DEBUG,"Monitor: Memory Free, Current " + memoryToString(freeMem)+ ", Calling release memory on " + user.getName());
            if (freeMem < bytes)
            {
                try
                {
                    user.releaseMemory(force);
                }
                catch (Throwable t)
                {                   
                    fConstants.logger.warn(t);
                }
                myRuntime.gc();
            }
            else
            {
                break;
            }
        }
        // Records the start tick, so the next delay counts from the start of this sequence.
        myLastRunTime = aTickTime;
        long freeMem = myRuntime.freeMemory();
        log(fLogLevel.DEBUG,"Monitor: Memory Free, Target " + memoryToString(bytes)+ ", Current " + memoryToString(freeMem));
        // True only when free memory strictly exceeds the target.
        return freeMem > bytes;
    }

    /**
     * Package-private; the copy-on-write list lets triggers be removed while execute is notifying
     * them.
     */
    void delTrigger(fMemoryTrigger trigger)
    {
        myTriggers.remove(trigger);
    }

    void addTrigger(fMemoryTrigger trigger)
    {
        myTriggers.add(trigger);
    }

    /**
     * The Runtime class is a wrapper around the Java VM runtime class. This implementation
     * allows the overriding of flags such as the explicit 'enable gc' flag
     *
     */
    public class fRunTime
    {

        private final Runtime myRuntime;
        private boolean enableGC = false;
        private boolean originalGCFlag = false;

        fRunTime()
        {
            myRuntime = Runtime.getRuntime();
        }

        long maxMemory()
        {
            return myRuntime.maxMemory();
        }

        public long freeMemory()
        {
            return myRuntime.freeMemory();
        }

        public long totalMemory()
        {
            return myRuntime.totalMemory();
        }

        /**
         * Turns GC back off only when it was forced on and the stored original flag is false.
         */
        void resetOverride()
        {
            if (enableGC && originalGCFlag == false)
            {
                enableGC = originalGCFlag;
                log(fLogLevel.LOG,"Resetting overriding for GC disable flag.");
            }
        }

        /**
         * Acts only when GC is off, so the stored original is always false here.
         */
        void setOverride()
        {
            if (enableGC == false)
            {
                originalGCFlag = enableGC;
                enableGC = true;
                log(fLogLevel.LOG,"Overriding GC disable flag due to memory usage");
            }
        }

        public void gc()
        {
            if (enableGC)
            {
                myRuntime.gc();
                log(fLogLevel.INFO,"Called System GC to force memory to be released");
            }
        }

        /**
         * Ignores the enable flag and always runs finalization and a collection.
         */
        void completeFreeAndGC()
        {
            log(fLogLevel.LOG,"FATAL: Memory allocation has raised OOME, attempting to release and free objects.");
            System.runFinalization();
            myRuntime.gc();                
        }
    }


    /**
     * MemoryMonitor is held by a Java Weak Reference. When the JVM finalizes it, the memory users
     * are asked to release memory and, if still enabled, a new monitor is registered.
     *
     */
    public static class MemoryMonitor
    {

        private fMemoryManager myManager;

        MemoryMonitor(fMemoryManager aMemoryManager)
        {
            myManager = aMemoryManager;
        }

        @Override
        public void finalize() throws Throwable
        {
            // A Long.MAX_VALUE target can never be met, so every user is asked with force, subject
            // to the 100 tick rate limit.
            myManager.callMemoryUsers(Long.MAX_VALUE, true);
            super.finalize();
            if (enableWeakReferenceCleanup == true)
            {
                // recreate the weak reference.
                myManager.myJVMMemoryMonitor = new WeakReference<MemoryMonitor>(new MemoryMonitor(myManager));
            }
        }
    }

    /**
     * These getters delegate directly to the direct memory monitor.
     */
    public long getMaxDirectMemory()
    {
        return directMemMonitor.getMaxDirectMemory();
    }

    public long getUsedDirectMemory()
    {
        return directMemMonitor.getUsedDirectMemory();
    }


    public long getUsedMappedMemory()
    {
        return directMemMonitor.getUsedMappedMemory();
    }


    public long getFreeDirectMemory()
    {
        return directMemMonitor.getFreeDirectMemory();
    }

    /**
     * Helper method to turn a memory size in bytes into a human readable form
     * 
     * @param bytes
     * @return String
     */
    private static String memoryToString(long bytes)
    {
        if (bytes > 2 * sTB)
            return round(bytes, sTB) + " TB";
        if (bytes > 2 * sGB)
            return round(bytes, sGB) + " GB";
        if (bytes > 2 * sMB)
            return round(bytes, sMB) + " MB";
        if (bytes > 2 * sKB)
            return round(bytes, sKB) + " KB";
        return bytes + " Bytes";
    }

    /**
     * Helper method used by memoryToString
     * 
     * @param value
     * @param scale
     * @return double
     */
    private static double round(long value, long scale)
    {
        // Truncates to two decimals: 5000000 bytes over 1048576 is about 4.768, times 100 floors
        // to 476, giving 4.76.
        return Math.floor(value / (double) scale * 100) / 100;
    }
}
