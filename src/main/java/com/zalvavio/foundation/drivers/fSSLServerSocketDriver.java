package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Custom fServerSocketDriver that handles SSL connection requests
 */
public class fSSLServerSocketDriver extends fServerSocketDriver {
	private boolean myClientRequired;
	
	/**
     * Creates a new fSSLServerSocketDriver object.
     * 
     * @param config
     *            the configuration for this server socket
     * @param handler
     *            the handler to be used to handle accept events
     * @param identifier
     *            the protocol identifier for this server socket
     * @throws IOException
     *             on error
     */
	public fSSLServerSocketDriver(fBaseDriverConfig config, fAcceptHandler handler, fConnectionDetails.PROTOCOL_IDENTIFIER identifier) throws IOException {
	    super(config, handler, identifier);
	    myClientRequired = ((fBaseSSLConfig) config).getCertRequired();
	}
	
	/**
     * Get Underlying ServerSocket
     * 
     * @param config
     *            Config
     * @return ServerSocket
     * @throws IOException
     *             On Initilisation error
     */
    @Override
    ServerSocket createServerSocket(fBaseDriverConfig config) throws IOException {
        SSLContext ctx = (SSLContext) fJDKHelper.getSSLContextFactory().getContext((fBaseSSLConfig) config);
        SSLServerSocketFactory fact = ctx.getServerSocketFactory();
        SSLServerSocket sock = (SSLServerSocket) fact.createServerSocket(config.getPort(), config.getBacklog(),
                InetAddress.getByName(config.getAdapter()));
        try {
            sock.setReceiveBufferSize(config.getReadBufferSize());
            fBaseSSLConfig sslConfig = (fBaseSSLConfig) config;
            sock.setNeedClientAuth(sslConfig.getCertRequired());
            myClientRequired = sslConfig.getCertRequired();
            if (sslConfig.getEnabledCiphers() != null) {
                sock.setEnabledCipherSuites(sslConfig.getEnabledCiphers());
            } else {
                sslConfig.setEnabledCiphers(sock.getEnabledCipherSuites());
            }
            sslConfig.setConfigredCiphers(sock.getSupportedCipherSuites());
            logCipherList(config, sock.getEnabledCipherSuites());
            logSSLProtocol("Supported ", config, sock.getSupportedProtocols());
            logSSLProtocol("Enabled ", config, sock.getEnabledProtocols());
            myContext.setConnectionValidator(fSubjectHelper.loadValidator(config));
            return sock;
        } catch (IOException e) {
            try {
                sock.close();
            } catch (IOException e2) {
                /* Ignore */
            }
            throw e;
        }
    }
    
    private void logSSLProtocol(String msg, fDriverConfig config, String[] protocols) {
        for (int i = 0; i < protocols.length; i++) {
            fConstants.logger.log("SSL " + msg + " Protocol for " + config.getURL() + " " + protocols[i]);
        }
    }
    
    /**
     * Creates the driver
     * 
     * @param socket
     *            the socket used by the driver
     * @return the driver for the socket
     * @throws Exception
     *             on error
     */
    @Override
    protected fDriver createDriver(Socket socket) throws Exception {
        fSSLSocketDriver driver = new fSSLSocketDriver(socket, myContext);
        driver.setProtocolIdentifier(getProtocolIdentifier());
        driver.setRequireClientAuth(myClientRequired);
        return driver;
    }
    
    private void logCipherList(fDriverConfig config, String[] ciphers) {
        for (String cipher : ciphers) {
            fConstants.logger.log("SSL CipherList for " + config.getURL() + " " + cipher);
        }
    }
}
