/*
 * Listens through an RDMAServer on the configured port and turns each accepted RDMAClient into an
 * fRDMADriver. Every accepted driver shares one server login context. The server is created before
 * start is called in the constructor. close releases the server even when the base close throws.
 */
package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.net.InetAddress;

/**
 *
 * The server side of the RDMA connection
 *
 */
public class fRDMAServerDriver extends fServerDriver {

    /**
     * Obtained once per server driver during field initialisation and passed to every driver it
     * accepts.
     */
    private final AbstractServerLoginContext myContext = ServerLoginContextFactory.getContext(getProtocolIdentifier(), false);

    private final RDMAServer myServer;

    public fRDMAServerDriver(fRDMAConfig aConfig, fAcceptHandler handler) throws IOException {
        super(handler, aConfig, aConfig.getProtocolIdentifier(), false);
        myServer = new RDMAServer(aConfig.getPort());
        start();
    }

    public void close() throws IOException {
        try{
            super.close();
        } finally {
            myServer.close();
        }
    }

    public fDriver performAccept() throws IOException {
        // Blocks until a client arrives, then wraps that client in a new driver.
        RDMAClient c = myServer.accept();
        try {
            return new fRDMADriver(c, myContext);
        } catch (Exception e) {
            // Any failure while building the driver becomes an IOException carrying only its
            // toString text.
            throw new IOException(e.toString());
        }
    }

    public String getName() throws IOException {
        return InetAddress.getLocalHost().getHostAddress();
    }
}
