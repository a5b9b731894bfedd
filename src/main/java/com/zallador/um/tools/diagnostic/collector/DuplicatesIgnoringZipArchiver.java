/*
 * Writes files and directory trees into a single ZIP file and skips any entry name that has
 * already been written. open creates the output stream and the record of written names, archive
 * walks its input and passes each regular file to archiveFile, and close ends the stream. archive
 * throws IllegalStateException unless open has run and close has not since. Each entry name maps
 * to its source file, so a repeat from a different file is logged as a warning and a repeat of the
 * same canonical path only at FINER.
 */
package com.zallador.um.tools.diagnostic.collector;

import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * {@link Archiver} implementation generating a ZIP file, ignoring
 * duplicate archive entries.
 */
public class DuplicatesIgnoringZipArchiver implements Archiver {

    private static final int BUFFER_SIZE = 1024 * 8;
    private Logger logger;
    private File outputFile;
    private boolean isOpen;
    private ZipOutputStream zos;
    /**
     * Maps each written entry name to the file it came from, and open replaces it so each session
     * starts empty.
     */
    private Map<String, File> archived;

    public DuplicatesIgnoringZipArchiver(Logger logger, File outputFile) {
        if(logger == null) {
            throw new IllegalArgumentException("Logger must not be null");
        }
        if(outputFile == null) {
            throw new IllegalArgumentException("Output file must not be null");
        }
        this.logger = logger;
        this.outputFile = outputFile;
    }

    public void open() throws IOException, IllegalStateException {
        if (isOpen) {
            throw new IllegalStateException("Archiver is already opened");
        }
        this.archived = new HashMap<>();
        // FileOutputStream creates the output file or truncates an existing one.
        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
        isOpen = true;
    }

    @Override
    public void archive(File file, String entryName) throws IOException {
        assertOpen();
        // A single file becomes entryName plus separator plus its own name, so archive(a.txt, "x")
        // writes entry "x/a.txt" on Unix-like systems.
        if(file.isFile()) {
            // file
            String name = entryName + File.separator + file.getName();
            archiveFile(name, file);
        } else {
            // directory
            File[] files = file.listFiles();
            // listFiles returns null for a path that is not a readable directory, and such input
            // then adds nothing. Files keep the current prefix while subdirectories append their
            // own name, so a directory holding a.txt and sub/b.txt archived under "x" yields
            // "x/a.txt" and "x/sub/b.txt", without the top directory's own name.
            if(files != null) {
                for(File f : files) {
                    String newEntryName = entryName;
                    if(f.isDirectory()) {
                        newEntryName += File.separator + f.getName();
                    }
                    archive(f, newEntryName);
                }
            }
        }
    }

    private void archiveFile(String name, File file) throws IOException {
        if (!file.isFile()) {
            throw new IllegalArgumentException("Specified file is not a file: " + file.getAbsolutePath());
        }
        // Duplicates are detected by entry name alone, and the canonical paths only decide how
        // loudly the skip is logged.
        File alreadyArchived = archived.get(name);
        if (alreadyArchived != null) {
            if (!alreadyArchived.getCanonicalPath().equals(file.getCanonicalPath())) {
                // not the same path, warn the user
                logger.log(Level.WARNING, "Skipping archiving of file {0}, entry {1} already created using file {2}", new String[]{file.getCanonicalPath(), name, alreadyArchived.getCanonicalPath()});
            } else {
                // the same path, debug info
                logger.log(Level.FINER, "File already archived, skipping: {0} ", new String[]{file.getCanonicalPath()});
            }
            return;
        }
        ZipEntry ze = new ZipEntry(name);
        zos.putNextEntry(ze);
        // The name is recorded before the copy, so if copying fails partway the name still counts
        // as archived for later calls.
        this.archived.put(name, file);
        Files.copy(Paths.get(file.getAbsolutePath()), zos);

        zos.closeEntry();
    }

    public void assertOpen() throws IllegalStateException {
        if (!isOpen) {
            throw new IllegalStateException("Archiver is not opened");
        }
    }


    @Override
    public void close() {
        // Clearing the flag makes later archive calls throw until open is called again, which
        // truncates the output file and starts a fresh name map.
        this.isOpen = false;
        DiagnosticUtil.closeQuietly(zos);
    }
}
