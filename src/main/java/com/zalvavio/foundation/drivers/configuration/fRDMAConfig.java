package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * Configuration of an RDMA interface: the adapter and port it listens on.
 */
public class fRDMAConfig extends fDriverConfig
{
    public fRDMAConfig(String name, String adapter, int port, boolean autoStart)
    {
        super(name, fConnectionDetails.PROTOCOL_IDENTIFIER.rdma, adapter, port, autoStart);
    }
}
