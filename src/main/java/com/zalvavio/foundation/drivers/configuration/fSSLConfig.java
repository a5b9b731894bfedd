/*
 * Describes a secure socket interface: the socket settings inherited from fSocketConfig, plus key
 * store, trust store, certificate, cipher, random source and revocation settings. All of these SSL
 * settings are held in one fSSLSettings instance. Each getter or setter reads or replaces one
 * field of that instance, storing strings and arrays as given without any checks. Serialisation
 * writes the socket fields first and the SSL fields after them, and reading must take them back in
 * that same order.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Configuration of an SSL socket interface (nsps).
 */
public class fSSLConfig extends fSocketConfig implements fBaseSSLConfig
{
    /**
     * One holder per configuration, starting with every value null or false; readExternal
     * overwrites thirteen of its fields from the stream.
     */
    private final fSSLSettings mySSL = new fSSLSettings();

    /**
     * An SSL interface that starts with the realm.
     */
    public fSSLConfig(String name, String adapter, int port)
    {
        // Delegates with autoStart true, so the interface starts with the realm.
        this(name, adapter, port, true);
    }

    public fSSLConfig(String name, String adapter, int port, boolean autoStart)
    {
        // The protocol is fixed to nsps here; callers choose only the name, adapter, port and
        // start behaviour.
        super(name, fConnectionDetails.PROTOCOL_IDENTIFIER.nsps, adapter, port, autoStart);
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
        // False until it is set or read from a stream.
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
        // Returns the stored array itself, so a caller that changes its elements changes this
        // configuration as well.
        return mySSL.myEnabledCiphers;
    }

    @Override
    public void setEnabledCiphers(String[] ciphers)
    {
        mySSL.myEnabledCiphers = ciphers;
    }

    /**
     * @return the cipher suites the SSL implementation supports for this interface, once it has
     *         been bound
     */
    public String[] getConfiguredCiphers()
    {
        // This value is not among those that fSSLSettings writes or reads, so a configuration
        // built from a stream has it null until setConfigredCiphers is called.
        return mySSL.myConfiguredCiphers;
    }

    @Override
    public void setConfigredCiphers(String[] ciphers)
    {
        mySSL.myConfiguredCiphers = ciphers;
    }

    @Override
    public String getProvider()
    {
        return mySSL.myProvider;
    }

    public void setProvider(String provider)
    {
        mySSL.myProvider = provider;
    }

    @Override
    public String getRandomAlgorithm()
    {
        return mySSL.myRandomAlgorithm;
    }

    public void setRandomAlgorithm(String algorithm)
    {
        mySSL.myRandomAlgorithm = algorithm;
    }

    @Override
    public String getRandomProvider()
    {
        return mySSL.myRandomProvider;
    }

    public void setRandomProvider(String provider)
    {
        mySSL.myRandomProvider = provider;
    }

    @Override
    public String getCRL()
    {
        return mySSL.myCRL;
    }

    public void setCRL(String crlFile)
    {
        mySSL.myCRL = crlFile;
    }

    @Override
    public String getCRLClassName()
    {
        return mySSL.myCRLClassName;
    }

    public void setCRLClassName(String className)
    {
        mySSL.myCRLClassName = className;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        // The socket fields must come before the SSL fields because readExternal takes them back
        // in this order; swapping the two calls in either method would misread every later value.
        super.writeExternal(out);
        mySSL.write(out);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        super.readExternal(in);
        mySSL.read(in);
    }
}
