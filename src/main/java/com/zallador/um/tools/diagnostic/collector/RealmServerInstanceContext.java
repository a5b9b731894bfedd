/*
 * Builds the diagnostic context for one realm server instance. The constructor reads
 * bin/Server_Common.conf and resolves the data directory from its DATADIR system property. It then
 * creates a generated-content directory under the instance's archive prefix and probes once
 * whether the server process is running. The admin connection is opened lazily on the first
 * getRealmNode or getRealmName call, by trying the non-shm interfaces from the data directory's
 * adapters file in priority order. close releases that connection and deletes the generated
 * directory, so collectors must finish writing generated content before close.
 */
package com.zallador.um.tools.diagnostic.collector;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;
import com.zallador.um.tools.diagnostic.collector.util.InterfaceComparator;
import com.zallador.um.tools.diagnostic.collector.util.TanukiUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The self-referential type parameter lets the collectors passed in be typed against this context
 * or a subclass of it.
 */
public class RealmServerInstanceContext<T extends RealmServerInstanceContext<T>> extends CollectorContext implements Closeable {
    /**
     * How long to wait for UM core to resolve the realm namespace and make it available on the client.
     */
    private static final int REALM_NAMESPACE_WAIT_TIME_MS = 60000;
    /**
     * Looked up as <data dir>/RealmSpecific/adapters.nst by loadAdaptersFile.
     */
    private static final String UM_ADAPTERS_FILE = "adapters.nst";
    /**
     * The %s placeholder receives the pid read from the lock file; the command output is later
     * searched for that pid and for "java".
     */
    private static final String WIN_PROCESS_INFO_CMD = "tasklist /nh /fi \"pid eq %s\"";
    private static final String UNIX_PROCESS_INFO_CMD = "ps -p %s";
    /**
     * Expected header version of the adapters file; any other value only logs a warning, and
     * reading continues with the same entry format.
     */
    private static final int CURRENT_VERSION = -5;
    
    private final String instanceName;
    private final File instanceDir;
    private final File instanceBinDir;
    private final File instanceDataDir;
    private final File generatedDir;
    private final String instanceArchiveEntryPrefix;
    /**
     * Wrapper configuration lines read once in the constructor; all property lookups use this
     * snapshot, so later edits to the file are not seen.
     */
    private List<String> wrapperConfLines;
    /**
     * Computed once during construction, so getPid and isRunning report the state at that moment
     * without re-probing.
     */
    private ProcessStatus processStatus;
    /**
     * Null until the first getRealmNode or getRealmName call; close resets it to null, so a later
     * call would connect again.
     */
    private RealmDetails realmDetails;
    /**
     * Cached after the first successful lookup; a failed lookup leaves it null and the next call
     * retries.
     */
    private String realmVersion;
    private String logsDuration = null;

    public RealmServerInstanceContext(Collection<Collector<T>> collectors, Logger logger, File workDir,
                                      String instanceName, File instanceDir, File outputDir) throws IOException {
        super(collectors, logger, workDir, outputDir);

        this.instanceName = instanceName;
        this.instanceDir = instanceDir;
        this.instanceBinDir = new File(instanceDir, "bin");

        // read the instance conf to get system properties
        wrapperConfLines = TanukiUtil.readTanukiConf(new File(instanceBinDir, "Server_Common.conf"));

        // read the instance data directory
        String dataDirProp = TanukiUtil.readSystemPropValue(wrapperConfLines, "DATADIR");
        // Without DATADIR the instance's own "data" subdirectory is used.
        if (dataDirProp == null) {
            logger.log(Level.WARNING, "No {0} system property configured for instance {1}, using default: {2}",
                    new String[] {"DATADIR", instanceName, "data"});
            instanceDataDir = new File(instanceDir, "data");
        } else {
            // A relative DATADIR is resolved against the bin directory, not the instance
            // directory; for example, "../data" under instance /um/inst gives
            // /um/inst/bin/../data.
            instanceDataDir = new File(dataDirProp).isAbsolute() ? new File(dataDirProp)
                    : new File(instanceBinDir, dataDirProp);
        }

        // Construction fails here because the lock file and the adapters file are both looked up
        // inside this directory.
        if (!instanceDataDir.exists()) {
            throw new IOException(String.format("Data directory for instance %s does not exist: %s", 
                    instanceName, instanceDataDir.getAbsolutePath()));
        }

        // set instance archive entry prefix
        instanceArchiveEntryPrefix = "UniversalMessaging" + File.separator + "server" + File.separator + instanceName;

        // create directory for collectors to store generated content
        generatedDir = new File(outputDir, instanceArchiveEntryPrefix + File.separator + "generated");
        // For instance "umserver" this is
        // <outputDir>/UniversalMessaging/server/umserver/generated, using the platform separator.
        if (!generatedDir.exists()) {
            if (!generatedDir.mkdirs()) {
                throw new IOException("Failed to create directory for generated diagnostic content for instance: "
                    + getName());
            }
        }
        // Must run after instanceDataDir is assigned, because the lock file path is derived from
        // the data directory.
        processStatus = loadProcessStatus();
    }

    public String getName() {
        return instanceName;
    }

    public File getDir() {
        return instanceDir;
    }

    public File getBinDir() {
        return instanceBinDir;
    }

    public File getDataDir() {
        return instanceDataDir;
    }
    
    @Override
    public File getGeneratedDir() {
        return generatedDir;
    }

    @Override
    public String getArchiveEntryName(String entryName) {
        // A null entry name yields the instance's root entry itself.
        if (entryName == null) {
            return instanceArchiveEntryPrefix;
        }
        
        // For example, "logs/server.log" becomes
        // UniversalMessaging/server/<instance>/logs/server.log.
        return instanceArchiveEntryPrefix + File.separator + entryName;
    }

    /**
     * Get the value of the system property configured for the system property name from instance configuration
     *
     * @param name name
     * @return value of system property
     */
    public String getSystemProperty(String name) {
        return TanukiUtil.readSystemPropValue(wrapperConfLines, name);
    }

    public String getTanukiProperty(String key, String defaultValue) {
        return TanukiUtil.readWrapperPropValue(wrapperConfLines, key, defaultValue);
    }

    private ProcessStatus getProcessStatus() {
        return this.processStatus;
    }

    /**
     * Null when no lock file exists or it could not be read.
     */
    public String getPid() {
        return this.getProcessStatus().getPid();
    }

    public boolean isRunning() {
        return this.getProcessStatus().isRunning();
    }

    @Override
    public String toString() {
        return getName();
    }

    public nRealmNode getRealmNode() throws IOException {
        // The first call may block for up to 60 seconds per connected interface while waiting on
        // the namespace, and throws IOException when no interface connects.
        if (this.realmDetails == null) {
            this.realmDetails = initRealmDetails();
        }

        return this.realmDetails.getRealmNode();
    }

    public String getRealmName() throws IOException {
        if (this.realmDetails == null) {
            this.realmDetails = initRealmDetails();
        }

        // The value stored as the realm name is the URL of the interface that connected.
        return this.realmDetails.getRealmName();
    }

    public String getRealmVersion() throws IOException, IllegalStateException {
        if (this.realmVersion == null) {
            this.realmVersion = DiagnosticUtil.getRealmServerVersion();
        }

        return this.realmVersion;
    }

    public String getLogsDuration() {
        return this.logsDuration;
    }

    public void initLogsDuration(String logsDuration) {
        // A null argument leaves any previously set duration unchanged.
        if (logsDuration != null) {
            this.logsDuration = logsDuration;
        }
    }

    @Override
    public void close() {
        if (this.realmDetails != null) {
            // The node is closed before the reference is dropped, so the admin connection does not
            // outlive the context.
            this.realmDetails.getRealmNode().close();
            this.realmDetails = null;
        }

        if (generatedDir != null) {
            // Removes everything collectors wrote into the generated directory.
            DiagnosticUtil.delete(getLogger(), generatedDir);
        }
    }

    private RealmDetails initRealmDetails() throws IOException {
        // Create the connection
        List<nDriverStatus> statuses = loadAdaptersFile(getDataDir());
        // sort interfaces by their priority
        Collections.sort(statuses, new InterfaceComparator());

        // The list is also empty when every entry in the adapters file failed to parse.
        if (statuses.size() == 0) {
            getLogger().warning("No interfaces configured for instance: " + getName());
            throw new IOException("No interfaces configured for instance: " + getName());
        }

        List<String> urls = new ArrayList<>(statuses.size());
        // Interfaces are tried in sorted priority order, and the first one that connects wins.
        for (nDriverStatus status : statuses) {
            try {
                // ignore shared memory interfaces
                if (status.getConfig().getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.shm) {
                    getLogger().log(Level.FINER, "Ignoring {0} protocol for instance: {1}", new String[] {
                        "shm", getName()
                    });
                    continue;
                }

                String url = status.getConfig().getURL();
                // The URL is recorded before connecting so that the final error message lists
                // every endpoint that was attempted.
                urls.add(url);
                nSessionAttributes attributes = new nSessionAttributes(url);
                nRealmNode node;
                // Adapters whose names start with nsps or nhps are given the tool's keystore and
                // truststore; both branches then connect with the same username and password.
                if (status.getConfig().getAdapter().startsWith("nsps") || status.getConfig().getAdapter().startsWith("nhps")) {
                    attributes.setKeystore(UMToolCommon.getKeystore(), UMToolCommon.getKeystorePasswd());
                    attributes.setTruststore(UMToolCommon.getTruststore(), UMToolCommon.getTruststore_passwd());
                    node = new nRealmNode(attributes, UMToolCommon.getUsername(), UMToolCommon.getPassword());
                } else {
                    node = new nRealmNode(attributes, UMToolCommon.getUsername(), UMToolCommon.getPassword());
                }
                // An unconnected node is closed and the next interface is tried.
                if (!node.isConnected()) {
                    node.close();
                    continue;
                }

                // A namespace timeout is only logged; the connected node is still returned.
                try {
                    // This adds wait for UM core to realise realm name space and make it available on client.
                    node.waitForEntireNameSpace(REALM_NAMESPACE_WAIT_TIME_MS);
                } catch (Exception ex) {
                    // Just log, don't crash the tool
                    getLogger().log(Level.WARNING, String.format("Timeout (%d ms) reached waiting for realm namespace to be resolved", REALM_NAMESPACE_WAIT_TIME_MS), ex);
                }

                return new RealmDetails(url, node);
            } catch (nIllegalArgumentException ex) {
                // A malformed URL is logged, and the loop moves on to the next interface.
                getLogger().log(Level.WARNING, "Invalid interface url {0} for instance {1}.",
                        new String[] {status.getConfig().getURL(), getName()});
            } catch (nBaseAdminException ex) {
                // An authorization failure is logged, and the next interface is still tried.
                getLogger().log(Level.WARNING, "User {0} is not authorized for admin functions of instance {1}.",
                        new String[] {UMToolCommon.getUsername(), getName()});
            }
        }

        // Reached when no interface connected; the URLs are joined with newlines, and shm
        // interfaces are absent because they were never added.
        throw new IOException(String.format("Cannot establish admin connection to instance %s using any of the following endpoints: %s",
                getName(), String.join("\n", urls)));
    }

    private ProcessStatus loadProcessStatus() throws IOException {
        String pid;
        boolean isRunning;

        // nConstants derives the lock-file location from the data directory's absolute path.
        File newLockFileRef = nConstants.getNewLockFileRef(this.getDataDir().getAbsolutePath());
        if (!newLockFileRef.exists()) {
            getLogger().finer("No pid file found, assuming realm server instance is not running: "
                    + newLockFileRef.getAbsolutePath());
            return new ProcessStatus(null, false);
        }

        try {
            // The first line of the lock file is taken as the pid.
            pid = readPID(newLockFileRef);
        } catch (IOException exception) {
            getLogger().warning("Failed to read pid file: " + newLockFileRef.getAbsolutePath());
            return new ProcessStatus(null, false);
        }

        String command;
        if (DiagnosticUtil.isWindowsOS()) {
            command = String.format(WIN_PROCESS_INFO_CMD, pid);
        } else {
            command = String.format(UNIX_PROCESS_INFO_CMD, pid);
        }

        String output = DiagnosticUtil.executeProcess(getLogger(), command, null)
                .getOutput();

        // The process counts as running only if the listing mentions both the pid text and "java";
        // for example, pid 4321 with ps output "4321 ... java" gives true.
        isRunning = pid != null && output != null && output.contains(pid) && output.contains("java");
        return new ProcessStatus(pid, isRunning);
    }

    private List<nDriverStatus> loadAdaptersFile(File dataDir) throws IOException {
        // Mixes a literal "/" with File.separator; both are accepted as separators by java.io.File
        // on Windows.
        File adaptersFile = new File(dataDir + "/RealmSpecific" + File.separator + UM_ADAPTERS_FILE);
        if (!adaptersFile.exists()) {
            throw new IOException("Adapters configuration file does not exist: " + adaptersFile.getAbsolutePath());
        }

        List<nDriverStatus> statuses = new ArrayList<>();
        FileInputStream fileStream = null;
        fEventInputStream eventStream = null;
        try {
            fileStream = fFile.openFileInputStream(adaptersFile);
            eventStream = fStreamFactory.createInputStream(fileStream);
            // read header
            int version = eventStream.readInt();
            int count = eventStream.readInt();

            if (version != CURRENT_VERSION) {
                getLogger().warning("Detected older version of adapter file: " + adaptersFile.getAbsolutePath());
            }
            // An entry that fails to parse is logged and skipped, so the returned list can hold
            // fewer than count entries.
            for (int i = 0; i < count; i++) {
                try {
                    fDriverConfig config = fStreamHelper.read(eventStream);
                    statuses.add(new nDriverStatus(config));
                } catch (Exception ex) {
                    getLogger().log(Level.WARNING, "Failed to read driver config entry from adapter file: "
                            + adaptersFile.getAbsolutePath());
                }
            }

            return statuses;
        } finally {
            // The event stream is closed before the file stream it wraps; closeQuietly keeps a
            // close failure from masking the result.
            DiagnosticUtil.closeQuietly(eventStream);
            DiagnosticUtil.closeQuietly(fileStream);
        }
    }

    /**
     * Returns null when the file is empty, since readLine yields null at end of stream.
     */
    private static String readPID(File pidFile) throws IOException {
        String output;
        try (FileReader fileReader = new FileReader(pidFile)) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(fileReader);
                output = reader.readLine();
            } finally {
                DiagnosticUtil.closeQuietly(reader);
            }
        }

        return output;
    }

    /**
     * Immutable snapshot taken once during construction; pid may be null while isRunning is false.
     */
    private static class ProcessStatus {
        private final String pid;
        private final boolean isRunning;

        public ProcessStatus(String pid, boolean isRunning) {
            this.pid = pid;
            this.isRunning = isRunning;
        }

        public String getPid() {
            return pid;
        }

        public boolean isRunning() {
            return isRunning;
        }
    }

    /**
     * Pairs the connected node with the interface URL, which getRealmName exposes as the realm
     * name.
     */
    private static class RealmDetails {
        private final String realmName;
        private final nRealmNode realmNode;

        RealmDetails(String realmName, nRealmNode realmNode) {
            this.realmName = realmName;
            this.realmNode = realmNode;
        }

        String getRealmName() {
            return realmName;
        }

        nRealmNode getRealmNode() {
            return realmNode;
        }
    }
}
