/*
 * Builds a TLS SSLContext from a configuration that names a JKS keystore, holding this side's key
 * pair, and a JKS truststore, holding the certificates used to trust the peer. getContext checks
 * the required settings and relies on the static helpers of the v1_5 fSSLContext to create the
 * context, trim the keystore to the configured alias and format exception text. It then loads the
 * keystore into a key manager factory and the truststore into a trust manager factory. Last, it
 * initialises the context with an optional SecureRandom from loadSecureRandom. Each checked
 * failure is logged as fatal and reaches the caller as an IOException. getSSLEngine and
 * getSSLSocketFactory build a fresh context on every call.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fSSLContextFactory;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class fSSLContext implements fSSLContextFactory
{

    /**
     * Each call builds a new context, so both store files are read again for every engine. The
     * engine has no peer host or port, and the caller must set client or server mode before the
     * handshake.
     */
    public Object getSSLEngine(fBaseSSLConfig config) throws IOException
    {
        SSLContext context = (SSLContext) getContext(config);

        return context.createSSLEngine();
    }

    /**
     * Returns the context's server socket factory, so the result creates listening sockets rather
     * than client sockets.
     */
    public Object getSSLSocketFactory(fBaseSSLConfig config) throws IOException
    {
        SSLContext context = (SSLContext) getContext(config);

        return context.getServerSocketFactory();
    }

    public Object getContext(fBaseSSLConfig config) throws IOException
    {
        // All four settings are checked before any provider or file is touched. When several are
        // missing, the keystore path is reported first and the keystore password last.
        if (config.getKeyStore() == null)
        {
            throw (new IOException("No Keystore file supplied, unable to support SSL"));
        }
        if (config.getTrustStore() == null)
        {
            throw (new IOException("No Truststore file supplied, unable to support SSL"));
        }
        if (config.getTrustStorePassword() == null)
        {
            throw (new IOException("No Truststore password supplied, unable to support SSL"));
        }
        if (config.getKeyStorePassword() == null)
        {
            throw (new IOException("No Keystore password supplied, unable to support SSL"));
        }
        // A configured provider is tried first. An unknown provider name is logged and the JVM
        // default TLS implementation is used instead.
        SSLContext context = com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.instantiateSSLContext(config);
        KeyManagerFactory kmf;
        KeyStore ks;

        try
        {
            // The key manager algorithm is the JVM default, taken from the
            // ssl.KeyManagerFactory.algorithm security property, so it can differ between
            // runtimes.
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            // The store type is fixed, so only JKS keystores can be loaded here.
            ks = KeyStore.getInstance("JKS");
            File s = new File(config.getKeyStore());
            // The explicit check gives a clear message. The FileNotFoundException is an
            // IOException, so the handler below logs it and rethrows it unchanged.
            if (s.exists() == false)
            {
                throw (new FileNotFoundException("Keystore file: "
                        + config.getKeyStore() + " does not exist"));
            }
            FileInputStream is1 = fFile.openFileInputStream(new File(config.getKeyStore()));
            // The finally block closes the stream even when load fails, for example when the
            // password is wrong.
            try
            {
                ks.load(is1, config.getKeyStorePassword().toCharArray());
            } finally
            {
                is1.close();
            }
            // Trimming runs before kmf.init so the key managers see only the configured alias. An
            // alias that matches no entry in a multi-entry store empties it and raises an
            // IOException.
            com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.trimKeyStore(config, ks);
            // A separate private key password is used when one is configured; otherwise the
            // keystore password must also unlock the key.
            if (config.getPrivateKeyPassword() != null)
                kmf.init(ks, config.getPrivateKeyPassword().toCharArray());
            else
                kmf.init(ks, config.getKeyStorePassword().toCharArray());
        } catch (IOException iex)
        {
            // IOExceptions from the keystore step keep their original type and message when
            // rethrown.
            fConstants.logger
                    .fatal("IOException raised while loading private keystore <"
                            + config.getKeyStore()
                            + "> : "
                            + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(iex));
            fConstants.logger.fatal(iex);
            throw iex;
        } catch (NoSuchAlgorithmException nex)
        {
            fConstants.logger
                    .fatal("Algorithm not raised during private keystore load <"
                            + config.getKeyStore() + ">");
            fConstants.logger.fatal(nex);
            // Other checked failures become an IOException that carries only the message text from
            // getMessage, not the original exception.
            throw (new IOException("No such algorithm found : "
                    + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(nex)));
        } catch (CertificateException cex)
        {
            fConstants.logger
                    .fatal("Certificate error raised during private keystore load <"
                            + config.getKeyStore() + ">");
            fConstants.logger.fatal(cex);
            throw (new IOException("Certificate Exception : "
                    + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(cex)));
        } catch (UnrecoverableKeyException uex)
        {
            fConstants.logger
                    .fatal("Unrecoverable Key Exception raised during private keystore load <"
                            + config.getKeyStore() + ">");
            fConstants.logger.fatal(uex);
            throw (new IOException("Unrecoverable Key Exception : "
                    + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(uex)));
        } catch (KeyStoreException kex)
        {
            fConstants.logger
                    .fatal("KeyStore Exception raised during private keystore load <"
                            + config.getKeyStore() + ">");
            fConstants.logger.fatal(kex);
            throw (new IOException("Keystore Exception : "
                    + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(kex)));
        }
        // The truststore is loaded in a second block, so its failures are logged with the
        // truststore path rather than the keystore path.
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore tks = KeyStore.getInstance("JKS");

            File s = new File(config.getTrustStore());
            if (s.exists() == false)
            {
                throw (new FileNotFoundException("Truststore file: "
                        + config.getTrustStore() + " does not exist"));
            }
            FileInputStream is = fFile.openFileInputStream(new File(
                    config.getTrustStore()));
            try
            {
                if (config.getTrustStorePassword() != null)
                    tks.load(is, config.getTrustStorePassword().toCharArray());
                else
                    tks.load(is, config.getKeyStorePassword().toCharArray());
            } finally
            {
                is.close();
            }
            // The trust managers built here check the peer's certificates against the entries held
            // in this truststore.
            tmf.init(tks);
            Enumeration i = tks.aliases();
            // The listing numbers truststore aliases from 0, so three CA entries are logged as 0,
            // 1 and 2.
            int num = 0;

            while (i.hasMoreElements())
            {
                String name = (String) i.nextElement();
                fConstants.logger.debug("Loaded Trusted CA Certificate " + num
                        + " " + name);
                num++;
            }
            // The keystore is listed after trimming, so only the entries left for this context
            // appear.
            i = ks.aliases();
            while (i.hasMoreElements())
            {
                String name = (String) i.nextElement();
                fConstants.logger.debug("Loaded Certificate " + name);
            }
            // A null result makes SSLContext.init fall back to its own default SecureRandom.
            SecureRandom random = loadSecureRandom(config.getRandomAlgorithm(), config.getRandomProvider());
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
            config.getCertRequired();
        } catch (IOException iex)
        {
            // Unlike the other handlers here, this one logs only the path and rethrows the same
            // exception without logging its stack.
            fConstants.logger
                    .fatal("IOException raised loading truststore keystore <"
                            + config.getTrustStore() + ">");
            throw iex;
        } catch (NoSuchAlgorithmException nex)
        {
            fConstants.logger
                    .fatal("Algorithm not raised during truststore keystore load <"
                            + config.getTrustStore() + ">");
            fConstants.logger.fatal(nex);
            throw (new IOException("No such algorithm found : "
                    + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(nex)));
        } catch (CertificateException cex)
        {
            fConstants.logger
                    .fatal("Certificate error raised during truststore keystore load <"
                            + config.getTrustStore() + ">");
            fConstants.logger.fatal(cex);
            throw (new IOException("Certificate Exception : "
                    + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(cex)));
        } catch (KeyStoreException kex)
        {
            fConstants.logger
                    .fatal("KeyStore Exception raised during truststore keystore load <"
                            + config.getTrustStore() + ">");
            fConstants.logger.fatal(kex);
            throw (new IOException("Keystore Exception : "
                    + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(kex)));
        } catch (KeyManagementException mex)
        {
            fConstants.logger
                    .fatal("KeyManagement Exception raised during truststore keystore load <"
                            + config.getTrustStore() + ">");
            fConstants.logger.fatal(mex);
            throw (new IOException("KeyManagement Exception : "
                    + com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(mex)));
        }

        // The context is returned fully initialised, ready for engines or socket factories.
        return context;
    }

    /**
     * Returns null unless a usable generator is found, and callers treat null as the JVM default.
     */
    @Override
    public SecureRandom loadSecureRandom(String algorithm, String provider)
    {
        SecureRandom random = null;
        // Only a name longer than one character is tried. "SHA1PRNG" is looked up, while null or a
        // one-letter name such as "X" goes straight to the default.
        if ( algorithm != null && algorithm.length() > 1 )
        {
            try
            {
                
                // The provider is consulted only when an algorithm is given; a provider without an
                // algorithm is ignored.
                if(provider != null){
                    random = SecureRandom.getInstance(algorithm, provider);
                    fConstants.logger.debug("Using secure random generator algoritm : "+algorithm+" provided by "+provider );
                }else{
                    random = SecureRandom.getInstance(algorithm);
                    fConstants.logger.debug("Using secure random generator algoritm : "+algorithm);
                }
            }
            catch (Exception ex)
            {
                // Any failure, such as an unknown algorithm or provider name, is logged and leaves
                // random null, so context creation continues with the default generator.
                fConstants.logger.log("Unable to load secure random generator algoritm : "+algorithm+" using default");
            }
        }
        else
        {
            fConstants.logger.debug("Using default SecureRandom generator");
        }
        return random;
    }

}
