/*
 * Configures an HTTPS interface (protocol nhps): it has every HTTP setting of fHTTPConfig plus the
 * SSL settings of fBaseSSLConfig. Each SSL accessor reads or writes a field of one private
 * fSSLSettings holder and does no other work. Serialisation writes all the inherited fields first
 * and then the SSL block, and reading follows the same order. Changing the order in one of the two
 * methods without the other would make stored configurations read back wrongly.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Configuration of an HTTPS interface (nhps): an HTTP interface with the SSL settings.
 */
public class fHTTPSConfig extends fHTTPConfig implements fBaseSSLConfig
{
    /**
     * There is one holder per configuration. Whatever the setters below store in it is what
     * mySSL.write later writes to the stream.
     */
    private final fSSLSettings mySSL = new fSSLSettings();

    /**
     * An HTTPS interface that starts with the realm.
     */
    public fHTTPSConfig(String name, String adapter, int port)
    {
        // This goes through the protected fHTTPConfig constructor, which passes autoStart true.
        // The only difference from a plain HTTP interface is the nhps protocol identifier.
        super(name, fConnectionDetails.PROTOCOL_IDENTIFIER.nhps, adapter, port);
    }

    @Override
    public String getKeyStore()
    {
        return mySSL.myKeyStore;
    }

    @Override
    public void setKeyStore(String keyStore)
    {
        mySSL.myKeyStore = keyStore;
    }

    @Override
    public String getKeyStorePassword()
    {
        return mySSL.myKeyStorePassword;
    }

    @Override
    public void setKeyStorePassword(String password)
    {
        mySSL.myKeyStorePassword = password;
    }

    @Override
    public String getPrivateKeyPassword()
    {
        return mySSL.myPrivateKeyPassword;
    }

    @Override
    public void setPrivateKeyPassword(String password)
    {
        mySSL.myPrivateKeyPassword = password;
    }

    @Override
    public String getTrustStore()
    {
        return mySSL.myTrustStore;
    }

    @Override
    public void setTrustStore(String trustStore)
    {
        mySSL.myTrustStore = trustStore;
    }

    @Override
    public String getTrustStorePassword()
    {
        return mySSL.myTrustStorePassword;
    }

    @Override
    public void setTrustStorePassword(String password)
    {
        mySSL.myTrustStorePassword = password;
    }

    @Override
    public String getAlias()
    {
        return mySSL.myAlias;
    }

    @Override
    public void setAlias(String alias)
    {
        mySSL.myAlias = alias;
    }

    @Override
    public boolean getCertRequired()
    {
        return mySSL.isCertRequired;
    }

    @Override
    public void setCertRequired(boolean required)
    {
        mySSL.isCertRequired = required;
    }

    @Override
    public String[] getEnabledCiphers()
    {
        // Returns the array the holder keeps, and null when no ciphers were set.
        return mySSL.myEnabledCiphers;
    }

    @Override
    public void setEnabledCiphers(String[] ciphers)
    {
        mySSL.myEnabledCiphers = ciphers;
    }

    @Override
    public void setConfigredCiphers(String[] ciphers)
    {
        // This fills myConfiguredCiphers, which is kept apart from myEnabledCiphers, so it does
        // not change what getEnabledCiphers returns.
        mySSL.myConfiguredCiphers = ciphers;
    }

    @Override
    public String getProvider()
    {
        return mySSL.myProvider;
    }

    @Override
    public String getRandomAlgorithm()
    {
        return mySSL.myRandomAlgorithm;
    }

    @Override
    public String getRandomProvider()
    {
        return mySSL.myRandomProvider;
    }

    @Override
    public String getCRL()
    {
        return mySSL.myCRL;
    }

    @Override
    public String getCRLClassName()
    {
        return mySSL.myCRLClassName;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        super.writeExternal(out);
        // The SSL data goes after every HTTP, socket and base field, so it always sits at the end
        // of this configuration's bytes.
        mySSL.write(out);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        super.readExternal(in);
        // The inherited fields must be read first so that the stream is at the start of the SSL
        // block, matching writeExternal.
        mySSL.read(in);
    }
}
