package com.zalvavio.foundation.base;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.util.Map;

/**
 * The application the foundation library runs in. The library reports fatal conditions
 * (disk, file, memory and thread pool problems) to it, and reads from it how file operations
 * are retried.
 * <p>
 * The default application logs every report through the foundation logger and takes its file
 * settings from the system configuration: "FileRetryCount" (default 10 attempts) and
 * "FileTimeout" (default 500 ms between attempts).
 * </p>
 */
public class fBaseApplication {

    private static final fBaseApplication sApplication = new fBaseApplication();

    /**
     * @return the application of this process
     */
    public static fBaseApplication getApplication() {
        return sApplication;
    }

    /**
     * @return how many times a file rename or delete is attempted before it is reported as failed
     */
    public int getFileRetryCount() {
        return fSystemConfiguration.getInt("FileRetryCount", 10);
    }

    /**
     * @return the time in ms to wait between two attempts of a file rename or delete
     */
    public long getFileTimeout() {
        return fSystemConfiguration.getLong("FileTimeout", 500L);
    }

    /**
     * A file operation (open, rename, delete, map...) failed for good.
     */
    public void fileOperationFailure(String message) {
        fConstants.logger.fatal("Application> File operation failure: " + message);
    }

    /**
     * Opening a file failed for another reason than a missing file, for example when the process
     * ran out of file descriptors.
     */
    public void fileDescriptorError(String message) {
        fConstants.logger.fatal("Application> File descriptor error: " + message);
    }

    /**
     * Writing to disk failed, or free disk space fell below its threshold.
     */
    public void diskSpaceError(String message) {
        fConstants.logger.fatal("Application> Disk space error: " + message);
    }

    /**
     * Memory ran out, or a store was found corrupt and set aside.
     */
    public void memoryError(String message) {
        fConstants.logger.fatal("Application> Memory error: " + message);
    }

    /**
     * A thread pool stalled (or the process is about to be forced to exit): logs the reason and the
     * stack of every live thread.
     */
    public void reportThreadPoolStall(String reason) {
        StringBuilder dump = new StringBuilder("Application> Thread pool stall: ").append(reason).append('\n');
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            dump.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                dump.append("\tat ").append(element).append('\n');
            }
        }
        fConstants.logger.log(dump.toString());
    }
}
