/*
 * Holds the values behind the secure configurations as package-visible fields, with write and read
 * moving them over an event stream. write emits thirteen values in a fixed order, and read assigns
 * them in exactly that order. Adding, removing or moving a value therefore means changing both
 * methods together. myConfiguredCiphers is in neither method.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * The values behind {@link fBaseSSLConfig}, kept in one place for the secure configurations
 * (which extend different base configurations).
 */
final class fSSLSettings
{
    String myKeyStore;
    String myKeyStorePassword;
    String myPrivateKeyPassword;
    String myTrustStore;
    String myTrustStorePassword;
    String myAlias;
    boolean isCertRequired;
    String[] myEnabledCiphers;
    String[] myConfiguredCiphers;
    String myProvider;
    String myRandomAlgorithm;
    String myRandomProvider;
    String myCRL;
    String myCRLClassName;

    void write(fEventOutputStream out) throws IOException
    {
        fDriverConfig.writeOptional(out, myKeyStore);
        fDriverConfig.writeOptional(out, myKeyStorePassword);
        fDriverConfig.writeOptional(out, myPrivateKeyPassword);
        fDriverConfig.writeOptional(out, myTrustStore);
        fDriverConfig.writeOptional(out, myTrustStorePassword);
        fDriverConfig.writeOptional(out, myAlias);
        // Written as a bare boolean rather than through writeOptional, so read must take it with
        // readBoolean at exactly this position.
        out.writeBoolean(isCertRequired);
        // The array overload is matched by readOptionalArray at the same position in read, not by
        // readOptional.
        fDriverConfig.writeOptional(out, myEnabledCiphers);
        fDriverConfig.writeOptional(out, myProvider);
        fDriverConfig.writeOptional(out, myRandomAlgorithm);
        fDriverConfig.writeOptional(out, myRandomProvider);
        fDriverConfig.writeOptional(out, myCRL);
        fDriverConfig.writeOptional(out, myCRLClassName);
    }

    void read(fEventInputStream in) throws IOException
    {
        myKeyStore = fDriverConfig.readOptional(in);
        myKeyStorePassword = fDriverConfig.readOptional(in);
        myPrivateKeyPassword = fDriverConfig.readOptional(in);
        myTrustStore = fDriverConfig.readOptional(in);
        myTrustStorePassword = fDriverConfig.readOptional(in);
        myAlias = fDriverConfig.readOptional(in);
        isCertRequired = in.readBoolean();
        myEnabledCiphers = fDriverConfig.readOptionalArray(in);
        myProvider = fDriverConfig.readOptional(in);
        myRandomAlgorithm = fDriverConfig.readOptional(in);
        myRandomProvider = fDriverConfig.readOptional(in);
        myCRL = fDriverConfig.readOptional(in);
        myCRLClassName = fDriverConfig.readOptional(in);
    }
}
