/*
 * Archives a single file found by a FileLocator. collect first locates the file, then archives it
 * under the context's entry name for entryPath. Locator errors abort collection only when
 * failOnLocatorFailure is set; otherwise they are logged and nothing is archived. A located file
 * that does not exist on disk, or an archiving IOException, always raises CollectorException.
 */
package com.zallador.um.tools.diagnostic.collector.collectors;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.Collector;
import com.zallador.um.tools.diagnostic.collector.CollectorContext;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.FileLocator;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.LocatorException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

public abstract class FileCollector<T extends CollectorContext> implements Collector<T> {
    private final FileLocator<T> fileLocator;
    /**
     * A relative entry name, which the context prefixes, for example with an instance's archive
     * root.
     */
    private final String entryPath;
    /**
     * Decides whether a locator failure aborts collection or only skips this collector.
     */
    private final boolean failOnLocatorFailure;

    public FileCollector(FileLocator<T> fileLocator, String entryPath, boolean failOnLocatorFailure) {
        this.fileLocator = fileLocator;
        this.entryPath = entryPath;
        this.failOnLocatorFailure = failOnLocatorFailure;
    }

    @Override
    public void collect(T context, Archiver archiver) throws CollectorException {
        File file;
        try {
            // locate the file we want to collect
            file = this.fileLocator.locate(context);
        } catch(LocatorException ex) {
            if (this.failOnLocatorFailure) {
                throw new CollectorException("Failed to locate files to collect, reason: " + ex.getMessage(), ex);
            }
            String message = "Cannot locate files to collect, reason: " + ex.getMessage();
            // The full stack trace is logged only when the logger accepts Level.ALL; otherwise
            // just the reason is logged at info level.
            if (context.getLogger().isLoggable(Level.ALL)) {
                context.getLogger().log(Level.ALL, message, ex);
            } else {
                context.getLogger().info(message);
            }
            return;
        }
        
        // check if the file really exists on the filesystem
        if (file.exists() == false) {
            throw new CollectorException("File does not exist: " + file.getAbsolutePath());
        }
        try {
            // The archive entry name comes from the context, so the same collector places files
            // under each context's own prefix.
            archiver.archive(file, context.getArchiveEntryName(entryPath));
        } catch (IOException ex) {
            throw new CollectorException("Failed to archive file: " + file.getAbsolutePath(), ex);
        }
    }
}
