/*
 * Holds the host and port of the proxy that fHTTPSettingsFactory finds for a URL, and is passed
 * back to it to open a tunnel.
 */
package com.zalvavio.foundation.drivers.jdk;

/**
 * The HTTP proxy through which a URL is reached.
 */
public class fProxyInfo
{
    private final String myHost;
    private final int myPort;

    public fProxyInfo(String host, int port)
    {
        myHost = host;
        myPort = port;
    }

    public String getHost()
    {
        return myHost;
    }

    public int getPort()
    {
        return myPort;
    }

    @Override
    public String toString()
    {
        return myHost + ":" + myPort;
    }
}
