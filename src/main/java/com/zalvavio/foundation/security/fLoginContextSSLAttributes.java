package com.zalvavio.foundation.security;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * The SSL settings a client connection uses: key store (path, password, certificate alias), trust
 * store (path, password), protocol and enabled cipher suites. Unset values are null, which lets
 * the drivers fall back to the JVM's defaults. For the NSS (PKCS#11) modes the NSS configuration
 * file and provider name come from the properties {@code Nirvana.ssl.pkcs11.nss.config} and
 * {@code Nirvana.ssl.pkcs11.nss.name}.
 */
public class fLoginContextSSLAttributes {
    private String myKeyStorePath;
    private String myKeyStorePass;
    private String myKeyStoreCert;
    private String myTrustStorePath;
    private String myTrustStorePass;
    private String myProtocol;
    private String[] myEnabledCiphers;
    private final String myPKCS11NSSConfigFile = fSystemConfiguration.getProperty("Nirvana.ssl.pkcs11.nss.config");
    private final String myPKCS11NSSName = fSystemConfiguration.getProperty("Nirvana.ssl.pkcs11.nss.name");

    /**
     * @param path the key store file
     * @param password its password
     * @param certAlias the alias of the client certificate to present, or null for any
     */
    public void setKeyStore(String path, String password, String certAlias) {
        myKeyStorePath = path;
        myKeyStorePass = password;
        myKeyStoreCert = certAlias;
    }

    public void setTrustStore(String path, String password) {
        myTrustStorePath = path;
        myTrustStorePass = password;
    }

    public void setSSLProtocol(String protocol) {
        myProtocol = protocol;
    }

    public void setEnabledCiphers(String[] ciphers) {
        myEnabledCiphers = ciphers == null ? null : ciphers.clone();
    }

    public String getKeyStorePath() {
        return myKeyStorePath;
    }

    public String getKeyStorePass() {
        return myKeyStorePass;
    }

    public String getKeyStoreCert() {
        return myKeyStoreCert;
    }

    public String getTrustStorePath() {
        return myTrustStorePath;
    }

    public String getTrustStorePass() {
        return myTrustStorePass;
    }

    public String getProtocol() {
        return myProtocol;
    }

    public String[] getEnabledCiphers() {
        return myEnabledCiphers == null ? null : myEnabledCiphers.clone();
    }

    public String getPKCS11NSSConfigFile() {
        return myPKCS11NSSConfigFile;
    }

    public String getPKCS11NSSName() {
        return myPKCS11NSSName;
    }
}
