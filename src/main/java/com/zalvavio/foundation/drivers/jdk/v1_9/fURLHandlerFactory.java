/*
 * Each call builds a new fDefaultSunURLHandler from the given URL and SSL socket factory; nothing
 * is cached, so handlers share no state through this factory.
 */
package com.zalvavio.foundation.drivers.jdk.v1_9;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultSunURLHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.fURLConnectionFactory;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * Opens request handlers over the JDK's own HttpURLConnection.
 */
public class fURLHandlerFactory implements fURLConnectionFactory
{
    @Override
    public fURLHandler getURLHandler(URL url, SSLSocketFactory factory) throws IOException
    {
        return new fDefaultSunURLHandler(url, factory);
    }
}
