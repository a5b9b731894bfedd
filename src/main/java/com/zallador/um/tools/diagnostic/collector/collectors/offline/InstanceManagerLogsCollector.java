/*
 * Archives the single instanceLog.txt file from the directory named by
 * Constants.INSTANCE_MANAGER_DIR below the install directory, in offline and live runs. It uses
 * the general CollectorContext. It fails with a CollectorException both when the file is missing
 * and when archiving throws an IOException.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.Collector;
import com.zallador.um.tools.diagnostic.collector.CollectorContext;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.Constants;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;

import java.io.File;
import java.io.IOException;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class InstanceManagerLogsCollector implements Collector<CollectorContext> {

    @Override
    public String getName() {
        return "instancemgr";
    }
    
    @Override
    public String getDescription() {
        return "Collects Universal Messaging instance manager logs.";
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

        // The path is INSTANCE_MANAGER_DIR, then the platform separator, then "instanceLog.txt",
        // resolved against the install directory.
        File log = new File(context.getInstallDir(), Constants.INSTANCE_MANAGER_DIR + File.separator + "instanceLog.txt");

        // A missing log is treated as an error, and the message reports the absolute path that was
        // checked.
        if (!log.exists()) {
            throw new CollectorException("Universal Messaging instance manager log file does not exist:" + log.getAbsolutePath());
        }

        try {
            // The entry name is built from the directory alone, so the file lands under the same
            // relative directory it was read from.
            archiver.archive(log, context.getArchiveEntryName(Constants.INSTANCE_MANAGER_DIR));
        } catch (IOException e) {
            throw new CollectorException("Failed to package instance manager log file", e);
        }
    }

}
