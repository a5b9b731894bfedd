package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

/**
 * A socket driver for SSL connections
 */
public class fSSLSocketDriver extends fSocketDriver implements fSSLDriver {

    private long myStartCloseTime;
    private boolean requireClientAuth;
	private KeyManager[] customKeyManager;
    private fLoginContextSSLAttributes mySSLAttributes;
    // set for accepted connections, whose handshake is completed when the driver is opened
    private boolean isHandshakeOnOpen = false;
    
    /**
     * Constructor
     * 
     * @param sock
     *            The socket to use
     * @param ctx
     *            the login context for the connection
     * @throws IOException
     *             On an initialisation error
     */
    fSSLSocketDriver(Socket sock, fLoginContext ctx) throws IOException {
    	// Used for accepted connections
        super(sock, ctx);
        myStartCloseTime = 0;
        requireClientAuth = true;
        isHandshakeOnOpen = true;
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
    }

    /**
     * Opens the driver. An accepted connection first completes its SSL handshake, so that the
     * connecting client is not left waiting on it when the login exchanges no data.
     */
    @Override
    public void open() throws IOException, fAuthenticationException {
        if (isHandshakeOnOpen) {
            ((SSLSocket) mySocket).startHandshake();
        }
        super.open();
    }

    /**
     * Constructor that requires a sock to be created
     * 
     * @param host
     *            the host to connect to
     * @param port
     *            the port to connect to
     * @param ctx
     *            the login context for the connection
     * @param attributes
     *            the SSL attributes to use for the connection
     * @throws IOException
     *             if something fails
     */
    public fSSLSocketDriver(String host, int port, fLoginContext ctx, fLoginContextSSLAttributes attributes) throws IOException {
        // Used for creating connections
        super(ctx);
        mySSLAttributes = attributes;
        myStartCloseTime = 0;
        requireClientAuth = true;
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
        init(host, port);
    }
    
    /**
     * Constructor that creates an SSL connection using an existing socket
     * 
     * @param host
     *            the host to connect to
     * @param port
     *            the port to connect to
     * @param ctx
     *            the login context for the connection
     * @param socket
     *            The socket to use
     * @param attributes
     *            the SSL attributes to use for the connection
     * @throws IOException
     *             if something fails
     */
    public fSSLSocketDriver(String host, int port, fLoginContext ctx, Socket socket, fLoginContextSSLAttributes attributes) throws IOException {
        // Used for creating connections
        super(ctx);
        mySSLAttributes = attributes;
        myStartCloseTime = 0;
        requireClientAuth = true;
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
        createSocket(socket, host, port);
        socketSetupOrClose();
    }
    
    /**
     * Creates an SSL socket layered over an existing socket
     * 
     * @param socket
     *            The existing socket
     * @param host
     *            the host to connect to
     * @param port
     *            the port to connect to
     * @throws IOException
     *             if something fails
     */
    protected void createSocket(Socket socket, String host, int port) throws IOException {
        SSLSocketFactory fact = null;
        try {
            fact = getSSLFact();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
        // Layer SSL over the existing socket without closing it on close
        SSLSocket sslSocket = (SSLSocket) fact.createSocket(socket, host, port, false);
        try {
            sslSocket.setSoTimeout(fConnectionSettings.getSocketConnectTimeout());
            Certificate[] certChain = sslSocket.getSession().getPeerCertificates();
            ((X509Certificate) certChain[certChain.length - 1]).checkValidity();
            mySocket = sslSocket;
        } catch (Exception e) {
            try {
                sslSocket.close();
            } catch (IOException e2) {
                // ignore
            }
            fConstants.logger.info(e);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
    }
    
    @Override
    protected void createSocket(String host, int port) throws IOException {
        SSLSocket sock = null;
        try {
            SSLSocketFactory fact = getSSLFact();
            sock = (SSLSocket) fact.createSocket();
            sock.setSoTimeout(fConnectionSettings.getSocketConnectTimeout());
            sock.bind(null);
            sock.connect(new InetSocketAddress(host, port), fConnectionSettings.getSocketConnectTimeout());
            Certificate[] certChain = sock.getSession().getPeerCertificates();
            ((X509Certificate) certChain[certChain.length - 1]).checkValidity();
            mySocket = sock;
        } catch (Exception e) {
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (Exception e2) {
                /* Ignore */
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
    }
    
    private SSLSocketFactory getSSLFact() throws Exception {
        if (fDriverConstants.sUseNSSFIPS) {
            return new fCustomNSSSocketFactory(mySSLAttributes.getKeyStorePass(), mySSLAttributes.getPKCS11NSSConfigFile(), mySSLAttributes.getPKCS11NSSName(), mySSLAttributes.getProtocol(), mySSLAttributes.getEnabledCiphers());
        }
        if (fDriverConstants.sUseNSSCrypto) {
            return new fCustomNSSCryptoSocketFactory(mySSLAttributes.getKeyStorePath(), mySSLAttributes.getKeyStorePass(), mySSLAttributes.getKeyStoreCert(), mySSLAttributes.getTrustStorePath(), mySSLAttributes.getTrustStorePass(), mySSLAttributes.getProtocol(), mySSLAttributes.getEnabledCiphers(), mySSLAttributes.getPKCS11NSSConfigFile(), mySSLAttributes.getPKCS11NSSName());
        }
        if (mySSLAttributes.getKeyStorePath() == null && mySSLAttributes.getTrustStorePath() == null && mySSLAttributes.getProtocol() == null) {
            if (fConnectionSettings.sCertificateAlias != null && fConnectionSettings.sCertificateAlias.length() != 0) {
                try {
                    SSLContext sslContext = SSLContext.getInstance(SSLContext.getDefault().getDefaultSSLParameters().getProtocols()[0]);
                    if (customKeyManager == null) {
                        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
                        KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
                        try (FileInputStream in = fFile.openFileInputStream(fSystemConfiguration.getProperty("javax.net.ssl.keyStore"))){
                        	jks.load(in, fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
                        }
                        
                        kmf.init(jks, fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
    					KeyManager[] originalKeyManager = kmf.getKeyManagers();
    					customKeyManager = new KeyManager[] { new fCustomKeyManager((X509KeyManager) originalKeyManager[0]) };
                    }
                    
                    sslContext.init(customKeyManager, null, null);
                    return sslContext.getSocketFactory();
                } catch (Exception ex) {
                    fConstants.logger.debug(ex);
                	throw ex;
                }
            }
            fConstants.logger.warn("Getting Default SSL SocketFactory");
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        return new fCustomSSLSocketFactory(mySSLAttributes.getKeyStorePath(), mySSLAttributes.getKeyStorePass(), mySSLAttributes.getKeyStoreCert(), mySSLAttributes.getTrustStorePath(), mySSLAttributes.getTrustStorePass(), mySSLAttributes.getProtocol(), mySSLAttributes.getEnabledCiphers());
    }

    void setRequireClientAuth(boolean require) {
        requireClientAuth = require;
    }
    
    /**
     * Indicates whether client authentication should take place
     * 
     * @return true if client needs auth
     */
    @Override
    public boolean isRequireClientAuth() {
        return requireClientAuth;
    }
    
    /**
     * Indicates if the connection is secure
     * 
     * @return always returns true
     */
    @Override
    public boolean isSecure() {
        return true;
    }
    
    /**
     * Returns the subject
     */
    @Override
    public fSubject getSubject() {
        // Extract the subject from the SSL session on first use
        if (mySubject == null && isRequireClientAuth()) {
            mySubject = fSubjectHelper.extractSubject(mySocket, ((SSLSocket) mySocket).getSession(), myAuthHandler);
        }
        return mySubject;
    }
    
    /**
     * Closes the underlying socket, logging an error if the close blocks
     * 
     * @throws IOException
     *             if the close fails
     */
    @Override
    public void close() throws IOException {
        setClosed(true);
        CloseWatcher watch = new CloseWatcher();
        fThreadScheduler.getInstance().addTask(watch, 40000L);
        try {
            super.remove();
            myStartCloseTime = fTimer.getTicks();
            try {
                // Set socket level to drop data
                mySocket.setSoLinger(false, 10);
            } catch (Exception e) {
                // Ignore
            }
            mySocket.close();
            if (fTimer.getTicks() - myStartCloseTime > 1000) {
                fConstants.logger.info("Socket Close took " + (fTimer.getTicks() - myStartCloseTime));
            }
            if (fConstants.logger.isDebugEnabled()) {
                fConstants.logger.debug("Protocol: NSPS: " + getId() + " disconnected.");
            }
        } finally {
            fThreadScheduler.getInstance().delTask(watch);
        }
    }

    /**
     * Returns the underlying SSLSession
     * 
     * @return the SSLSession
     */
    @Override
    public javax.net.ssl.SSLSession getSSLSession() {
        return ((SSLSocket) mySocket).getSession();
    }
    
    /**
     * Put a watch on the close to generate error if thread blocks for too long
     * @exclude
     */
    public static class CloseWatcher extends fScheduledTask {
        @Override
        public void execute() {
            fConstants.logger.error("SSL-Socket> Close thread is blocked");
        }
        @Override
        public String getName() {
            return "I/O Close monitor";
        }
        @Override
        public long reSchedule() {
            return -1;
        }
    }
}
