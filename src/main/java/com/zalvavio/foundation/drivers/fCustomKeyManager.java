/*
 * Wraps another X509 key manager and steers only the choice of client certificate. When an alias
 * is configured and the wrapped manager lists a matching client alias (ignoring case) for one of
 * the offered key types, that alias is returned. Otherwise the wrapped manager's own choice
 * stands. Server alias choice, certificate chains and private keys pass straight to the wrapped
 * manager, which supplies the key for whichever alias is picked.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.io.fConnectionSettings;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * A key manager that presents one chosen certificate as the client certificate, when the key
 * store holds a key of that alias for the connection's key type; otherwise it leaves the choice
 * to the wrapped key manager.
 */
class fCustomKeyManager extends X509ExtendedKeyManager
{
    private final X509KeyManager myManager;
    private final String myAlias;

    /**
     * Presents the certificate named by fConnectionSettings.sCertificateAlias.
     */
    fCustomKeyManager(X509KeyManager manager)
    {
        // Reads the static alias once, at construction; later changes to that field do not affect
        // this instance.
        this(manager, fConnectionSettings.sCertificateAlias);
    }

    fCustomKeyManager(X509KeyManager manager, String alias)
    {
        myManager = manager;
        myAlias = alias;
    }

    private String chooseAlias(String[] keyTypes, Principal[] issuers, String chosen)
    {
        // With no alias configured, the wrapped manager's choice is returned untouched.
        if (myAlias == null || myAlias.isEmpty())
        {
            return chosen;
        }
        // Key types are tried in the order the peer offered them, and the first match wins. With
        // myAlias "Client", key types RSA then EC, and an RSA list of "server" and "client", the
        // result is "client", spelled as the store has it, and EC is never looked at.
        for (String keyType : keyTypes)
        {
            String[] aliases = myManager.getClientAliases(keyType, issuers);
            if (aliases != null)
            {
                for (String alias : aliases)
                {
                    if (alias.equalsIgnoreCase(myAlias))
                    {
                        return alias;
                    }
                }
            }
        }
        return chosen;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        // The wrapped manager's choice is computed first, even when the configured alias then
        // overrides it.
        return chooseAlias(keyTypes, issuers, myManager.chooseClientAlias(keyTypes, issuers, socket));
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine)
    {
        // A plain X509KeyManager has no engine method, so its socket method is asked instead, with
        // a null socket.
        String chosen = myManager instanceof X509ExtendedKeyManager
                ? ((X509ExtendedKeyManager) myManager).chooseEngineClientAlias(keyTypes, issuers, engine)
                : myManager.chooseClientAlias(keyTypes, issuers, null);
        return chooseAlias(keyTypes, issuers, chosen);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return myManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return myManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return myManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        return myManager instanceof X509ExtendedKeyManager
                ? ((X509ExtendedKeyManager) myManager).chooseEngineServerAlias(keyType, issuers, engine)
                : myManager.chooseServerAlias(keyType, issuers, null);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return myManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        return myManager.getPrivateKey(alias);
    }
}
