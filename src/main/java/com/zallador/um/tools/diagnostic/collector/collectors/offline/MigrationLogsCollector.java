/*
 * Archives install/logs/migrationLog.txt from the install directory when that file exists, in
 * offline and live runs; it is off by default. A missing file is not an error, because collect
 * simply returns. Only an IOException during archiving becomes a CollectorException.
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

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live}, enabledByDefault = false)
public class MigrationLogsCollector implements Collector<CollectorContext> {

    // This is the archive entry directory; the file constant below is this directory plus the file
    // name, so the log is placed under install/logs in the archive.
    public static final String MIGRATION_LOGS_DIR_PATH = "install" + File.separator + "logs";
    public static final String MIGRATION_LOGS_FILE_PATH = "install" + File.separator + "logs" + File.separator + "migrationLog.txt";

    @Override
    public String getName() {
        return "migrationlogs";
    }
    
    @Override
    public String getDescription() {
        return "Collects ZallaDor migration logs.";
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

        File migrationLogFile = new File(context.getInstallDir(), MIGRATION_LOGS_FILE_PATH);

        // If the file is absent, nothing happens; InstallLogsCollector instead throws when the
        // same logs directory is missing.
        if (migrationLogFile.exists()) {
            try {
                archiver.archive(migrationLogFile, context.getArchiveEntryName(MIGRATION_LOGS_DIR_PATH));
            } catch (IOException e) {
                throw new CollectorException("Failed to package migration log files", e);
            }
        }
    }

}
