package com.zalvavio.foundation.drivers.jdk.v1_9;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL contexts whose keys and trusted certificates are held in an NSS database, reached through
 * the SunPKCS11 provider (FIPS mode). The database is named by the PKCS#11 configuration file in
 * the property {@code Nirvana.ssl.pkcs11.nss.config} (provider name in
 * {@code Nirvana.ssl.pkcs11.nss.name}); the key store password is the database's PIN.
 */
public class fNSSContext extends fSSLContext
{
    @Override
    public Object getContext(fBaseSSLConfig conf) throws IOException
    {
        if (conf.getKeyStorePassword() == null)
        {
            throw new IOException("No NSS database password supplied, unable to support SSL");
        }
        Provider provider = fJDKHelper.getNSSProvider(fSystemConfiguration.getProperty("Nirvana.ssl.pkcs11.nss.config"),
                fSystemConfiguration.getProperty("Nirvana.ssl.pkcs11.nss.name"));
        SSLContext ctx = instantiateSSLContext(conf);
        try
        {
            KeyStore store = KeyStore.getInstance("PKCS11", provider);
            store.load(null, conf.getKeyStorePassword().toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, conf.getKeyStorePassword().toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), loadSecureRandom(conf.getRandomAlgorithm(), conf.getRandomProvider()));
            return ctx;
        }
        catch (GeneralSecurityException e)
        {
            fConstants.logger.fatal("Unable to create the SSL context from the NSS database", e);
            throw new IOException("Unable to create the SSL context from the NSS database: " + getMessage(e), e);
        }
    }
}
