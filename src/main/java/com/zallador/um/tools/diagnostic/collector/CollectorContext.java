package com.zallador.um.tools.diagnostic.collector;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * diagnostic collector context common for all collectors
 *
 * @param <SELF> the type of this object, avoiding multiple inheritance for methods referring to
 *  the super class
 */
public class CollectorContext<SELF extends CollectorContext<SELF>> {

    /**
     *  Set of collectors
     */
    private Set<Collector<SELF>> collectors;
    /**
     * Root directory of the installation
     */
    private final File installDir;

    /**
     * Temporary directory which can be used for generating content. Collectors are allowed to use this
     * directory to create temporary files required for their collections
     */
    private final File tempDir;

    /**
     * generated directory
     */
    private final File generatedDir;

    /**
     * Logger
     */
    private final Logger logger;

    /**
     * Constructor
     *
     * @param collectors the collectors of this context, copied into an unmodifiable set
     * @param logger logger to use for logging
     * @param installDir directory to base the resolving of paths
     * @param tempDir directory for the generated files
     */
    public CollectorContext(Collection<Collector<SELF>> collectors, Logger logger, File installDir, File tempDir) throws IOException {
        this.collectors = Collections.unmodifiableSet(new HashSet<>(collectors));
        this.installDir = installDir;
        this.tempDir = tempDir;
        this.logger = logger;

        this.generatedDir = new File(tempDir, Constants.GENERATED_DIR_NAME);
        if (!generatedDir.exists()) {
            // attempt to create the directory here
            boolean created = generatedDir.mkdirs();
            if (!created) {
                throw new IOException("Failed to create directory for generated diagnostic content: " + generatedDir.getAbsolutePath());
            }
        }
    }

    public Set<Collector<SELF>> getCollectors() {
        return collectors;
    }

    public File getInstallDir() {
        return installDir;
    }

    public File getTempDir() {
        return tempDir;
    }

    public File getGeneratedDir() {
        return generatedDir;
    }

    public Logger getLogger(){
        return this.logger;
    }

    /**
     * Translates the normalised entry name into archive-entry related path
     * representation
     *
     * @param normalisedEntryName the normalised name
     * @return the translated name
     */
    public String getArchiveEntryName(String normalisedEntryName) {
        return normalisedEntryName;
    }
}
