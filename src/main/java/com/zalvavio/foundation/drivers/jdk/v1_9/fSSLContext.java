/*
 * Builds an SSLContext from the configured key store and optional trust store. The key store path
 * and password are checked first, then the context is instantiated and the stores are loaded. The
 * key store is trimmed through the inherited trimKeyStore, and key managers, trust managers and a
 * secure random from the configuration initialise the context. Security failures are logged as
 * fatal and rethrown as IOException carrying the cause.
 */
package com.zalvavio.foundation.drivers.jdk.v1_9;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL contexts for Java 9 and later. Key and trust stores may be of any type the JDK reads
 * (PKCS12, the keytool default since Java 9, or JKS): the type is detected from the file. Without
 * a trust store the JVM's default trust applies.
 */
public class fSSLContext extends com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext
{
    @Override
    public Object getContext(fBaseSSLConfig conf) throws IOException
    {
        if (conf.getKeyStore() == null)
        {
            throw new IOException("No Keystore file supplied, unable to support SSL");
        }
        if (conf.getKeyStorePassword() == null)
        {
            throw new IOException("No Keystore password supplied, unable to support SSL");
        }
        SSLContext ctx = instantiateSSLContext(conf);
        try
        {
            KeyStore keyStore = loadStore(conf.getKeyStore(), conf.getKeyStorePassword(), "Keystore");
            trimKeyStore(conf, keyStore);
            // Without a separate private key password the store password unlocks the keys too, so
            // a store and its keys that share one password need only getKeyStorePassword.
            String keyPassword = conf.getPrivateKeyPassword() != null ? conf.getPrivateKeyPassword() : conf.getKeyStorePassword();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPassword.toCharArray());

            // Stays null when no trust store is configured, and SSLContext.init then falls back to
            // the JVM's default trust managers.
            TrustManager[] trustManagers = null;
            if (conf.getTrustStore() != null)
            {
                // The trust store password likewise falls back to the key store password.
                String trustPassword = conf.getTrustStorePassword() != null ? conf.getTrustStorePassword() : conf.getKeyStorePassword();
                KeyStore trustStore = loadStore(conf.getTrustStore(), trustPassword, "Truststore");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                trustManagers = tmf.getTrustManagers();
            }
            SecureRandom random = loadSecureRandom(conf.getRandomAlgorithm(), conf.getRandomProvider());
            ctx.init(kmf.getKeyManagers(), trustManagers, random);
            return ctx;
        }
        catch (GeneralSecurityException e)
        {
            fConstants.logger.fatal("Unable to create the SSL context from keystore <" + conf.getKeyStore() + "> and truststore <"
                    + conf.getTrustStore() + ">", e);
            throw new IOException("Unable to create the SSL context: " + getMessage(e), e);
        }
    }

    private static KeyStore loadStore(String path, String password, String kind) throws IOException, GeneralSecurityException
    {
        File file = new File(path);
        if (!file.exists())
        {
            throw new FileNotFoundException(kind + " file: " + path + " does not exist");
        }
        // KeyStore.getInstance(File, char[]) probes the file for its type and loads it with the
        // password; the existence check above turns a missing file into a FileNotFoundException
        // naming which store it was.
        return KeyStore.getInstance(file, password.toCharArray());
    }
}
