package com.zalvavio.foundation.utils;

import java.util.Properties;

/**
 * Picks the connections whose traffic is traced. The addresses are listed in a
 * properties file named by the system property {@value #CONFIG_FILE_PROPERTY},
 * one per key adapter_0, adapter_1, ... (the file is created, with a comment
 * describing this, if missing). It is read again whenever it changes, so
 * tracing can be turned on and off while the server runs.
 */
public final class fDebugConfigManager {

    public static final String CONFIG_FILE_PROPERTY = "DebugConfigFile";

    private static final fDebugConfigManager sInstance = create();

    private final propertiesLoader myLoader;

    private static fDebugConfigManager create() {
        String file = fSystemConfiguration.getProperty(CONFIG_FILE_PROPERTY);
        return file != null ? new fDebugConfigManager(file) : null;
    }

    /**
     * @return the manager, or null if no debug configuration file is set
     */
    public static fDebugConfigManager getInstance() {
        return sInstance;
    }

    private fDebugConfigManager(String file) {
        myLoader = new propertiesLoader(file);
    }

    /**
     * @param connectionId
     *            a connection's id, host:port or [ipv6 host]:port
     * @return the configured address that the connection's host matches, or
     *         null if it is not traced
     */
    public synchronized Object getConfig(String connectionId) {
        int colon = connectionId.lastIndexOf(':');
        String host = colon > 0 ? connectionId.substring(0, colon) : connectionId;
        host = StringUtils.strip(host, '[', ']');
        Properties props = myLoader.get();
        for (int n = 0;; n++) {
            String address = props.getProperty("adapter_" + n);
            if (address == null) {
                return null;
            }
            if (address.trim().equals(host)) {
                return address.trim();
            }
        }
    }
}
