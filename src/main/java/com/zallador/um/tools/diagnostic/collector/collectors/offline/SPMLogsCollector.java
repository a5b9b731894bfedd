/*
 * Copies the SPM profile's log directory from the installation into the archive, in offline and
 * live modes, and only when the collector is explicitly enabled, since enabledByDefault is false.
 * The OSGi bundles.info file is looked up only after the log directory is found to exist, so an
 * installation without SPM logs contributes nothing. The first IOException from the archiver ends
 * collection with a CollectorException.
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
public class SPMLogsCollector implements Collector<CollectorContext> {
    // These paths are relative to the install directory and are joined with File.separator, so
    // they follow the host's path syntax.
    public static final String SPM_LOGS_PATH = "profiles" + File.separator + "SPM" + File.separator + "logs";
    public static final String OSGI_BUNDLES_FILE_PATH = "profiles" + File.separator + "SPM" + File.separator + "configuration" + File.separator + "org.eclipse.equinox.simpleconfigurator" + File.separator + "bundles.info";
    // This is the folder that holds bundles.info, and it is used only to name the archive entry,
    // so the file is stored under its parent folder's path.
    public static final String OSGI_BUNDLES_DIR_PATH = "profiles" + File.separator + "SPM" + File.separator + "configuration" + File.separator + "org.eclipse.equinox.simpleconfigurator";

    @Override
    public String getName() {
        return "spmlogs";
    }

    @Override
    public String getDescription() {
        return "Collects ZallaDor spm logs.";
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
    public void collect(final CollectorContext context, final Archiver archiver) throws CollectorException {
        final File spmLogs = new File(context.getInstallDir(), SPM_LOGS_PATH);
        // When the logs directory is absent the method returns without logging anything, and
        // bundles.info is skipped too, even if it exists.
        if(spmLogs.exists()) {
            try {
                archiver.archive(spmLogs, context.getArchiveEntryName(SPM_LOGS_PATH));
            } catch (IOException e) {
                throw new CollectorException("Failed to package spm log files", e);
            }

            final File osgiBundlesFile = new File(context.getInstallDir(), OSGI_BUNDLES_FILE_PATH);
            if(osgiBundlesFile.exists()) {
                try {
                    archiver.archive(osgiBundlesFile, context.getArchiveEntryName(OSGI_BUNDLES_DIR_PATH));
                } catch (IOException e) {
                    throw new CollectorException("Failed to package OSGI bundles file", e);
                }
            }
        }
    }
}
