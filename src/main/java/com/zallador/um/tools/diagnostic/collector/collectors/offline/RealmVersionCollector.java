/*
 * Writes the realm server version, as returned by DiagnosticUtil, into a text file under the
 * context's temp directory and then hands that file to the archiver; it runs only in offline mode.
 * The file's relative path mirrors the server lib directory, and the archive entry name is derived
 * from that same relative path. Any failure, including the collector's own checks, is rethrown as
 * a CollectorException whose message carries the cause's message.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.Collector;
import com.zallador.um.tools.diagnostic.collector.CollectorContext;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.Constants;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;

import java.io.File;
import java.nio.file.Files;

@CollectorInfo(supportedModes = {ExecutionMode.offline})
public class RealmVersionCollector implements Collector<CollectorContext> {
    public RealmVersionCollector() {
    }

    public String getName() {
        return "version";
    }

    public String getDescription() {
        return "Reads the version from a non-running UM server instance and stores it in a version file.";
    }

    public int getRank() {
        return 0;
    }

    public Class<CollectorContext> getContextType() {
        return CollectorContext.class;
    }

    public void collect(final CollectorContext context, final Archiver archiver) throws CollectorException {
        try {
            String version = DiagnosticUtil.getRealmServerVersion();
            context.getLogger().info("Universal Messaging realm version is: " + version);
            final String relPath = Constants.UNIVERSAL_MESSAGING_LIB_DIR;
            // The file is built under the temp directory rather than the install directory, at
            // <temp dir>/<lib dir>/nServer.jar_version.txt, while the archive entry name below
            // uses only relPath, the lib directory part.
            final File versionFile = new File(context.getTempDir(), relPath + File.separator + "nServer.jar_version" +
                    ".txt");
            // A file left from an earlier run is removed first, and if it cannot be deleted the
            // collector stops instead of writing over it.
            if (versionFile.exists()) {
                final boolean deleted = versionFile.delete();
                if (!deleted) {
                    throw new CollectorException("Failed to delete existing Universal Messaging realm version file: " +
                            versionFile.getAbsolutePath());
                }
            }
            // mkdirs() returns false when the directory already exists, so isDirectory() is
            // checked as well; only a parent that is missing and cannot be created fails this
            // check.
            final boolean created = versionFile.getParentFile().mkdirs() || versionFile.getParentFile().isDirectory();
            if (!created) {
                throw new CollectorException("Failed to create directory for Universal Messaging realm version file: " +
                        versionFile.getParentFile().getAbsolutePath());
            }
            // Save the version into the file
            Files.write(versionFile.toPath(), version.getBytes());
            // Now archive the version file
            archiver.archive(versionFile, context.getArchiveEntryName(relPath));
        } catch (Exception e) {
            // Because this catch takes every Exception, the CollectorExceptions thrown above are
            // wrapped a second time, and their text appears after "reason:" in the new message.
            throw new CollectorException("Failed to collect Universal Messaging realm version, reason:" + e
                    .getMessage(), e);
        }
    }
}
