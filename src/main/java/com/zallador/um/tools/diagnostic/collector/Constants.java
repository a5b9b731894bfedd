/*
 * Holds the fixed directory names, file names, system property keys and environment variable names
 * used to locate an installation's content and to name the generated diagnostic output. Paths
 * composed from several names use File.separator, so their form follows the host platform.
 */
package com.zallador.um.tools.diagnostic.collector;

import java.io.File;

public final class Constants {

    /**
     * Throwing AssertionError means even a reflective call cannot create an instance.
     */
    private Constants() {
        throw new AssertionError();
    }

    public static final String PLUGINS_DIR_NAME = "plugins";
    public static final String UNIVERSAL_MESSAGING_DIR_NAME = "UniversalMessaging";
    public static final String TOOLS_DIR_NAME = "tools";
    public static final String INSTANCE_MANAGER_DIR_NAME = "InstanceManager";
    public static final String SERVER_DIR_NAME = "server";
    public static final String TEMPLATES_DIR_NAME = "templates";
    public static final String BIN_DIR_NAME = "bin";
    public static final String DATA_DIR_NAME = "data";
    public static final String HEAP_DUMPS_DIR_NAME = "heap_dumps";
    public static final String NSERVER_BAT_FILE = "nserver.bat";
    public static final String NSERVER_SH_FILE = "nserver";
    public static final String NSERVER_JAR_FILE = "nServer.jar";
    public static final String LIB_DIR_NAME = "lib";
    public static final String JAVA_DIR_NAME = "java";

    /**
     * Joins the two names with the platform separator, a slash on Unix-like systems and a
     * backslash on Windows, giving a path relative to the install root.
     */
    public static final String UNIVERSAL_MESSAGING_LIB_DIR = UNIVERSAL_MESSAGING_DIR_NAME + File.separator + LIB_DIR_NAME;
    public static final String NSERVER_JAR_PATH = UNIVERSAL_MESSAGING_LIB_DIR + File.separator + NSERVER_JAR_FILE;
    /**
     * Uses forward slashes regardless of platform, because entry names inside a JAR always use
     * '/'.
     */
    public static final String NSERVER_MANIFEST_ENTRY_NAME = "com/zalvavio/nirvana/server/";

    /**
     * Three-level relative path built the same way, so its separators also follow the host
     * platform.
     */
    public static final String INSTANCE_MANAGER_DIR = UNIVERSAL_MESSAGING_DIR_NAME + File.separator + TOOLS_DIR_NAME + File.separator + INSTANCE_MANAGER_DIR_NAME;
    public static final String INSTANCE_MANAGER_LOG_FILENAME = "instanceLog.txt";

    public static final String NSERVERDAEMON_TANUKI_CONF_FILE = "nserverdaemon.conf";
    public static final String SERVER_COMMON_TANUKI_CONF_FILE = "Server_Common.conf";
    public static final String CUSTOM_SERVER_COMMON_TANUKI_CONF_FILE = "Custom_Server_Common.conf";
    public static final String WRAPPER_LOGFILE_PROP = "wrapper.logfile";
    public static final String DEFAULT_WRAPPER_LOGFILE = "UMRealmService.log";
    public static final String WRAPPER_HEAP_DUMP_DIR_SETTER = "set.HEAP_DUMP_DIR";

    /**
     * Standard JAAS system property that names the login configuration file.
     */
    public static final String JAAS_CONFIG_SYS_PROP = "java.security.auth.login.config";
    public static final String INSTALL_DIR_ENV_VAR = "INSTALL_DIR";
    public static final String UM_DATADIR_SYS_PROP = "DATADIR";
    public static final String UM_SECURITYFILE_SYS_PROP = "SECURITYFILE";
    public static final String UM_SERVERDIR_SYS_PROP = "SERVERDIR";
    public static final String UM_LOG_FILE_SYS_PROP = "LOGFILE";
    /**
     * The DEFAULT_ constants hold plain file names, while the _SYS_PROP constants hold the keys of
     * system properties.
     */
    public static final String DEFAULT_LOG_FILE = "nirvana.log";
    public static final String UM_LICENCE_DIR_SYS_PROP = "LICENCE_DIR";
    public static final String UM_LICENCE_FILE_SYS_PROP = "LICENCE_FILE";
    public static final String DEFAULT_LICENCE_FILE = "licence.xml";

    /**
     * CollectorContext creates a subdirectory with this name inside its temp directory and fails
     * with IOException if it cannot.
     */
    public static final String GENERATED_DIR_NAME = "generated";

    public static final String REALM_CONFIG_FILE = "RealmConfig.xml";

    public static final String HEAP_DUMP_FILE = "heapdump.hprof";
    public static final String THREAD_CPU_USAGE_FILE = "threadcpuusage.txt";
    public static final String THREAD_DUMP_FILE_PREFIX = "threaddump_";
    public static final String THREAD_DUMP_FILE_EXT = ".txt";

    public static final String ENV_INFO_FILE = "envinfo.txt";
    public static final String CLIENT_INFO_FILE = "clientinfo.txt";
    public static final String DIAGNOSTICS_FILE = "diagnostics.txt";
    public static final String TOP_CHANNEL_USAGE_FILE = "topchannelusage.txt";
    public static final String CONSUMER_INFO_FILE = "consumerinfo.txt";

    public static final String OS_INFO_FILE = "osinfo.txt";
    public static final String LINUX_SYSCTL_FILE = "sysctl.txt";
    public static final String LINUX_ULIMIT_FILE = "ulimit.txt";
    public static final String LINUX_VM_STAT_FILE = "vmstat.txt";
    public static final String LINUX_IO_STAT_FILE = "iostat.txt";
    public static final String LINUX_MEM_INFO_FILE = "meminfo.txt";

    public static final String HEALTH_CHECKER_FILE = "healthchecker.txt";

    /**
     * Evaluates to "nServer.jar_version.txt", because the jar file name is used as the prefix.
     */
    public static final String REALM_VERSION_FILE = NSERVER_JAR_FILE + "_version.txt";
}
