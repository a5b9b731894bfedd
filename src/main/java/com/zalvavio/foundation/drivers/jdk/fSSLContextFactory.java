package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Builds the SSL context of a secure interface from its configuration.
 */
public interface fSSLContextFactory
{
    /**
     * @param config the interface's SSL settings
     * @return the initialised javax.net.ssl.SSLContext
     * @throws IOException if the key or trust material cannot be loaded
     */
    Object getContext(fBaseSSLConfig config) throws IOException;

    /**
     * @param algorithm the random number algorithm, or null for the default generator
     * @param provider the provider of the algorithm, or null for any
     * @return the generator, or null to use the default one
     */
    SecureRandom loadSecureRandom(String algorithm, String provider);
}
