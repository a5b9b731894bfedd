package com.zalvavio.foundation.drivers.configuration;

/**
 * The certificates a client uses for SSL connections: its key store (and the alias of the
 * certificate to present), its trust store, the SSL protocol and the cipher suites to enable.
 * Unset values are null, which leaves the JVM's javax.net.ssl settings in force.
 */
public interface fSslCertificateConfiguration
{
    /**
     * @return true if any of the settings is given, so that SSL needs configuring at all
     */
    boolean isSSLConfigured();

    String getKeyStorePath();

    String getKeyStorePassword();

    String getCertificateAlias();

    String getTrustStorePath();

    String getTrustStorePassword();

    String getSslProtocol();

    String[] getEnabledCiphers();
}
