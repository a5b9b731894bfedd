package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.nio.fSSLServerChannelDriver;
import com.zalvavio.foundation.drivers.nio.fServerChannelDriver;
import com.zalvavio.foundation.drivers.rdma.fRDMAServerDriver;
import com.zalvavio.foundation.drivers.shm.fSHMServerDriver;

import java.io.IOException;

/**
 * Binds the server driver an interface configuration describes.
 */
public final class fServerDriverFactory
{
    private fServerDriverFactory()
    {
    }

    /**
     * Creates and starts the server driver for the configuration: shared memory, RDMA, or a
     * socket interface, plain or SSL, served by blocking sockets or, when the configuration
     * allows NIO, by non-blocking channels. An HTTP(S) interface is served by an HTTP driver over
     * such a socket driver.
     *
     * @param config the interface configuration
     * @param handler receives each connection the driver accepts
     * @param statusHandler answers status requests on HTTP interfaces; may be null
     * @return the bound, accepting server driver
     * @throws IOException if the driver cannot bind, or the configuration is of an unsupported kind
     */
    public static fServerDriver getServerDriver(fDriverConfig config, fAcceptHandler handler, fStatusHandler statusHandler) throws IOException
    {
        if (config instanceof fSharedMemoryConfig)
        {
            return new fSHMServerDriver((fSharedMemoryConfig) config, handler);
        }
        if (config instanceof fRDMAConfig)
        {
            return new fRDMAServerDriver((fRDMAConfig) config, handler);
        }
        if (config instanceof fHTTPConfig && !(handler instanceof fServerHTTPDriver))
        {
            // the HTTP driver binds its socket driver through the socket branch below, as that driver's accept handler
            return new fServerHTTPDriver(handler, (fHTTPConfig) config, statusHandler);
        }
        if (config instanceof fBaseDriverConfig)
        {
            fBaseDriverConfig socketConfig = (fBaseDriverConfig) config;
            fConnectionDetails.PROTOCOL_IDENTIFIER protocol = config.getProtocolIdentifier();
            if (config instanceof fBaseSSLConfig)
            {
                if (socketConfig.isAllowNIO())
                {
                    return new fSSLServerChannelDriver(socketConfig, handler, protocol);
                }
                return new fSSLServerSocketDriver(socketConfig, handler, protocol);
            }
            if (socketConfig.isAllowNIO())
            {
                return new fServerChannelDriver(socketConfig, handler, protocol);
            }
            return new fServerSocketDriver(socketConfig, handler, protocol);
        }
        throw new IOException("Unsupported interface configuration " + config.getClass().getName());
    }
}
