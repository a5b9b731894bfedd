package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fConnectionValidator;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Works out the subject of an SSL connection from the certificate its peer presented, and loads
 * the validator an SSL interface applies to client certificates.
 */
public final class fSubjectHelper
{
    private fSubjectHelper()
    {
    }

    /**
     * @param distinguishedName an X.500 name such as {@code CN=client,OU=dev,O=org}
     * @return the value of its common name, or "" if it has none (or is not a distinguished name)
     */
    public static String extractCN(String distinguishedName)
    {
        if (distinguishedName == null)
        {
            return "";
        }
        try
        {
            LdapName name = new LdapName(distinguishedName);
            // The most specific RDN comes last in an LdapName
            for (int i = name.size() - 1; i >= 0; i--)
            {
                Rdn rdn = name.getRdn(i);
                if (rdn.getType().equalsIgnoreCase("CN"))
                {
                    return String.valueOf(rdn.getValue());
                }
            }
        }
        catch (InvalidNameException e)
        {
            // not a distinguished name
        }
        return "";
    }

    /**
     * The subject of a connection whose peer presented a certificate: {@code <CN>@<peer address>}.
     * When the login context is a server context with a connection validator, the certificate
     * chain is validated first; a rejected connection is closed.
     *
     * @param socket the connection's socket
     * @param session its SSL session
     * @param context the connection's login context
     * @return the subject, or null if the peer presented no certificate or was rejected
     */
    public static fSubject extractSubject(Socket socket, SSLSession session, fLoginContext context)
    {
        Certificate[] chain;
        try
        {
            chain = session.getPeerCertificates();
        }
        catch (SSLPeerUnverifiedException e)
        {
            return null;
        }
        if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
        {
            return null;
        }

        if (context instanceof AbstractServerLoginContext)
        {
            fConnectionValidator validator = ((AbstractServerLoginContext) context).getConnectionValidator();
            if (validator != null && !validator.isValid(socket.getRemoteSocketAddress(), chain))
            {
                fConstants.logger.warn("SSL> Certificate of " + socket.getRemoteSocketAddress() + " was rejected, closing the connection");
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    // closing anyway
                }
                return null;
            }
        }

        X509Certificate leaf = (X509Certificate) chain[0];
        String dn = leaf.getSubjectX500Principal().getName();
        String cn = extractCN(dn);
        String user = cn.isEmpty() ? dn : cn;
        String host = socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() : null;
        return new fSubject(user, host, true);
    }

    /**
     * @param config an interface configuration
     * @return the validator for client certificates of an SSL interface: an instance of its
     *         configured validator class, else a handler of its revocation list file; null when
     *         neither is configured or the interface is not an SSL one
     * @throws IOException if the validator class or the revocation list cannot be loaded
     */
    public static fConnectionValidator loadValidator(fBaseDriverConfig config) throws IOException
    {
        if (!(config instanceof fBaseSSLConfig))
        {
            return null;
        }
        fBaseSSLConfig ssl = (fBaseSSLConfig) config;
        try
        {
            if (ssl.getCRLClassName() != null && !ssl.getCRLClassName().isEmpty())
            {
                Object validator = Class.forName(ssl.getCRLClassName()).getDeclaredConstructor().newInstance();
                if (!(validator instanceof fConnectionValidator))
                {
                    throw new IOException(ssl.getCRLClassName() + " is not an " + fConnectionValidator.class.getSimpleName());
                }
                return (fConnectionValidator) validator;
            }
            if (ssl.getCRL() != null && !ssl.getCRL().isEmpty())
            {
                return new fCRLHandler(ssl.getCRL());
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Unable to load the certificate validator for " + config.getName() + ": " + e, e);
        }
        return null;
    }
}
