package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

/**
 * Finds the HTTP proxy for a URL, and opens connections through it.
 */
public interface fHTTPSettingsFactory
{
    /**
     * @return the proxy the JVM's settings name for the URL, or null if it is reached directly
     */
    fProxyInfo getProxyInfo(URL url);

    /**
     * Opens a tunnel (HTTP CONNECT) through the proxy to the URL's host and port.
     *
     * @return a socket connected to the URL's host and port through the proxy
     * @throws IOException if the proxy cannot be reached or refuses the tunnel
     */
    Socket getProxySocket(fProxyInfo proxy, URL url) throws IOException;
}
