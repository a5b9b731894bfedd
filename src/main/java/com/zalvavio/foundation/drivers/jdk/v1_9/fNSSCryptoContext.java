package com.zalvavio.foundation.drivers.jdk.v1_9;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;

/**
 * SSL contexts that keep their keys in key store files but do their cryptography in NSS: the
 * SunPKCS11 NSS provider (see {@link fNSSContext} for its properties) is put first in the JVM's
 * provider list before the context is built.
 */
public class fNSSCryptoContext extends fSSLContext
{
    @Override
    public Object getContext(fBaseSSLConfig conf) throws IOException
    {
        Provider provider = fJDKHelper.getNSSProvider(fSystemConfiguration.getProperty("Nirvana.ssl.pkcs11.nss.config"),
                fSystemConfiguration.getProperty("Nirvana.ssl.pkcs11.nss.name"));
        synchronized (Security.class)
        {
            if (Security.getProviders()[0] != provider)
            {
                Security.removeProvider(provider.getName());
                Security.insertProviderAt(provider, 1);
            }
        }
        return super.getContext(conf);
    }
}
