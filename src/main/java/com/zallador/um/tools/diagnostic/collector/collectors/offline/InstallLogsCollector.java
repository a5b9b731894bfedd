/*
 * Archives the whole install/logs directory below the install directory, in offline and live runs.
 * It works with the general CollectorContext rather than an instance context, so it needs only the
 * install directory. A missing directory stops the collector with a CollectorException instead of
 * being skipped.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.Collector;
import com.zallador.um.tools.diagnostic.collector.CollectorContext;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;

import java.io.File;
import java.io.IOException;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class InstallLogsCollector implements Collector<CollectorContext> {

    // The path is built with File.separator, so the same string serves both as the path below the
    // install directory and as the argument to getArchiveEntryName.
    public static final String INSTALL_LOGS_PATH = "install" + File.separator + "logs";

    @Override
    public String getName() {
        return "installlogs";
    }
    
    @Override
    public String getDescription() {
        return "Collects ZallaDor installer logs.";
    }

    @Override
    public int getRank() {
        return 0;
    }

    @Override
    public Class<CollectorContext> getContextType() {
        return CollectorContext.class;
    }

    @Override
    public void collect(CollectorContext context, Archiver archiver) throws CollectorException {
        File installLogsDir = new File(context.getInstallDir(), INSTALL_LOGS_PATH);

        // Absence is an error here, unlike in the migration-log collector, which reads the same
        // directory but skips quietly; the message names the expected path.
        if (!installLogsDir.exists()) {
            throw new CollectorException("Install logs directory does not exist:" + installLogsDir);
        }

        try {
            // An IOException from archiving is wrapped in a CollectorException that keeps the
            // original exception as its cause.
            archiver.archive(installLogsDir, context.getArchiveEntryName(INSTALL_LOGS_PATH));
        } catch (IOException e) {
            throw new CollectorException("Failed to package install log files", e);
        }
    }

}
