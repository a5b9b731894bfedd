package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.SSLContext;

/**
 * A client SSL socket factory whose keys and trusted certificates are held in an NSS database,
 * reached through the SunPKCS11 provider (FIPS mode).
 */
class fCustomNSSSocketFactory extends fCustomSSLSocketFactory
{
    /**
     * @param pin the NSS database password
     * @param configFile the PKCS#11 configuration file of the database
     * @param name the provider name the configuration gives
     * @param protocol the SSL protocol, or null for TLS
     * @param ciphers the cipher suites to enable, or null for the defaults
     */
    fCustomNSSSocketFactory(String pin, String configFile, String name, String protocol, String[] ciphers)
            throws IOException, GeneralSecurityException
    {
        super(createContext(pin, configFile, name, protocol), ciphers);
    }

    private static SSLContext createContext(String pin, String configFile, String name, String protocol)
            throws IOException, GeneralSecurityException
    {
        Provider provider = fJDKHelper.getNSSProvider(configFile, name);
        char[] password = pin != null ? pin.toCharArray() : null;
        KeyStore store = KeyStore.getInstance("PKCS11", provider);
        store.load(null, password);
        SSLContext context = SSLContext.getInstance(protocol != null ? protocol : "TLS");
        context.init(createKeyManagers(store, password, null), createTrustManagers(store), null);
        return context;
    }
}
