/*
 * Archives an instance's Tanuki wrapper log files in offline and live modes. The log location
 * comes from the wrapper.logfile Tanuki property and falls back to UMRealmService.log. Every file
 * in that log's directory whose name starts with the log's file name is archived under the "bin"
 * entry. A directory that cannot be listed, or the first IOException from the archiver, ends
 * collection with a CollectorException.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class TanukiLogsCollector extends AbstractRealmServerInstanceCollector {

    public TanukiLogsCollector() {
    }

    public String getName() {
        return "tanukilogs";
    }

    public String getDescription() {
        return "Collects Tanuki wrapper logs of an UM server instance.";
    }

    /**
     * Archiving the Tanuki wrapper log files in the configured log folder (relative paths resolve against the bin folder)
     */
    public void collect(final RealmServerInstanceContext context, final Archiver archiver) throws CollectorException {
        final File wrapperLogFile = new File(context.getTanukiProperty("wrapper.logfile", "UMRealmService.log"));
        // A relative value is resolved against the bin directory: "logs/wrapper.log" gives
        // <bin>/logs as the directory and "wrapper.log" as the name prefix, while the default
        // value gives <bin> itself.
        final File wrapperLogDir = wrapperLogFile.isAbsolute() ? wrapperLogFile.getParentFile()
                : new File(context.getBinDir(), wrapperLogFile.getPath()).getParentFile();
        final String wrapperLogFileName = wrapperLogFile.getName();
        final File[] tanukiLogFiles = wrapperLogDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Prefix matching also picks up rotated copies, so "UMRealmService.log.1" is
                // archived along with "UMRealmService.log".
                return name.startsWith(wrapperLogFileName);
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read, which differs
        // from an empty array; when no files match, nothing is archived and the call still
        // succeeds.
        if (tanukiLogFiles == null) {
            throw new CollectorException(String.format("Cannot collect Tanuki wrapper log files for instance %s. " +
                    "Failed to read directory: %s", context.getName(), wrapperLogDir.getAbsolutePath()));
        }
        try {
            for (File logFile : tanukiLogFiles) {
                // A listed file can be gone by the time it is archived; that case is only logged,
                // and the loop goes on to the next file.
                if (!logFile.exists()) {
                    context.getLogger().warning("Tanuki log file does not exist: " + logFile);
                } else {
                    archiver.archive(logFile, context.getArchiveEntryName("bin"));
                }
            }
        } catch (IOException e) {
            throw new CollectorException("Failed to package Tanuki wrapper log files for instance: " + context.getName(), e);
        }
    }
}
