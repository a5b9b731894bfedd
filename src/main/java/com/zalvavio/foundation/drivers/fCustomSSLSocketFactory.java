/*
 * Builds an SSLContext from optional key store and trust store files and hands out its client
 * sockets, limiting each new socket to the configured cipher suites. createContext loads the
 * stores and builds managers through createKeyManagers and createTrustManagers, which the NSS
 * subclasses reuse over their own stores. The second constructor accepts any ready context. Every
 * createSocket overload delegates to the context's factory and then passes the result through
 * configure.
 */
package com.zalvavio.foundation.drivers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * A client SSL socket factory built from explicit settings: the key store (and the alias of the
 * certificate to present), the trust store, the protocol and the cipher suites to enable. Unset
 * settings fall back to the JVM's defaults: no key store presents no certificate, no trust store
 * trusts the JVM's trusted certificates, no protocol means TLS.
 */
class fCustomSSLSocketFactory extends SSLSocketFactory
{
    /**
     * The socket factory of the initialised context; every socket handed out comes from it.
     */
    private final SSLSocketFactory myFactory;
    /**
     * Null or empty means the context's default suites stay enabled.
     */
    private final String[] myCiphers;

    fCustomSSLSocketFactory(String keyStorePath, String keyStorePassword, String certificateAlias, String trustStorePath,
            String trustStorePassword, String protocol, String[] ciphers)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
            KeyManagementException
    {
        this(createContext(keyStorePath, keyStorePassword, certificateAlias, trustStorePath, trustStorePassword, protocol), ciphers);
    }

    /**
     * @param context the initialised context whose sockets are handed out
     * @param ciphers the cipher suites to enable on each socket, or null for the defaults
     */
    fCustomSSLSocketFactory(SSLContext context, String[] ciphers)
    {
        myFactory = context.getSocketFactory();
        myCiphers = ciphers;
    }

    static SSLContext createContext(String keyStorePath, String keyStorePassword, String certificateAlias,
            String trustStorePath, String trustStorePassword, String protocol)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
            KeyManagementException
    {
        KeyManager[] keyManagers = null;
        if (keyStorePath != null)
        {
            // A null password becomes an empty array rather than null, so the store is opened with
            // no password.
            char[] password = keyStorePassword != null ? keyStorePassword.toCharArray() : new char[0];
            // The File-based getInstance works out the store type from the file's contents, so the
            // caller names no type.
            KeyStore keyStore = KeyStore.getInstance(new File(keyStorePath), password);
            keyManagers = createKeyManagers(keyStore, password, certificateAlias);
        }
        TrustManager[] trustManagers = null;
        if (trustStorePath != null)
        {
            char[] password = trustStorePassword != null ? trustStorePassword.toCharArray() : new char[0];
            KeyStore trustStore = KeyStore.getInstance(new File(trustStorePath), password);
            trustManagers = createTrustManagers(trustStore);
        }
        // Null key or trust managers make SSLContext.init fall back to the installed providers'
        // defaults, and the null random source selects the default SecureRandom.
        SSLContext context = SSLContext.getInstance(protocol != null ? protocol : "TLS");
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    /**
     * @return key managers over the store, presenting the aliased certificate when one is given
     */
    static KeyManager[] createKeyManagers(KeyStore keyStore, char[] password, String certificateAlias)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password is used to recover the store's private keys, so a key protected by a
        // different password fails here with UnrecoverableKeyException.
        kmf.init(keyStore, password);
        KeyManager[] keyManagers = kmf.getKeyManagers();
        // Each X509 key manager is wrapped in fCustomKeyManager only when the alias is non-empty;
        // other kinds of manager stay as created. A null alias, as the NSS factory passes, leaves
        // the array unchanged.
        if (certificateAlias != null && !certificateAlias.isEmpty())
        {
            for (int i = 0; i < keyManagers.length; i++)
            {
                if (keyManagers[i] instanceof X509KeyManager)
                {
                    keyManagers[i] = new fCustomKeyManager((X509KeyManager) keyManagers[i], certificateAlias);
                }
            }
        }
        return keyManagers;
    }

    static TrustManager[] createTrustManagers(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The store's certificates become the trust anchors that peer certificates are checked
        // against.
        tmf.init(trustStore);
        return tmf.getTrustManagers();
    }

    private Socket configure(Socket socket)
    {
        // An empty cipher array is treated like null, so new String[0] keeps the defaults instead
        // of disabling every suite; sockets that are not SSLSocket are returned as they are.
        if (myCiphers != null && myCiphers.length > 0 && socket instanceof SSLSocket)
        {
            ((SSLSocket) socket).setEnabledCipherSuites(myCiphers);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        // Returns a copy so that callers cannot alter the stored list.
        return myCiphers != null && myCiphers.length > 0 ? myCiphers.clone() : myFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        // Not narrowed by the configured ciphers.
        return myFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // The socket is unconnected, so its cipher suites are set before any handshake.
        return configure(myFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // Layers SSL over an already connected socket; autoClose decides whether closing the SSL
        // socket also closes that socket.
        return configure(myFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return configure(myFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return configure(myFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return configure(myFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return configure(myFactory.createSocket(address, port, localAddress, localPort));
    }
}
