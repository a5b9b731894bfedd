/*
 * Exports the realm configuration held in the instance's data directory to RealmConfig.xml in the
 * generated directory through nExportConfiguration, then archives that file under the "generated"
 * entry. The steps must run in order: any older file is deleted first, the export writes a new
 * one, and archiving runs only after the export has finished without an exception. Its
 * supportedModes list is empty.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zalvavio.nirvana.server.api.nExportConfiguration;
import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;

import java.io.File;
import java.io.IOException;
import java.net.URL;

@CollectorInfo(supportedModes = {})
public class RealmConfigCollector extends AbstractRealmServerInstanceCollector {

    private static final String REALM_CONFIG_FILE = "RealmConfig.xml";

    @Override
    public String getName() {
        return "realmconfig";
    }

    @Override
    public String getDescription() {
        return "Exports realm configuration from a non-running UM server instance.";
    }

    @Override
    public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {

        // The file name is fixed, so every run writes to the same location in the generated
        // directory.
        File exportConfigFile = new File(context.getGeneratedDir(), REALM_CONFIG_FILE);

        // If an existing file cannot be deleted, the run stops here, so an earlier export is never
        // archived as if it were new.
        if (exportConfigFile.exists() && !exportConfigFile.delete()) {
            throw new CollectorException("Failed to delete existing realm config file: " + exportConfigFile.getAbsolutePath());
        }

        try {
            // The target is handed over as a file: URL string, while the data directory is passed
            // as a plain absolute path.
            URL exportConfigFileUrl = exportConfigFile.toURI().toURL();
            nExportConfiguration export = new nExportConfiguration(exportConfigFileUrl.toString(), context.getDataDir().getAbsolutePath());
            export.exportAll();
        } catch (Exception ex) {
            throw new CollectorException("Failed to export realm configuration for instance: " + context.getName());
        }

        try {
            // Archiving uses the same "generated" entry name as other collectors that write
            // generated files.
            archiver.archive(exportConfigFile, context.getArchiveEntryName("generated"));
        } catch (IOException ex) {
            throw new CollectorException("Failed to archive file: " + exportConfigFile.getAbsolutePath());
        }
    }
}
