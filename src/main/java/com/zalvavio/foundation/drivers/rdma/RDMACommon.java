package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 *
 * Settings shared by the RDMA client and server drivers.
 *
 */
public final class RDMACommon {
    private RDMACommon() {}

    /** Whether the RDMA transport may be used; system property RDMAEnabled, on by default */
    public static boolean sEnabled = Boolean.parseBoolean(fSystemConfiguration.getProperty("RDMAEnabled", "true"));
}
