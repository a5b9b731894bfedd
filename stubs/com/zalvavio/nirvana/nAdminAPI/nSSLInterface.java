// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * A socket interface over SSL (nsps): its key store, trust store and SSL options.
 */
public class nSSLInterface extends nSocketInterface
{
    private static final long serialVersionUID = 1L;

    private String myAlias;
    private String myKeyStore;
    private String myKeyStorePassword;
    private String myTrustStore;
    private String myTrustStorePassword;
    private String myPrivateKeyPassword;
    private String myRandomAlgorithm;
    private String myRandomProvider;
    private String myCRLFile;
    private String myCRLValidationClassName;
    private String myProvider;
    private String[] myEnabledCiphers;
    private boolean isCertRequired;

    public String getAlias()
    {
        return myAlias;
    }

    public void setAlias(String value)
    {
        myAlias = value;
    }

    public String getKeyStore()
    {
        return myKeyStore;
    }

    public void setKeyStore(String value)
    {
        myKeyStore = value;
    }

    public String getKeyStorePassword()
    {
        return myKeyStorePassword;
    }

    public void setKeyStorePassword(String value)
    {
        myKeyStorePassword = value;
    }

    public String getTrustStore()
    {
        return myTrustStore;
    }

    public void setTrustStore(String value)
    {
        myTrustStore = value;
    }

    public String getTrustStorePassword()
    {
        return myTrustStorePassword;
    }

    public void setTrustStorePassword(String value)
    {
        myTrustStorePassword = value;
    }

    public String getPrivateKeyPassword()
    {
        return myPrivateKeyPassword;
    }

    public void setPrivateKeyPassword(String value)
    {
        myPrivateKeyPassword = value;
    }

    public String getRandomAlgorithm()
    {
        return myRandomAlgorithm;
    }

    public void setRandomAlgorithm(String value)
    {
        myRandomAlgorithm = value;
    }

    public String getRandomProvider()
    {
        return myRandomProvider;
    }

    public void setRandomProvider(String value)
    {
        myRandomProvider = value;
    }

    public String getCRLFile()
    {
        return myCRLFile;
    }

    public void setCRLFile(String value)
    {
        myCRLFile = value;
    }

    public String getCRLValidationClassName()
    {
        return myCRLValidationClassName;
    }

    public void setCRLValidationClassName(String value)
    {
        myCRLValidationClassName = value;
    }

    public String getProvider()
    {
        return myProvider;
    }

    public void setProvider(String value)
    {
        myProvider = value;
    }

    public String[] getEnabledCiphers()
    {
        return myEnabledCiphers;
    }

    /** The cipher suites the interface allows (the flag is kept for the callers' sake: they are always taken as given). */
    public void setEnabledCiphers(String[] ciphers, boolean replace)
    {
        myEnabledCiphers = ciphers == null ? null : ciphers.clone();
    }

    public boolean isCertRequired()
    {
        return isCertRequired;
    }

    /** Whether clients must present a certificate. */
    public void setCertRequired(boolean flag)
    {
        isCertRequired = flag;
    }

    public nSSLInterface(String adapter, int port)
    {
        super(adapter, port);
    }

    @Override
    public String getProtocol()
    {
        return "nsps";
    }
}
