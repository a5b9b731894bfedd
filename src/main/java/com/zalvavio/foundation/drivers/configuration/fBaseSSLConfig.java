package com.zalvavio.foundation.drivers.configuration;

/**
 * The SSL settings shared by the secure interfaces (nsps, nhps): the key store holding the
 * interface's key and certificate (and the alias of the entry to use), the trust store holding
 * the certificates it trusts, whether clients must present a certificate, the cipher suites, the
 * JSSE and random number providers, and a certificate revocation list (a file, or a validator
 * class) applied to client certificates.
 */
public interface fBaseSSLConfig
{
    String getKeyStore();

    void setKeyStore(String keyStore);

    String getKeyStorePassword();

    void setKeyStorePassword(String password);

    /**
     * @return the password of the private key, or null when the key store password opens it
     */
    String getPrivateKeyPassword();

    void setPrivateKeyPassword(String password);

    String getTrustStore();

    void setTrustStore(String trustStore);

    String getTrustStorePassword();

    void setTrustStorePassword(String password);

    /**
     * @return the alias of the key store entry the interface presents, or null/empty for any
     */
    String getAlias();

    void setAlias(String alias);

    /**
     * @return true if clients must present a trusted certificate
     */
    boolean getCertRequired();

    void setCertRequired(boolean required);

    /**
     * @return the cipher suites the interface enables, or null for the provider's defaults
     */
    String[] getEnabledCiphers();

    void setEnabledCiphers(String[] ciphers);

    /**
     * Records the cipher suites the SSL implementation supports for this interface.
     */
    void setConfigredCiphers(String[] ciphers);

    /**
     * @return the JSSE provider name, or null for the JVM's default
     */
    String getProvider();

    String getRandomAlgorithm();

    String getRandomProvider();

    /**
     * @return the certificate revocation list file, or null
     */
    String getCRL();

    /**
     * @return the name of an fConnectionValidator class that checks client certificates, or null
     */
    String getCRLClassName();
}
