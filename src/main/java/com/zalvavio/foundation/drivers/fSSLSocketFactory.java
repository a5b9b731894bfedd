/*
 * Builds an SSL socket factory from the key store, trust store and passwords in the system
 * configuration, plus the configured certificate alias, all read once when the factory is
 * constructed.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * The SSL socket factory of the JVM's key and trust stores (the javax.net.ssl properties) that
 * presents the client certificate named by fConnectionSettings.sCertificateAlias.
 */
class fSSLSocketFactory extends fCustomSSLSocketFactory
{
    /**
     * Any failure to load a store or a key, or to set up the SSL context, reaches the caller, so
     * no half-built factory is returned.
     */
    fSSLSocketFactory() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException, KeyManagementException
    {
        // The arguments follow the parent's order: key store, its password, alias, trust store,
        // its password; the last two parameters are passed as null.
        super(fSystemConfiguration.getProperty("javax.net.ssl.keyStore"),
                fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword"),
                fConnectionSettings.sCertificateAlias,
                fSystemConfiguration.getProperty("javax.net.ssl.trustStore"),
                fSystemConfiguration.getProperty("javax.net.ssl.trustStorePassword"),
                null, null);
    }
}
