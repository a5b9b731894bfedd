package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the connection handlers the HTTP client driver sends its requests through.
 */
public interface fURLConnectionFactory
{
    /**
     * @param url the URL to request
     * @param factory the socket factory for https URLs, or null for the JVM's default
     * @return a handler for one request to the URL
     * @throws IOException if the connection cannot be opened
     */
    fURLHandler getURLHandler(URL url, SSLSocketFactory factory) throws IOException;
}
