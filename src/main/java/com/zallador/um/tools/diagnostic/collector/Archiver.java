package com.zallador.um.tools.diagnostic.collector;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Archiver for diagnostic output content
 */
public interface Archiver extends Closeable {

    /**
     * Opens the archiver. This method must be called prior to calling {@link #archive(File, String)}
     *
     * @throws IOException             If the archive operation cannot be opened
     * @throws IllegalStateException   If the archiver has already been opened
     */
    void open() throws IOException;


    /**
     * Archive the specified file(s) into the archive
     *
     * <p>Specified files and its content is included under entries starting with the specified entryName.</p>
     *
     * @param file the file(s) (or directory) to be included into the archive
     * @param entryName the base name to be used for the specified file or each file contained in the specified directory
     * @throws IOException in case of I/O error
     */
    void archive(File file, String entryName) throws IOException;

    /**
     * Close the archiver
     */
    void close();

}
