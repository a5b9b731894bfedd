package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;

/**
 * A client SSL socket factory that keeps its keys in key store files but does its cryptography
 * in NSS: the SunPKCS11 NSS provider is put first in the JVM's provider list before the context is
 * built.
 */
class fCustomNSSCryptoSocketFactory extends fCustomSSLSocketFactory
{
    fCustomNSSCryptoSocketFactory(String keyStorePath, String keyStorePassword, String certificateAlias, String trustStorePath,
            String trustStorePassword, String protocol, String[] ciphers, String configFile, String name)
            throws IOException, GeneralSecurityException
    {
        super(createContext(keyStorePath, keyStorePassword, certificateAlias, trustStorePath, trustStorePassword, protocol,
                configFile, name), ciphers);
    }

    private static SSLContext createContext(String keyStorePath, String keyStorePassword, String certificateAlias,
            String trustStorePath, String trustStorePassword, String protocol, String configFile, String name)
            throws IOException, GeneralSecurityException
    {
        Provider provider = fJDKHelper.getNSSProvider(configFile, name);
        synchronized (Security.class)
        {
            if (Security.getProviders()[0] != provider)
            {
                Security.removeProvider(provider.getName());
                Security.insertProviderAt(provider, 1);
            }
        }
        return createContext(keyStorePath, keyStorePassword, certificateAlias, trustStorePath, trustStorePassword, protocol);
    }
}
