package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.fDriverConstants;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

/**
 * Entry point to the JDK specific helpers. The implementations live in one package per JDK
 * generation ({@code com.zalvavio.foundation.drivers.jdk.<version>}, the version from
 * {@link #getVersion()}), and are created on first use. Socket set-up is common to all.
 */
public class fJDKHelper extends fJDKHelperBase
{
    private static final String sPackage = "com.zalvavio.foundation.drivers.jdk.";

    /**
     * Scales {@link #park(long)}: nanoseconds per millisecond asked for. 0 turns waits into
     * yields, which a low latency (synchronous) transport sets.
     */
    public static volatile long sNanoMultiplier = 1000000L;

    private static fSSLContextFactory sSSLContextFactory;
    private static fHTTPSettingsFactory sHTTPFactory;
    private static fURLConnectionFactory sURLFactory;
    private static fThreadWait sThreadWaiter;
    private static fDefaultFileSupport sFileSupport;

    /**
     * Loads the helpers of the running JDK, so that a JDK the helpers do not support is reported
     * at start up rather than at the first connection.
     */
    public static void setupEnvironment()
    {
        getThreadWaiter();
        getFileSupport();
        getHTTPFactory();
    }

    /**
     * @return a socket connected to host:port, within the configured connect timeout
     */
    public static Socket createSocket(String host, int port) throws IOException
    {
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(host, port), Math.max(0, fConnectionSettings.getSocketConnectTimeout()));
            return socket;
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
    }

    /**
     * Sets the options every connection socket uses: no Nagle delay, and keep alive probes.
     */
    public static void setupSocket(Socket socket) throws SocketException
    {
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
    }

    /**
     * Sets the options of {@link #setupSocket(Socket)} and the socket buffer sizes (sizes of 0 or
     * less keep the system's).
     */
    public static void setupSocket(Socket socket, int receiveBufferSize, int sendBufferSize) throws SocketException
    {
        setupSocket(socket);
        if (receiveBufferSize > 0)
        {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        if (sendBufferSize > 0)
        {
            socket.setSendBufferSize(sendBufferSize);
        }
    }

    /**
     * @param time the read timeout in milliseconds; 0 waits for ever
     */
    public static void setupURLTimeouts(HttpURLConnection connection, int time)
    {
        connection.setReadTimeout(Math.max(0, time));
    }

    /**
     * Waits for about the given milliseconds (see {@link #sNanoMultiplier}).
     */
    public static void park(long millis)
    {
        getThreadWaiter().park(millis);
    }

    public static synchronized fThreadWait getThreadWaiter()
    {
        if (sThreadWaiter == null)
        {
            sThreadWaiter = load("fThreadWaitImpl", fThreadWait.class);
        }
        return sThreadWaiter;
    }

    public static synchronized fDefaultFileSupport getFileSupport()
    {
        if (sFileSupport == null)
        {
            sFileSupport = load("fFileSupportImpl", fDefaultFileSupport.class);
        }
        return sFileSupport;
    }

    /**
     * @return the factory of the SSL contexts of secure interfaces: the NSS (PKCS#11) one when
     *         FIPS mode is enabled, else the key store based one
     */
    public static synchronized fSSLContextFactory getSSLContextFactory()
    {
        if (sSSLContextFactory == null)
        {
            String name = "fSSLContext";
            if (fDriverConstants.sUseNSSFIPS)
            {
                name = "fNSSContext";
            }
            else if (fDriverConstants.sUseNSSCrypto)
            {
                name = "fNSSCryptoContext";
            }
            sSSLContextFactory = load(name, fSSLContextFactory.class);
        }
        return sSSLContextFactory;
    }

    /**
     * @return the proxy settings of the JVM
     */
    public static synchronized fHTTPSettingsFactory getHTTPFactory()
    {
        if (sHTTPFactory == null)
        {
            sHTTPFactory = load("fURLHelper", fHTTPSettingsFactory.class);
        }
        return sHTTPFactory;
    }

    /**
     * @return a socket tunnelled through the proxy to the URL's host and port
     */
    public static Socket getProxySocket(fProxyInfo proxy, URL url) throws IOException
    {
        return getHTTPFactory().getProxySocket(proxy, url);
    }

    /**
     * @return a handler for one request to the URL
     */
    public static fURLHandler getURLHandler(URL url, SSLSocketFactory factory) throws IOException
    {
        fURLConnectionFactory urlFactory;
        synchronized (fJDKHelper.class)
        {
            if (sURLFactory == null)
            {
                sURLFactory = load("fURLHandlerFactory", fURLConnectionFactory.class);
            }
            urlFactory = sURLFactory;
        }
        return urlFactory.getURLHandler(url, factory);
    }

    /**
     * @return a new buffer manager of the NIO drivers
     */
    public static fBufferManagement createBufferManager()
    {
        return load("fBufferManager", fBufferManagement.class);
    }

    /**
     * Returns the SunPKCS11 provider configured for an NSS database, installing it on first use.
     *
     * @param configFile the PKCS#11 configuration file of the NSS database
     * @param name the name the configuration gives the provider (it is installed as
     *            SunPKCS11-&lt;name&gt;)
     * @throws IOException if the provider cannot be configured
     */
    public static synchronized Provider getNSSProvider(String configFile, String name) throws IOException
    {
        if (name != null)
        {
            Provider installed = Security.getProvider("SunPKCS11-" + name);
            if (installed != null)
            {
                return installed;
            }
        }
        if (configFile == null)
        {
            throw new IOException("No PKCS#11 NSS configuration file given, unable to support NSS");
        }
        Provider base = Security.getProvider("SunPKCS11");
        if (base == null)
        {
            throw new IOException("The SunPKCS11 provider is not available, unable to support NSS");
        }
        try
        {
            Provider provider = base.configure(configFile);
            Security.addProvider(provider);
            return provider;
        }
        catch (RuntimeException e)
        {
            throw new IOException("Unable to configure PKCS#11 NSS from " + configFile + ": " + e.getMessage(), e);
        }
    }

    private static <T> T load(String className, Class<T> type)
    {
        String name = sPackage + getVersion() + "." + className;
        try
        {
            return type.cast(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new IllegalStateException("Unable to load the JDK helper " + name + ": " + e, e);
        }
    }
}
