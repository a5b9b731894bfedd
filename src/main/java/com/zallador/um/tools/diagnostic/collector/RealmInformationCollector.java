package com.zallador.um.tools.diagnostic.collector;

import com.zalvavio.foundation.utils.StringUtils;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;
import com.zallador.um.tools.diagnostic.collector.util.Version;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.reflections.Reflections;

/**
 * Command-line tool that allows to collect diagnostic data from an UM realm server.
 */
public class RealmInformationCollector implements UMToolInterface {

    public static final String OUTPUT_FILE_ARG = "outputfile";
    public static final String INSTANCE_ARG = "instance";
    public static final String ALL_INSTANCES_PLACEHOLDER = "*"; // specifies that information from all available instances is to be collected
    public static final String MODE_ARG = "mode";
    public static final String EXCLUDE_COLLECTOR_ARG = "exclude";
    public static final String INCLUDE_COLLECTOR_ARG = "include";
    public static final String LOGS_DURATION = "logsduration";

    // Package name to scan for UM realm information collectors
    private Reflections reflections = new Reflections("com.zallador.um.tools.diagnostic.collector.collectors");

    private File installDir;
    private File outputFile;
    private File outputTempDir;
    private Version realmServerVersion  = Version.EMPTY_VERSION;
    private ExecutionMode mode;
    private Set<RealmServerInstanceContext> instances;
    private Logger logger;
    private List<Collector<CollectorContext>> genericCollectors;
    private List<Collector<RealmServerInstanceContext>> realmServerCollectors;

    @Override
    public String getToolName() {
        return "RealmInformationCollector";
    }

    @Override
    public String getToolDescription() {
        return "Collects diagnostic information from an Universal Messaging realm server installation and stores it in a zip archive.";
    }

    @Override
    public String[] getToolExamples() {
        return new String[]{
            getToolName() + " -" + MODE_ARG + "=" + ExecutionMode.offline + " -" + INSTANCE_ARG + "=umserver",
            getToolName() + " -" + MODE_ARG + "=" + ExecutionMode.offline + " -" + INSTANCE_ARG + "=umserver -" + INCLUDE_COLLECTOR_ARG + "=data,heapdumps",
            getToolName() + " -" + MODE_ARG + "=" + ExecutionMode.offline + " -" + INSTANCE_ARG + "=" + ALL_INSTANCES_PLACEHOLDER,
            getToolName() + " -" + MODE_ARG + "=" + ExecutionMode.live + " -" + INSTANCE_ARG + "=umserver,umserver2 -" + INCLUDE_COLLECTOR_ARG + "=heapdump",
            getToolName() + " -" + MODE_ARG + "=" + ExecutionMode.live + " -" + INSTANCE_ARG + "=umserver,umserver2 -" + EXCLUDE_COLLECTOR_ARG + "=jaas,plugins",
            getToolName() + " -" + MODE_ARG + "=" + ExecutionMode.live + " -" + INSTANCE_ARG + "=umserver,umserver2 -" + OUTPUT_FILE_ARG + "=/path/to/outputfile.zip",
            getToolName() + " -" + MODE_ARG + "=" + ExecutionMode.live + " -" + INSTANCE_ARG + "=" + ALL_INSTANCES_PLACEHOLDER + " -" + INCLUDE_COLLECTOR_ARG + "=logs -" + LOGS_DURATION + "=2d4h",
            getToolName() + " -" + MODE_ARG + "=" + ExecutionMode.live + " -" + INSTANCE_ARG + "=umserver -" + INCLUDE_COLLECTOR_ARG + "=clientinfo, consumerinfo"
        };
    }

    @Override
    public String getToolCategory() {
        return "13. Diagnostic tools";
    }

    @Override
    public String[] getToolArgumentsRequired() {
        return new String[]{MODE_ARG, INSTANCE_ARG};
    }

    @Override
    public String[] getToolArgumentsOptional() {
        return new String[]{OUTPUT_FILE_ARG, EXCLUDE_COLLECTOR_ARG, INCLUDE_COLLECTOR_ARG, LOGS_DURATION};
    }

    @Override
    public String getNormalisedParameter(String parameter) {
        if (MODE_ARG.equalsIgnoreCase(parameter)) {
            return MODE_ARG;
        } else if (OUTPUT_FILE_ARG.equalsIgnoreCase(parameter)) {
            return OUTPUT_FILE_ARG;
        } else if (INSTANCE_ARG.equalsIgnoreCase(parameter)) {
            return INSTANCE_ARG;
        } else if (EXCLUDE_COLLECTOR_ARG.equalsIgnoreCase(parameter)) {
            return EXCLUDE_COLLECTOR_ARG;
        } else if (INCLUDE_COLLECTOR_ARG.equalsIgnoreCase(parameter)) {
            return INCLUDE_COLLECTOR_ARG;
        } else if (LOGS_DURATION.equalsIgnoreCase(parameter)) {
            return LOGS_DURATION;
        }
        return parameter;
    }

    @Override
    public String getParameterDescription(String parameter) {
        if (MODE_ARG.equalsIgnoreCase(parameter)) {
            // in order to show complete readable list as part of parameter description, we need to get all collectors in advance
            // for that we need to read realm server version (if there is any available installation present)
            try {
                initInstallDir();
                initRealmServerVersion();
            } catch (nUMToolMustTerminateException ex) {
                // if realm server version could not be identified, then collectors requiring specific UM version will be missing in the list
                getLogger().severe("Failed to identify Universal Messaging version, some collectors might not be listed.");
            }
            // collectors that are enabled in the selected mode (i.e. need not be explicitly included to apply)
            EnabledByDefaultCollectorFilter defaultFilter = new EnabledByDefaultCollectorFilter(getLogger(), true);
            // collectors that are disabled in the selected mode (i.e. need to be explicitly included in order to apply)
            EnabledByDefaultCollectorFilter nonDefaultFilter = new EnabledByDefaultCollectorFilter(getLogger(), false);
            
            List<Collector<CollectorContext>> allLiveCollectors = getCollectors(ExecutionMode.live, null, null);
            List<Collector<CollectorContext>> liveCollectorsEnabledByDefault = filter(allLiveCollectors, defaultFilter);
            List<Collector<CollectorContext>> liveCollectorsDisabledByDefault = filter(allLiveCollectors, nonDefaultFilter);

            List<Collector<CollectorContext>> allOfflineCollectors = getCollectors(ExecutionMode.offline, null, null);
            List<Collector<CollectorContext>> offlineCollectorsEnabledByDefault = filter(allOfflineCollectors, defaultFilter);
            List<Collector<CollectorContext>> offlineCollectorsDisabledByDefault = filter(allOfflineCollectors, nonDefaultFilter);

            return "Operating mode, either '" + ExecutionMode.offline + "' or '" + ExecutionMode.live + "'. \n"
                    + "If '" + ExecutionMode.offline + "' is specified, the tool will assert that all instances to collect information from are not running. \n"
                    + "If '" + ExecutionMode.live + "' is specified, the tool will assert that all instances are running. The chosen mode determines what information is collected. \n"
                    + "In live mode certain Universal Messaging directories/files are not collected, because reading them may cause failures on the server. \n"
                    + "For example, if the content of the data directory is needed, it can be collected only in offline mode. \n\n"
                    + "The following collectors will be executed by default in " + ExecutionMode.live + " mode: \n" + getCollectorsDescription(liveCollectorsEnabledByDefault) + "\n\n"
                    + "Collectors not enabled per default in " + ExecutionMode.live + " mode (need to be explicitly included): \n" + getCollectorsDescription(liveCollectorsDisabledByDefault) + "\n\n"
                    + "The following collectors will be executed by default in " + ExecutionMode.offline + " mode: \n" + getCollectorsDescription(offlineCollectorsEnabledByDefault) + "\n\n"
                    + "Collectors not enabled per default in " + ExecutionMode.offline + " mode (need to be explicitly included): \n" + getCollectorsDescription(offlineCollectorsDisabledByDefault) + "\n";
        } else if (OUTPUT_FILE_ARG.equalsIgnoreCase(parameter)) {
            return "The directory or file to write generated archive to. If a directory is specified, it must exist. \n"
                    + "If a file is specified and it is already present, the tool will fail. \n"
                    + "If this argument is omitted, the tool will generate the archive in the current working directory.";
        } else if (EXCLUDE_COLLECTOR_ARG.equalsIgnoreCase(parameter)) {
            return "Specifies a comma-separated list of collector names to exclude. See '" + MODE_ARG + "' for list of available collectors.";
        } else if (INCLUDE_COLLECTOR_ARG.equalsIgnoreCase(parameter)) {
            return "Specifies a comma-separated list of collector names to include. See '" + MODE_ARG + "' for list of available collectors.";
        } else if (INSTANCE_ARG.equalsIgnoreCase(parameter)) {
            return "Specifies a comma-separated list of realm server instance names to collect information from. \n"
                    + "Specify '" + ALL_INSTANCES_PLACEHOLDER + "' to include all available instances.";
        } else if (LOGS_DURATION.equalsIgnoreCase(parameter)) {
            return "Specifies the desired duration to collect logs. Specify the duration in days or/and hours.\n";
        }
        return "Unknown parameter";
    }

    /**
     * Initialise the tool with args
     *
     * @param args the arguments given on the command line
     * @param logger the logger
     * @throws Exception thrown when failure occurs
     */
    @Override
    public void initialise(Map<String, String> args, Logger logger) throws Exception {
        final String argsText = args.toString();
        this.logger = logger;
        this.logger.fine("Initialised " + getToolName() + " with: " + argsText);

        initInstallDir();
        initRealmServerVersion();

        initMode(args);
        initOutput(args);
        initCollectors(args);
        initInstances(args);

        // any argument left over was not consumed by the initialisers above
        if (!args.isEmpty()) {
            int error = ErrorCodes.InvalidArgumentKeyword;
            System.err.println(ErrorCodes.getErrorContext(error, args.entrySet().iterator().next().getKey()));
            UMToolCommon.exit(error);
        }
    }

    private void initInstallDir() throws nUMToolMustTerminateException {
        String installDirEnv = System.getenv("INSTALL_DIR");
        if (installDirEnv == null) {
            getLogger().log(Level.SEVERE, "No ''{0}'' environment variable available, cannot identify ZallaDor installation directory", new String[]{"INSTALL_DIR"});
            UMToolCommon.exit(33);
        }
        if (DiagnosticUtil.isWindowsOS()) {
            installDirEnv = DiagnosticUtil.unquote(installDirEnv);
        }
        this.installDir = new File(installDirEnv);
        if (!this.installDir.exists()) {
            getLogger().log(Level.SEVERE, "Specified installation directory does not exist: " + installDir.getAbsolutePath());
            UMToolCommon.exit(ErrorCodes.FileNotFound);
        }
        getLogger().finer("Identified ZallaDor installation directory: " + installDir.getAbsolutePath());
    }

    private void initRealmServerVersion() throws nUMToolMustTerminateException {
        // check if UM installation directory exists
        File umDir = new File(installDir, "UniversalMessaging" + File.separator + "server");
        if (!umDir.exists()) {
            getLogger().log(Level.SEVERE, umDir.getAbsolutePath() + " directory is not present in the current installation (" + this.installDir.getAbsolutePath() + "). Check if the Universal Messaging realm server component is installed correctly.");
            UMToolCommon.exit(4);
        }
        
        try {
            if("BuildIdentifier".equals(DiagnosticUtil.getRealmServerVersion())){
                this.realmServerVersion = Version.parseVersion("10.15.0.0");
            }else{
                this.realmServerVersion = Version.parseVersion(DiagnosticUtil.getRealmServerVersion());
            }              
            getLogger().info("Universal Messaging server version in current installation: " + this.realmServerVersion);
        } catch (NumberFormatException nfe) {
            getLogger().log(Level.WARNING, "Version format is incorrect: " + DiagnosticUtil.getRealmServerVersion());
        } catch (Exception ex) {
            getLogger().log(Level.WARNING, "Failed to identify Universal Messaging realm server version in current installation directory (" + this.installDir.getAbsolutePath() + "). Some collectors might not be available for usage.", ex);
        }
    }

    /**
     * Initialises the realm server instance(s) to gather information from
     *
     * @param args - user args
     * @throws IOException
     * @throws nUMToolMustTerminateException
     */
    private void initInstances(Map<String, String> args) throws IOException, nUMToolMustTerminateException {
        String instancesText = args.remove(INSTANCE_ARG);

        if (instancesText == null || instancesText.trim().length() == 0) {
            logger.log(Level.SEVERE, "Instance argument ({0}) is required", INSTANCE_ARG);
            UMToolCommon.exit(ErrorCodes.InsufficientCommandLineArguments);
        }
        // identify available realm server instances
        Set<String> availableInstances = DiagnosticUtil.getRealmServerInstanceNames(installDir);
        if (availableInstances.size() == 0) {
            logger.severe("No UM instances found in specified installation directory: " + installDir.getAbsolutePath());
            UMToolCommon.exit(31);
        }
        logger.log(Level.INFO, "The following instances are found in installation:");
        for (String availableInstance : availableInstances) {
            logger.log(Level.INFO, availableInstance);
        }
        // instances to work with
        Set<String> foundInstances = new HashSet<>(StringUtils.splitToList(instancesText, ","));
        // if user has requested information from all instances, then use every available instance
        if (foundInstances.contains(ALL_INSTANCES_PLACEHOLDER)) {
            foundInstances = availableInstances;
            logger.info("Collecting information from all instances: " + String.join(", ", foundInstances));
        } else {
            // check if user requested instances are present in the installation
            Set<String> invalidInstances = new HashSet<>();
            for (String instance : foundInstances) {
                if (!availableInstances.contains(instance)) {
                    invalidInstances.add(instance);
                }
            }
            if (invalidInstances.size() > 0) {
                logger.log(Level.SEVERE, "The following instances were specified, but not found in installation: {0}", String.join(",", invalidInstances));
                UMToolCommon.exit(ErrorCodes.IllegalArgument);
            }
        }
        this.instances = new HashSet<>(foundInstances.size());
        File uniMessagingServerDir = new File(this.installDir, "UniversalMessaging" + File.separator + "server");
        String logsDuration = args.remove(LOGS_DURATION);
        for (String instanceName : foundInstances) {
            File instanceDir = new File(uniMessagingServerDir, instanceName);
            RealmServerInstanceContext instanceContext = new RealmServerInstanceContext(this.realmServerCollectors, logger, this.installDir, instanceName, instanceDir, this.outputTempDir);
            instanceContext.initLogsDuration(logsDuration);
            this.instances.add(instanceContext);
        }

        // It is important to assert run status of instances, because some action may not be performed on running instance
        // for example: copying of data directory may cause permission-related failures and is not recommended to perform on active instance
        if (this.mode == ExecutionMode.live) {
            List<RealmServerInstanceContext> notRunning = getRealmInstances(this.instances, false);
            if (notRunning.size() > 0) {
                logger.log(Level.SEVERE, "Live mode is specified, but the following instances are not running: {0}", StringUtils.join(",", notRunning));
                UMToolCommon.exit(ErrorCodes.IllegalArgument);
            }
        } else if (this.mode == ExecutionMode.offline) {
            List<RealmServerInstanceContext> running = getRealmInstances(this.instances, true);
            if (running.size() > 0) {
                logger.log(Level.SEVERE, "Offline mode is specified, but the following instances are running: {0}", StringUtils.join(",", running));
                UMToolCommon.exit(ErrorCodes.IllegalArgument);
            }
        }
    }

    /**
     * Initialises the collector mode, see {@link ExecutionMode} for possible modes
     *
     * @param args - user args
     * @throws nUMToolMustTerminateException
     */
    private void initMode(Map<String, String> args) throws nUMToolMustTerminateException {
        String modeText = args.remove(MODE_ARG);
        if (modeText == null || modeText.trim().length() == 0) {
            logger.log(Level.SEVERE, "Mode argument ({0}) is required", MODE_ARG);
            UMToolCommon.exit(ErrorCodes.InsufficientCommandLineArguments);
        }
        try {
            this.mode = ExecutionMode.valueOf(modeText);
        } catch (IllegalArgumentException ex) {
            logger.log(Level.SEVERE, "Invalid value for {0} argument: {1}. Valid values are: {2}", new String[]{MODE_ARG, modeText, StringUtils.join(",", ExecutionMode.values())});
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }
    }

    /**
     * Initialise the destination output file. If the destination is set to a directory, then a unique file name will be generated and created inside that
     * directory. If the destination is a file, it must not exist.
     *
     * @throws IOException
     * @throws nUMToolMustTerminateException
     */
    private void initOutput(Map<String, String> args) throws IOException, nUMToolMustTerminateException {
        String outputName = args.remove(OUTPUT_FILE_ARG);
        if (outputName != null) {
            this.outputFile = new File(outputName);
            if (outputFile.isDirectory()) {
                this.outputFile = new File(outputFile, generateArchiveName());
            }
        } else {
            // if output file is not specified, then create in current working directory.
            this.outputFile = new File(generateArchiveName());
        }
        if (this.outputFile.exists()) {
            this.logger.severe("Specified outputfile already exists, cannot proceed: " + outputFile.getAbsolutePath());
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }
        File outputDir = this.outputFile.getAbsoluteFile().getParentFile();
        if (outputDir != null && !outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                this.logger.severe("Failed to create directory for output file: " + outputFile.getParentFile().getAbsolutePath());
                UMToolCommon.exit(31);
            }
        }
        // create temporary directory used for storing content to be archived & cleaned up afterwards
        outputTempDir = DiagnosticUtil.createTempDirectory(outputDir, this.installDir.getCanonicalFile().getName() + "_" + this.mode + "_");
    }

    /**
     * Initialise the Collectors to be used and eliminates the excluded collectors for the list, see {@link Collector} for possible collectors
     *
     * @param args - user args
     */
    private void initCollectors(Map<String, String> args) throws nUMToolMustTerminateException {
        String excludeArg = args.remove(EXCLUDE_COLLECTOR_ARG);
        Set<String> excludeCollectors = new HashSet<>();
        if (excludeArg != null) {
            excludeCollectors.addAll(StringUtils.splitToList(excludeArg, ","));
        }
        String includeArg = args.remove(INCLUDE_COLLECTOR_ARG);
        Set<String> includeCollectors = new HashSet<>();
        if (includeArg != null) {
            for (String includeCollector : StringUtils.splitToList(includeArg, ",")) {
                if (excludeCollectors.contains(includeCollector)) {
                    logger.log(Level.SEVERE, "Collector {0} cannot be both included and excluded", new String[]{includeCollector});
                    UMToolCommon.exit(ErrorCodes.IllegalArgument);
                }
                includeCollectors.add(includeCollector);
            }
        }
        IncludeExcludeCollectorFilter includeExcludeFilter = new IncludeExcludeCollectorFilter(getLogger(), includeCollectors, excludeCollectors);
        this.genericCollectors = getCollectors(this.mode, CollectorContext.class, includeExcludeFilter);
        this.realmServerCollectors = getCollectors(this.mode, RealmServerInstanceContext.class, includeExcludeFilter);
        // check if there were any include/exclude patterns that did not match any collectors
        for (String unusedIncludePattern : includeExcludeFilter.getUnusedIncludes()) {
            logger.log(Level.WARNING, "Include statement ''{0}'' did not match any collector, ignoring it", unusedIncludePattern);
        }
        for (String unusedExcludePattern : includeExcludeFilter.getUnusedExcludes()) {
            logger.log(Level.WARNING, "Exclude statement ''{0}'' did not match any collector, ignoring it", unusedExcludePattern);
        }
    }

    /**
     * Runs the generic collectors and then the instance-specific collectors for every instance, writing the results to the output archive
     */
    @Override
    public void execute() throws Exception {
        // first execute generic collectors
        Archiver archiver = null;
        List<String> failures = new ArrayList<>();
        try {
            archiver = new DuplicatesIgnoringZipArchiver(logger, this.outputFile);
            archiver.open();

            CollectorContext contextGeneric = new CollectorContext(this.genericCollectors, logger, this.installDir, this.outputTempDir);
            if (this.genericCollectors.size() > 0) {
                logger.log(Level.INFO, "\nCollecting non-realm information");
            }
            for (Collector collector : this.genericCollectors) {
                try {
                    logger.log(Level.INFO, "Executing collector ''{0}''", collector.getName());
                    collector.collect(contextGeneric, archiver);
                } catch (CollectorException ce) {
                    // in order to allow that same action performed for multiple instances is 'attempted' as many times as many
                    // instances we have requested information from, we catch and re-throw this exception at the end
                    String failMessage = String.format("Failed to execute '%s' collector, reason: %s", collector.getName(), ce.getMessage());
                    logger.log(Level.SEVERE, failMessage, ce);
                    failures.add(failMessage);
                }
            }

            // then execute instance-specific collectors
            for (RealmServerInstanceContext instance : this.instances) {
                try {
                    logger.log(Level.INFO, "\nCollecting information from instance ''{0}''", instance.getName());
                    for (Collector collector : this.realmServerCollectors) {
                        try {
                            logger.log(Level.INFO, "Executing collector ''{0}''", collector.getName());
                            collector.collect(instance, archiver);
                        } catch (CollectorException ce) {
                            // in order to allow that same action performed for multiple instances is 'attempted' as many times as many
                            // instances we have requested information from, we catch and re-throw this exception at the end
                            String failMessage = String.format("Failed to execute '%s' collector, reason: %s", collector.getName(), ce.getMessage());
                            logger.log(Level.SEVERE, failMessage, ce);
                            failures.add(failMessage);
                        }
                    }
                } finally {
                    DiagnosticUtil.closeQuietly(instance);
                }
            }

            logger.info("\nCollected information written to: " + outputFile.getAbsolutePath());
            // check if there were any execution failures during collector execution
            if (failures.size() > 0) {
                String failMessage = "Collector failure(s): \n" + String.join("\n", failures);
                throw new CollectorException(failMessage);
            }
        } finally {
            // close archive resources
            DiagnosticUtil.closeQuietly(archiver);
        }
    }

    @Override
    public void close() throws Exception {
        if (outputTempDir != null) {
            DiagnosticUtil.delete(logger, outputTempDir);
        }
    }

    private String generateArchiveName() throws IOException {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return this.installDir.getCanonicalFile().getName() + "_" + this.mode + "_" + df.format(new Date()) + ".zip";
    }

    /**
     * Gets list of {@link Collector}-s that will be used for collecting diagnostic information from the specified UM installation, in the specified mode.
     * Each such collector must support specific UM version (annotated by {@link CollectorInfo} annotation) in order to be applicable for the UM installation.
     * Different criteria for collector inclusion/exclusion from the list can be specified by the supported {@link CollectorFilter} implementations.
     *
     * @param mode Execution mode. See {@link Collector} for more details.
     * @param contextClass Context type. Optional - can be used to only get collectors working in specific context. May be null.
     * @param collectorFilter Collector filters. May be null.
     * @return List of applicable collectors (based on their supported UM version) for UM installation (identified by {@link #installDir}) and specified
     * mode
     */
    <T extends CollectorContext> List<Collector<T>> getCollectors(ExecutionMode mode, Class<T> contextClass, CollectorFilter collectorFilter) {
        Set<Class<? extends Collector>> collectorClasses = reflections.getSubTypesOf(Collector.class);
        Map<String, Collector<T>> collectors = new HashMap<>(collectorClasses.size());
        for (Class<? extends Collector> collectorClass : collectorClasses) {
            if (Modifier.isAbstract(collectorClass.getModifiers())) { // skip abstract base classes - they do not provide collector logic :)
                continue;
            }
            CollectorInfo info = collectorClass.getAnnotation(CollectorInfo.class);
            if (info == null) {
                getLogger().log(Level.WARNING, "Ignoring collector class {0} as it does not contain any {1} annotation", new String[]{collectorClass.getName(), CollectorInfo.class.getName()});
                continue;
            }
            if (!Arrays.asList(info.supportedModes()).contains(mode)) {
                getLogger().log(Level.FINEST, "Ignoring collector class {0} as it does not support {1} mode", new String[]{collectorClass.getName(), mode.toString()});
                continue;
            }
            try {
                Collector<T> collector = collectorClass.newInstance();
                // if specified, check if this collection corresponds to the specified context
                if (contextClass != null && !contextClass.equals(collector.getContextType())) {
                    continue;
                }
                if (collectorFilter != null) {
                    if (!collectorFilter.accept(collector)) {
                        continue;
                    }
                }
                Version requiredVersion = Version.parseVersion(info.requiredVersion());
                if (Version.EMPTY_VERSION.compareTo(requiredVersion) != 0) {
                    if (Version.EMPTY_VERSION.compareTo(this.realmServerVersion) == 0) {
                        getLogger().log(Level.WARNING, "The Universal Messaging version in current installation could not be identified, collector ''{0}'' not available in " + mode + " mode as it requires Universal Messaging version ''{1}'' or greater", new Object[]{collector.getName(), requiredVersion});
                        continue;
                    } else if (this.realmServerVersion.compareTo(requiredVersion) < 0) {
                        getLogger().log(Level.WARNING, "Collector ''{0}'' not available in " + mode + " mode as it requires Universal Messaging version ''{1}'' or greater", new Object[]{collector.getName(), requiredVersion, this.realmServerVersion});
                        continue;
                    }
                }
            
                // Only a single collector with the same name should be present
                String collectorName = collector.getName();
                Collector existing = collectors.get(collectorName);
                if (existing != null){
                    throw new IllegalArgumentException("Collector '" + collectorName + "' already exists: " + existing);
                }
                collectors.put(collectorName, collector);
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "Failed to register collector: " + collectorClass.getName() + ", reason: " + ex.getMessage(), ex);
            }
        }
        List<Collector<T>> collectorList = new ArrayList(collectors.values());
        Collections.sort(collectorList, new CollectorComparator<T>());

        return collectorList;
    }

    static <T extends CollectorContext> String getCollectorsDescription(List<Collector<T>> collectors) {
        StringBuilder desc = new StringBuilder();
        for (Collector<T> collector : collectors) {
            if (desc.length() > 0) {
                desc.append('\n');
            }
            desc.append(" ").append(String.format("%-13s", collector.getName())).append(" - ").append(collector.getDescription());
        }
        return desc.toString();
    }

    /**
     * Comparator for sorting collectors
     */
    static class CollectorComparator<T extends CollectorContext> implements Comparator<Collector<T>>, Serializable {

        @Override
        public int compare(Collector<T> t, Collector<T> t1) {
            if (t.getRank() > t1.getRank()) {
                return 1;
            } else if (t1.getRank() > t.getRank()) {
                return -1;
            }
            return 0;
        }
    }

    private Logger getLogger() {
        return this.logger == null ? Logger.getLogger("") : this.logger;
    }

    private <T extends CollectorContext> List<Collector<T>> filter(List<Collector<T>> collectors, CollectorFilter filter) {
        List<Collector<T>> filtered = new ArrayList<>(collectors.size());
        for(Collector<T> col: collectors) {
            if(filter.accept(col)) {
                filtered.add(col);
            }
        }
        return filtered;
    }

    private List<RealmServerInstanceContext> getRealmInstances(Set<RealmServerInstanceContext> realmInstances, boolean runStatus) {

        return realmInstances.stream()
                .filter(inst -> inst.isRunning() == runStatus)
                .collect(Collectors.toList());
    }
}
