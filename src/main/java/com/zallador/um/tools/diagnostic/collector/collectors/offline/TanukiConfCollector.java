/*
 * Archives the three Tanuki wrapper configuration files from an instance's bin directory, in
 * offline and live modes. Each file is handled separately by archiveTanukiConfFile, so a missing
 * or unarchivable file is only logged and the remaining files are still collected. Despite its
 * throws clause, collect raises no CollectorException from these steps.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class TanukiConfCollector extends AbstractRealmServerInstanceCollector {

    public TanukiConfCollector() {
    }

    public String getName() {
        return "tanukiconf";
    }

    public String getDescription() {
        return "Collects Tanuki wrapper configuration of an UM server instance.";
    }

    /**
     * Archive the tanuki configuration files - nserverdaemon.conf, Server_Common.conf, Custom_Server_Common.conf
     */
    public void collect(final RealmServerInstanceContext context, final Archiver archiver) throws CollectorException {
        archiveTanukiConfFile(context, new File(context.getBinDir(), "nserverdaemon.conf"), archiver);
        archiveTanukiConfFile(context, new File(context.getBinDir(), "Server_Common.conf"), archiver);
        archiveTanukiConfFile(context, new File(context. getBinDir(), "Custom_Server_Common.conf"), archiver);
    }

    // A missing file produces a WARNING log entry, and an IOException while archiving produces a
    // SEVERE entry that includes the exception; neither outcome stops the caller. Every file is
    // stored under the archive entry for "bin", which matches the folder it was read from.
    private void archiveTanukiConfFile(RealmServerInstanceContext context, File tanukiConfFile, Archiver archiver) {
        if (!tanukiConfFile.exists()) {
            context.getLogger().log(Level.WARNING, "Tanuki configuration file does not exist: {0}", tanukiConfFile.getAbsolutePath());
            return;
        }
        try {
            archiver.archive(tanukiConfFile, context.getArchiveEntryName("bin"));
        } catch (IOException e) {
            context.getLogger().log(Level.SEVERE,
                "Failed to package Tanuki configuration file: " + tanukiConfFile.getAbsolutePath(), e);
        }
    }
}
