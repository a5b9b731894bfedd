/*
 * Builds a server socket context whose config is an fSSLConfig carrying key store, trust store,
 * certificate revocation, random number, JSSE provider and cipher settings. Builder collects these
 * values, and build() passes the builder to the private constructor. The constructor hands a new
 * fSSLConfig to the parent class, then copies into it each builder option that is non-null, so
 * unset options keep the config's own starting values. After construction, every getter here reads
 * the config rather than the builder. Options shared with plain server sockets go through the
 * parent class and its builder.
 */
package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.configuration.fSSLConfig;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A server context for creating server sockets that support only encrypted data transport. Server SSL transport
 * supports the same configuration options as server socket transport.
 *
 * @see ServerSocketTransportContext
 */
public class ServerSSLTransportContext extends ServerSocketTransportContext
{
    /**
     * Same object as the inherited config field, typed as fSSLConfig so the SSL setters and
     * getters need no cast at each call.
     */
    private final fSSLConfig sslconfig;

    /**
     * Private, so contexts are created only through Builder.build().
     */
    private ServerSSLTransportContext(Builder builder)
    {
        // The fSSLConfig constructor arguments are its starting values; the builder options below
        // are layered on top of them.
        super(builder, new fSSLConfig("NSPS", "0.0.0.0", 0, false));
        // The cast succeeds only if the inherited config field holds an fSSLConfig, such as the
        // one just passed to super; otherwise it throws ClassCastException.
        sslconfig = (fSSLConfig) config;
        // The alias starts as "raw" and changes only if the builder has a non-null key alias,
        // applied further down.
        sslconfig.setAlias("raw");
        sslconfig.setAllowClientConnections(true);
        // Unlike the string options, this flag is always copied, so a builder that never set it
        // gives false.
        sslconfig.setCertRequired(builder.isClientCertificateValidationRequired());

        // Each option from here on is applied only when non-null; a null leaves the config's
        // existing value, which the matching getter on this context then returns.
        if (builder.getKeyStore() != null) {
            sslconfig.setKeyStore(builder.getKeyStore());
        }
        if (builder.getKeyStorePassword() != null) {
            sslconfig.setKeyStorePassword(builder.getKeyStorePassword());
        }
        if (builder.getTrustStore() != null) {
            sslconfig.setTrustStore(builder.getTrustStore());
        }
        if (builder.getTrustStorePassword() != null) {
            sslconfig.setTrustStorePassword(builder.getTrustStorePassword());
        }
        if (builder.getCertRevocationListFile() != null) {
            sslconfig.setCRL(builder.getCertRevocationListFile());
        }
        if (builder.getCertRevocationClassname() != null) {
            sslconfig.setCRLClassName(builder.getCertRevocationClassname());
        }
        if (builder.getPrivateKeyPassword() != null) {
            sslconfig.setPrivateKeyPassword(builder.getPrivateKeyPassword());
        }
        // Runs after the "raw" default, so a key alias of "server" leaves the config's alias as
        // "server".
        if (builder.getKeyAlias() != null) {
            sslconfig.setAlias(builder.getKeyAlias());
        }
        if (builder.getRandomNumberProvider() != null) {
            sslconfig.setRandomProvider(builder.getRandomNumberProvider());
        }
        if (builder.getRandomNumberAlgorithm() != null) {
            sslconfig.setRandomAlgorithm(builder.getRandomNumberAlgorithm());
        }
        if (builder.getJSSEProvider() != null) {
            sslconfig.setProvider(builder.getJSSEProvider());
        }
        if (builder.getEnabledCiphers() != null) {
            // Passes the array reference held by the builder; the builder itself does not copy it.
            sslconfig.setEnabledCiphers(builder.getEnabledCiphers());
        }
    }

    /**
     * Like every getter in this class, this reads the config, so it reflects any defaults the
     * builder did not override.
     */
    public boolean isClientCertificateValidationRequired() {
        return sslconfig.getCertRequired();
    }

    public String getKeyStore() {
        return sslconfig.getKeyStore();
    }

    public String getKeyStorePassword() {
        return sslconfig.getKeyStorePassword();
    }

    public String getTrustStore() {
        return sslconfig.getTrustStore();
    }

    public String getTrustStorePassword() {
        return sslconfig.getTrustStorePassword();
    }

    public String getCertRevocationListFile() {
        return sslconfig.getCRL();
    }

    public String getCertRevocationClassname() {
        return sslconfig.getCRLClassName();
    }

    public String getPrivateKeyPassword() {
        return sslconfig.getPrivateKeyPassword();
    }

    public String getRandomNumberProvider() {
        return sslconfig.getRandomProvider();
    }

    public String getRandomNumberAlgorithm() {
        return sslconfig.getRandomAlgorithm();
    }

    public String getJSSEProvider() {
        return sslconfig.getProvider();
    }

    /**
     * Reads the config's configured cipher list, which comes from a different config getter than
     * getEnabledCiphers below.
     */
    public String[] getSupportedCiphers() {
        return sslconfig.getConfiguredCiphers();
    }

    public String[] getEnabledCiphers() {
        return sslconfig.getEnabledCiphers();
    }

    /**
     * Builder class for ServerSSLTransportContext.
     *
     * @see ServerSSLTransportContext
     */
    public static class Builder extends ServerSocketTransportContext.Builder
    {

        /**
         * Null means not set; the constructor skips null fields and keeps the config's own value
         * for them.
         */
        private String keyStore;
        private String keyStorePassword;
        private String trustStore;
        private String trustStorePassword;
        private String keyAlias;
        private String certAlias;
        private String certRevocationListFile;
        private String certRevocationClassname;
        private String privateKeyPassword;
        private String randomNumberProvider;
        private String randomNumberAlgorithm;
        private String JSSEProvider;
        private String[] enabledCiphers;
        private boolean clientCertificateValidationRequired;

        /**
         * Passes the URL to the parent builder; the checked exceptions are declared because the
         * parent constructor declares them.
         */
        protected Builder(URL url)
                throws InvocationTargetException, IllegalAccessException, MalformedURLException
        {
            super(url);
        }

        /**
         * All SSL fields start null and the certificate flag false, so build() with no setters
         * keeps every fSSLConfig starting value except alias "raw" and client connections allowed.
         */
        public Builder() { }

        @Override
        public ServerSSLTransportContext build()
        {
            // The constructor reads each getter once, so reassigning a builder field after build()
            // does not change a context already built.
            return new ServerSSLTransportContext(this);
        }

        /**
         * Each with* method stores its value and returns this builder, so calls can be chained
         * before build().
         */
        public Builder withClientCertificateValidationRequired(boolean clientCertificateValidationRequired) {
            this.clientCertificateValidationRequired = clientCertificateValidationRequired;
            return this;
        }

        public boolean isClientCertificateValidationRequired() {
            return clientCertificateValidationRequired;
        }

        public Builder withKeyStore(String keyStore) {
            this.keyStore = keyStore;
            return this;
        }

        public String getKeyStore() {
            return keyStore;
        }

        public Builder withKeyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public Builder withTrustStore(String trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        public String getTrustStore() {
            return trustStore;
        }

        public Builder withTrustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
            return this;
        }

        public String getTrustStorePassword() {
            return trustStorePassword;
        }

        /**
         * Overrides the "raw" alias that the constructor sets first.
         */
        public Builder withKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
            return this;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public Builder withCertAlias(String certAlias) {
            this.certAlias = certAlias;
            return this;
        }

        public String getCertAlias() {
            return certAlias;
        }

        public Builder withCertRevocationListFile(String certRevocationListFile) {
            this.certRevocationListFile = certRevocationListFile;
            return this;
        }

        public String getCertRevocationListFile() {
            return certRevocationListFile;
        }

        public Builder withCertRevocationClassname(String certRevocationClassname) {
            this.certRevocationClassname = certRevocationClassname;
            return this;
        }

        public String getCertRevocationClassname() {
            return certRevocationClassname;
        }

        public Builder withPrivateKeyPassword(String privateKeyPassword) {
            this.privateKeyPassword = privateKeyPassword;
            return this;
        }

        public String getPrivateKeyPassword() {
            return privateKeyPassword;
        }

        public Builder withRandomNumberProvider(String randomNumberProvider) {
            this.randomNumberProvider = randomNumberProvider;
            return this;
        }

        public String getRandomNumberProvider() {
            return randomNumberProvider;
        }

        public Builder withRandomNumberAlgorithm(String randomNumberAlgorithm) {
            this.randomNumberAlgorithm = randomNumberAlgorithm;
            return this;
        }

        public String getRandomNumberAlgorithm() {
            return randomNumberAlgorithm;
        }

        public Builder withJSSEProvider(String jsseProvider) {
            this.JSSEProvider = jsseProvider;
            return this;
        }

        public String getJSSEProvider() {
            return JSSEProvider;
        }

        /**
         * Stores the caller's array without copying, so changing its elements before build()
         * changes what the constructor passes on.
         */
        public Builder withEnabledCiphers(String[] enabledCiphers) {
            this.enabledCiphers = enabledCiphers;
            return this;
        }

        public String[] getEnabledCiphers() {
            return this.enabledCiphers;
        }
    }
}
