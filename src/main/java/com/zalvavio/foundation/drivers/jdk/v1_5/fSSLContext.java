/*
 * Builds a TLS SSLContext from a configuration naming a JKS keystore, which holds this side's key
 * pair, and a JKS truststore, which holds the certificates used to trust the peer. getContext
 * checks the required settings and creates the context through instantiateSSLContext. It then
 * loads the keystore, trimKeyStore cuts it down to the configured alias, and a SunX509 key manager
 * factory is built from it. Next it loads the truststore into a trust manager factory and
 * initialises the context with an optional SecureRandom from loadSecureRandom. Every checked
 * failure is logged as fatal and turned into an IOException whose text comes from getMessage.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fSSLContextFactory;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSLContext factory that uses two keystores :<br>
 * 1st keystore has the private key of this client and is public / private keys<br>
 * 2nd keystore is the Truststore and holds the CA root cert used to trust the other party in the SSL connection
 */
public class fSSLContext implements fSSLContextFactory {
	/**
	 * Constructs a fSSLContext
	 */
	public fSSLContext(){}
	
	/**
	 * Creates a TLS SSLContext from the supplied configuration.
	 * 
	 * @param conf
	 *            fBaseSSLConfig configuration class
	 * @return Object the SSLContext
	 * @throws IOException
	 */
	public Object getContext(fBaseSSLConfig conf) throws IOException {
		// Both store paths and both store passwords must be present. A missing one fails before
		// any provider or file is touched.
		if (conf.getKeyStore() == null) {
			throw new IOException(
					"No Keystore file supplied, unable to support SSL");
		}
		if (conf.getTrustStore() == null) {
			throw new IOException(
					"No Truststore file supplied, unable to support SSL");
		}
		if (conf.getTrustStorePassword() == null) {
			throw new IOException(
					"No Truststore password supplied, unable to support SSL");
		}
		if (conf.getKeyStorePassword() == null) {
			throw new IOException(
					"No Keystore password supplied, unable to support SSL");
		}

		// Create context instance
		SSLContext ctx = instantiateSSLContext(conf);

		// Load key store
		KeyStore keyS;
		KeyManagerFactory kmf;
		try {
			// The key manager algorithm and the keystore type are fixed, so only JKS keystores can
			// be loaded here.
			kmf = KeyManagerFactory.getInstance("SunX509");
			keyS = KeyStore.getInstance("JKS");
			// The explicit existence check gives a clear message. The resulting
			// FileNotFoundException is caught as an IOException below, logged and rethrown
			// unchanged.
			if (!new File(conf.getKeyStore()).exists()) {
				throw new FileNotFoundException("Keystore file: "
						+ conf.getKeyStore() + " does not exist");
			}

            // try-with-resources closes the keystore stream whether or not load succeeds, for
            // example when the password is wrong.
            try (FileInputStream fis = fFile.openFileInputStream(conf.getKeyStore())) {
				keyS.load(fis, conf.getKeyStorePassword().toCharArray());
			}
			// The keystore is trimmed before kmf.init, so the key managers see only the entry for
			// the configured alias.
			trimKeyStore(conf, keyS);

			// A separate private key password is used when one is configured; otherwise the
			// keystore password must also unlock the key.
			if (conf.getPrivateKeyPassword() != null)
				kmf.init(keyS, conf.getPrivateKeyPassword().toCharArray());
			else
				kmf.init(keyS, conf.getKeyStorePassword().toCharArray());

		} catch (IOException ioE) {
			fConstants.logger
					.fatal("IOException raised while loading private keystore <"+ conf.getKeyStore() + "> : "+getMessage(ioE));
			fConstants.logger.fatal(ioE);
			throw ioE;
		} catch (NoSuchAlgorithmException aE) {
			fConstants.logger
					.fatal("Algorithm not raised during private keystore load <"+ conf.getKeyStore() + ">");
			fConstants.logger.fatal(aE);
			throw new IOException("No such algorithm found : "+getMessage(aE));
		} catch (CertificateException cE) {
			fConstants.logger
					.fatal("Certificate error raised during private keystore load <"+ conf.getKeyStore() + ">");
			fConstants.logger.fatal(cE);
			throw new IOException("Certificate Exception : "+getMessage(cE));
		} catch (UnrecoverableKeyException uE) {
			fConstants.logger
					.fatal("Unrecoverable Key Exception raised during private keystore load <"+ conf.getKeyStore() + ">");
			fConstants.logger.fatal(uE);
			throw new IOException("Unrecoverable Key Exception : "+getMessage(uE));
		} catch (KeyStoreException kE) {
			fConstants.logger
					.fatal("KeyStore Exception raised during private keystore load <"+ conf.getKeyStore() + ">");
			fConstants.logger.fatal(kE);
			throw new IOException("Keystore Exception : "+getMessage(kE));
		}

		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore trustS = KeyStore.getInstance("JKS");
			File tsFile = new File(conf.getTrustStore());
			if (!tsFile.exists()) {
				throw new FileNotFoundException("Truststore file: "
						+ conf.getTrustStore() + " does not exist");
			}
            try (FileInputStream fis = fFile.openFileInputStream(tsFile)) {
			if (conf.getTrustStorePassword() != null) {
				trustS.load(fis, conf.getTrustStorePassword().toCharArray());
			} else {
				trustS.load(fis, conf.getKeyStorePassword().toCharArray());
			}
			}
			// The trust managers built here trust the certificates held in this truststore when
			// checking the peer.
			tmf.init(trustS);
			// The debug listing numbers truststore aliases from 0 and only enumerates them when
			// debug logging is on.
			if (fConstants.logger.isDebugEnabled()) {
				int count = 0;
				for (Enumeration<String> e = trustS.aliases(); e
						.hasMoreElements();) {
					String s = e.nextElement();
					fConstants.logger.debug("Loaded Trusted CA Certificate "
							+ count + " " + s);
					count++;
				}
			}
			if (fConstants.logger.isDebugEnabled()) {
				for (Enumeration<String> e = keyS.aliases(); e.hasMoreElements();) {
					String s = e.nextElement();
					fConstants.logger.debug("Loaded Certificate " + s);
				}
			}
			// A null result makes SSLContext.init fall back to its own default SecureRandom.
			SecureRandom sr = loadSecureRandom(conf.getRandomAlgorithm(),conf.getRandomProvider());
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), sr);
			
			conf.getCertRequired();
			// The context is returned fully initialised, ready for creating engines or socket
			// factories.
			return ctx;
		} catch (IOException ioE) {
			fConstants.logger
					.fatal("IOException raised loading truststore keystore <"+ conf.getTrustStore() + ">");
			throw ioE;
		} catch (NoSuchAlgorithmException aE) {
			fConstants.logger
					.fatal("Algorithm not raised during truststore keystore load <"+ conf.getTrustStore() + ">");
			fConstants.logger.fatal(aE);
			throw new IOException("No such algorithm found : "+getMessage(aE));
		} catch (CertificateException cE) {
			fConstants.logger
					.fatal("Certificate error raised during truststore keystore load <"+ conf.getTrustStore() + ">");
			fConstants.logger.fatal(cE);
			throw new IOException("Certificate Exception : "+getMessage(cE));
		} catch (KeyStoreException kE) {
			fConstants.logger
					.fatal("KeyStore Exception raised during truststore keystore load <"+ conf.getTrustStore() + ">");
			fConstants.logger.fatal(kE);
			throw new IOException("Keystore Exception : "+getMessage(kE));
		} catch (KeyManagementException mE) {
			fConstants.logger
					.fatal("KeyManagement Exception raised during truststore keystore load <"+ conf.getTrustStore() + ">");
			fConstants.logger.fatal(mE);
			throw new IOException("KeyManagement Exception : "+getMessage(mE));
		}
	}

	/**
	 * Removes every entry but the configured alias from the KeyStore, so that
	 * only the certificate wished for this channel is used.
	 * 
	 * @param conf
	 *            fBaseSSLConfig the SSL configuration
	 * @param keyS
	 *            KeyStore the key store
	 * @throws IOException
	 * @throws KeyStoreException
	 */
	public static void trimKeyStore(fBaseSSLConfig conf, KeyStore keyS)
			throws KeyStoreException, IOException {
		Enumeration<String> e;
		// Entries are removed only when there are at least two and an alias is configured. A
		// single-entry keystore is left alone even if its alias differs from the configured one.
		if (keyS.size() > 1) {
			e = keyS.aliases();
			if (conf.getAlias() != null && conf.getAlias().length() > 0) {

				// The aliases to delete are collected first and removed afterwards, so the
				// keystore is not changed while its alias enumeration is being read.
				ArrayList<String> aliases = new ArrayList<String>();
				while (e.hasMoreElements()) {
					String alias = e.nextElement();
					// Matching ignores case. With entries "a", "B" and "c" and alias "b", only "B"
					// is kept. An alias that matches nothing deletes every entry and ends in the
					// exception below.
					if (!alias.equalsIgnoreCase(conf.getAlias()))
						aliases.add(alias);
				}
				for (String alias : aliases) {
					keyS.deleteEntry(alias);
				}
			}
		}
		else
		{
			// The TRACE check is part of the loop condition, so with tracing off the aliases are
			// not walked at all.
			for (e = keyS.aliases(); e.hasMoreElements() && fConstants.logger.canLog(fLogLevel.TRACE);) {
				fConstants.logger.trace("KeyStore has only one certificate :"+e.nextElement().toString());
			}
		}
		// An empty result, from an empty keystore or an unmatched alias, is fatal for this
		// context.
		if (keyS.size() == 0) {
			
			fConstants.logger.fatal("No certificates found in keystore : "
					+ conf.getKeyStore() + ", Alias : " + conf.getAlias());
			throw new IOException("No certificates found in keystore : "
					+ conf.getKeyStore() + ", Alias : " + conf.getAlias());
		}
	}
	
	/**
	 * Returns a TLS SSLContext from the configured provider, or the JVM default
	 * 
	 * @param conf - fBaseSSLConfig
	 * @return - the appropriate context
	 * @throws IOException 
	 */
	public static SSLContext instantiateSSLContext(fBaseSSLConfig conf) throws IOException {
		String provider = conf.getProvider();
		try {
			SSLContext sslCtx = null;
			// A named provider is tried first. An unknown provider name is logged and the JVM
			// default TLS implementation is used instead of failing.
			if (provider != null) {
				try {
					sslCtx = SSLContext.getInstance("TLS", provider);
				} catch (NoSuchProviderException npE) {
					fConstants.logger
							.fatal("No such provider found "
									+ provider + " using JVM default");
					fConstants.logger.fatal(npE);
					// Try the default
					sslCtx = SSLContext.getInstance("TLS");
				}
			} else {
				// Try the default
				sslCtx = SSLContext.getInstance("TLS");
			}

			if (fConstants.logger.canLog(fLogLevel.TRACE)) {
				fConstants.logger.trace("JSSE provider "
						+ sslCtx.getProvider().toString() + " used");
			}
			return sslCtx;
		} catch (RuntimeException rE) {
			fConstants.logger
					.fatal("No support for TLS found during initial SSL Context load. Unable to support SSL");
			fConstants.logger.fatal(getMessage(rE));
			throw new IOException("No support for TLS found during initial SSL Context load: "+getMessage(rE));
		} catch (NoSuchAlgorithmException aE) {
			fConstants.logger
					.fatal("Algorithm not found during initial SSL Context load. Unable to support SSL");
			fConstants.logger.fatal(aE);
			throw new IOException("No such algorithm found during initial SSL Context load : "+getMessage(aE));
		}
	}
	
	/**
	 * Load the SecureRandom algorithm and provider to use
	 * 
	 * @param algorithm - the algorithm to use
	 * @param randomProvider - the provider to use
	 * @return null or a SecureRandom
	 */
	@Override
	public SecureRandom loadSecureRandom(String algorithm, String randomProvider) {
		SecureRandom sr = null;
		// Only an algorithm name longer than one character is tried; null or shorter names leave
		// sr null, and the JVM default generator is used.
		if (algorithm != null && algorithm.length() > 1) {
			try {
				if (randomProvider != null) {
					// The provider is used only when an algorithm is given; a provider without an
					// algorithm is ignored.
					sr = SecureRandom.getInstance(algorithm, randomProvider);
					if (fConstants.logger.isDebugEnabled()) {
						 fConstants.logger.debug("Using secure random generator algoritm : " + algorithm + " provided by " + randomProvider);
					}
				} else {
					sr = SecureRandom.getInstance(algorithm);
					if (fConstants.logger.isDebugEnabled()) {
						 fConstants.logger.debug("Using secure random generator algoritm : " + algorithm);
					}
				}
			} catch (Exception e) {
				 // Any failure, such as an unknown algorithm or provider, is logged and null is
				 // returned, so context creation continues with the default generator.
				 fConstants.logger.log("Unable to load secure random generator algoritm : " + algorithm + " using default");
			}
		} else {
			if ( fConstants.logger.isDebugEnabled()) {
				 fConstants.logger.debug("Using default SecureRandom generator");
			}

		}
		return sr;
	}
	
	public static String getMessage(Exception e)
	{
		if(e != null)
		{
			// An empty or null message falls back to the class description, for example "class
			// java.io.IOException", so log lines never end in a blank reason.
			if(e.getMessage() != null && e.getMessage().length() > 0)
			{
				return e.getMessage();
			}
			return e.getClass().toString();
		}
		return "Unknown exception raised, is Null";
	}
}
