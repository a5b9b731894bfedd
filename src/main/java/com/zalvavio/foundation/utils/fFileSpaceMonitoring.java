/*
 * Periodically checks how much space is usable on the volume holding a root path and reports when
 * it runs low. The constructor validates the JVM and the path, then registers the instance with
 * the shared scheduler using the current scanTime. The scheduler then calls execute each period.
 * All settings are static, so every instance shares the scan flag, interval and percentage
 * threshold. Two tiers are checked: an absolute 500 MB floor, which is logged and passed to the
 * application as a disk space error, and otherwise a percentage threshold, which is only logged.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.File;
import java.io.IOException;

public class fFileSpaceMonitoring extends fScheduledTask
{
    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, which is evaluated in int arithmetic; it fits because
     * it is below 2^31.
     */
    private static final long THRESHOLD_FREE_SPACE = 500 * 1024 * 1024;

    /**
     * Read once when the class loads, defaulting to true when the configuration has no value.
     */
    private static boolean enableDiskScan = fSystemConfiguration.getBoolean("DISK_USAGE_SCAN_ENABLE", true); 
    private static int freeDiskSpaceThresholdPercentage = 5;
    /**
     * The same interval is used for the first registration and for every later reschedule.
     */
    private static long scanTime = 1000L; // in msec

    private final File myRootPath;

    public static long getScanTime()
    {
        return scanTime;
    }
    public static void setScanTime(long scanTime)
    {
        fFileSpaceMonitoring.scanTime = scanTime;
    }
    
    public static boolean isDiskScanEnable()
    {
        return enableDiskScan;
    }

    public static void enableDiskScan(boolean enable)
    {
        // The argument only serves as the default for the same configuration lookup done at class
        // load.
        enableDiskScan = fSystemConfiguration.getBoolean("DISK_USAGE_SCAN_ENABLE", enable);
    }

	public fFileSpaceMonitoring(final File RootPath) throws IOException
    {
        // Checked before anything else, so a failing JVM leaves no task registered.
        if (fJDKHelperBase.getVersionAsFloat()<1.6f)
        {
            fConstants.logger.warn("Unable to monitor free space on disk the JVM does not support the API");
            throw new IOException("Unable to monitor free space on disk the JVM does not support the API");
        }

	    myRootPath = RootPath;
	    if (!myRootPath.exists())
	    {
            fConstants.logger.error("Unable to monitor free space on disk since root path does not exist");
            throw new IOException("Unable to monitor free space on disk since root path does not exist");
	    }
        
	    // The flag only changes the log text; the task is registered either way and execute checks
	    // the flag on every run.
	    if (enableDiskScan)
	    {
	        fConstants.logger.warn("Startup> Starting disk space monitoring for "+myRootPath.getAbsolutePath());
	    }
        else
        {
            fConstants.logger.warn("Startup> Disabling disk space monitoring for "+myRootPath.getAbsolutePath());
        }

	    // Registration happens last, after myRootPath is set and validated, so the scheduler never
	    // runs execute on a rejected path.
	    fThreadScheduler.getInstance().addTask(this, scanTime);
    }

    public static int getFreeSpacePercentageWarning()
    {
        return freeDiskSpaceThresholdPercentage;
    }

    public static void setFreeSpacePercentageWarning(int freeDiskSpaceThresholdPercentage)
    {
        fFileSpaceMonitoring.freeDiskSpaceThresholdPercentage = freeDiskSpaceThresholdPercentage;
    }

    public String getName()
    {
        return "Disk Space Monitor task for "+myRootPath;
    }

    public void execute()
    {
        if (!enableDiskScan)
        {
            return;
        }
        
        long freeSpace = myRootPath.getUsableSpace();
        long totalSpace = myRootPath.getTotalSpace();
        // Integer division truncates, e.g. 39.9 GB free of 1000 GB gives 3, not 3.99.
        long freeSpacePercenatage = totalSpace > 0 ? (freeSpace * 100)/totalSpace : 0;
        
        // If free disk space has reached below the THRESHOLD_FREE_SPACE, generate critical error
        if(freeSpace <= THRESHOLD_FREE_SPACE)
        {
            fConstants.logger.error("Free disk space has reduced below threshold:"
                    + "500 MB. Total allocated disk space: " + (totalSpace / (1024 * 1024)) + " MB, " +
                    "Current free disk space: " + (freeSpace / (1024 * 1024)) + " MB , Free disk space in percentage: " + freeSpacePercenatage+"%");

            fBaseApplication.getApplication().diskSpaceError("Free disk space has reduced below threshold:"
                    + "500 MB. Total allocated disk space: " + (totalSpace / (1024 * 1024)) + " MB, " +
                     "Current free disk space: " + (freeSpace / (1024 * 1024)) + " MB , Free disk space in percentage: " + freeSpacePercenatage+"%");
        }
        
        else if (freeSpacePercenatage <= freeDiskSpaceThresholdPercentage)
        {
            fConstants.logger.error("Free disk Space has reduced below warning threshold percentage:" +
                                freeDiskSpaceThresholdPercentage +"%. Total allocated disk space : " + 
                                (totalSpace / (1024 * 1024)) + " MB, Current free disk space: " + 
                                (freeSpace / (1024 * 1024)) + " MB, Free disk space in percentage: " + 
                                freeSpacePercenatage+"%");
        }
    }

    public long reSchedule()
    {
        // The current static value is returned, so a setScanTime call takes effect after the next
        // run.
        return scanTime;
    }
}
