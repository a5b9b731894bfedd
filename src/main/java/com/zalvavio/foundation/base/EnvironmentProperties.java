package com.zalvavio.foundation.base;

import com.zalvavio.foundation.logger.storelogger.StoreLogConfigLevel;

/**
 * A class to hold property names used across UM.
 */
public class EnvironmentProperties {
    private EnvironmentProperties() {}

    /** Property name for debugging */
    public static final String DEBUG = "debug";

    /** Property for defining the path for the SAG client license file */
    public static final String SAG_CLIENT_LICENSE_PATH = "com.zallador.um.client.SAGLicensePath";

    /** <p>
     * Property for defining the number of events per spindle
     * <p>
     *
     * @see EnvironmentProperties#DEFAULT_DEFAULT_EVENTS_PER_SPINDLE_PROP
     */
    public static final String DEFAULT_EVENTS_PER_SPINDLE_PROP = "com.zallador.um.client.store.EventPerSpindle";
    /** Default integer value of events per spindle. The value is {@value EnvironmentProperties#DEFAULT_DEFAULT_EVENTS_PER_SPINDLE_PROP}
     *
     * @see EnvironmentProperties#DEFAULT_EVENTS_PER_SPINDLE_PROP
     */
    public static final int DEFAULT_DEFAULT_EVENTS_PER_SPINDLE_PROP = 50000;
    /** Property indicating the store duration logging */
    public static final String TRACE_STORE_LOG_LEVEL_PROP = "com.zallador.um.client.log.TraceStoreLogLevel";

    /** Default value for the store config log level */
    public static final String DEFAULT_TRACE_STORE_LOG_LEVEL_PROP = String.valueOf(StoreLogConfigLevel.OFF);

    /** Property defining for a trace logger, where it should store its log files */
    public static final String TRACE_LOGGER_PATH_PROP = "com.zallador.um.client.log.TraceLoggerPath";
    /** Property indicating which stores should be logged */
    public static final String TRACE_STORES_PROP = "com.zallador.um.client.log.TraceStores";
    /** Property indicating how large a single store file can grow */
    public static final String TRACE_SINGLE_STORE_LOG_SIZE = "com.zallador.um.client.log.TraceStoreLogSize";
    /** Property indicating the global log size */
    public static final String TRACE_GLOBAL_LOG_SIZE = "com.zallador.um.client.log.TraceFolderLogSize";

    /** Property indicating if the client should generate event UID */
    public static final String GENERATE_EVENT_UID = "com.zallador.um.client.GenerateEventUID";

    /** Property indicating a reader should be set as a daemon thread */
    public static final String SET_AS_DAEMON = "com.zallador.um.client.connection.reader.daemon";

    /** Server trace logger path config property */
    public static final String SERVER_TRACE_LOGGER_PATH_PROP = "com.zallador.um.server.log.TraceLoggerPath";

    /** Server JMS engine's individual purge enabled config property */
    public static final String JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED =
            "com.zallador.um.server.store.JMSEngineIndividualPurgeEnabled";

    /** System property indicating the time between reports */
    public static final String METERING_INTERVAL_SEC = "com.zallador.um.server.MeteringReportIntervalSec";

    /** Property for the trace log flush interval */
    public static final String TRACE_LOG_FLUSH_INTERVAL = "com.zallador.um.log.TraceFlushInterval";

    public static final String DEF_JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED = "true";

    public static final boolean DEFAULT_JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED = true;
    /** Binding interface for connections */
    public static final String BINDING_INTERFACE = "BindingInterface";
    /** System property used for configure event trace logger implementation. */
    public static final String EVENT_TRACE_LOGGER_PROVIDER_CLASS_SYS_PROP = "com.zallador.um.log.TraceLoggerProviderClass";

    /** System property used for configuring internal health monitor's interval. */
    public static final String SERVER_HEALTH_MONITOR_INTERRVAL = "com.zallador.um.server.health.interval";

    /** System property used for configuring internal health monitor's cluster state acquire timeout threshold. */
    public static final String SERVER_HEALTH_MONITOR_CLUSTER_STATE_THRESHOLD =
            "com.zallador.um.server.health.clusterStateThreshold";

    /** System property used for configuring internal health monitor's event round trip threshold. */
    public static final String SERVER_HEALTH_MONITOR_EVENT_ROUNDTRIP_THRESHOLD =
            "com.zallador.um.server.health.roundTripThreshold";

    /** System property used for configuring internal health monitor's event round trip maximum failure. */
    public static final String SERVER_HEALTH_MONITOR_EVENT_ROUNDTRIP_MAX_FAILURES =
            "com.zallador.um.server.health.roundTripMaxFailures";

    /** System property used for configuring internal health monitor's stalled tasks number threshold
     * (in number of stalled tasks). */
    public static final String SERVER_HEALTH_MONITOR_STALLED_TASKS_THRESHOLD =
            "com.zallador.um.server.health.stalledTasksCountThreshold";

    /** System property used for configuring internal health monitor's stalled tasks maximum failures. */
    public static final String SERVER_HEALTH_MONITOR_STALLED_TASK_MAX_FAILURES =
            "com.zallador.um.server.health.stalledTasksMaxFailures";

    /** System property used for configuring internal health monitor's memory usage threshold. */
    public static final String SERVER_HEALTH_MONITOR_MEMORY_THRESHOLD =
            "com.zallador.um.server.health.memoryThreshold";

    /** System property used for configuring internal health monitor's memory usage maximum failures. */
    public static final String SERVER_HEALTH_MONITOR_MEMORY_MONITOR_MAX_FAILURES =
            "com.zallador.um.server.health.memoryMonitorMaxFailures";

    /**
     * System property to configure authorized extended HTTP headers list.
     */
    public static final String AUTHENTICATION_HTTP_EXTRA_HEADERS = "com.zallador.um.server.authentication.http.extraHeaders";

    /**
     * System property to enable/disable simple login authentication.
     */
    public static final String AUTHENTICATION_SIMPLE_ENABLED = "com.zallador.um.server.authentication.simpleAuthenticationEnabled";

    /** Environment variable that controls whether the shared thread pool is used **/
    public static final String USE_SHARED_THREAD_POOL_PROP = "com.zallador.um.client.useSharedThreadPool";
    /** Environment variable that determines max size of the shared thread pool **/
    public static final String SHARED_THREAD_POOL_MAX_SIZE_PROP = "com.zallador.um.client.SharedThreadPoolMaxSize";
    /** The default maximum size of the shared thread pool **/
    public static final int DEFAULT_SHARED_THREAD_POOL_MAX_SIZE = 5;

}
