/*
 * Fills SagCredentials with what the connection itself supplies: the client's X.509 certificate
 * chain when the driver is a TLS driver that requires client authentication, and any extra connect
 * headers the driver holds.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zallador.security.jaas.login.SagCredentials;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

public class Util
{
    public static void extractDriverCredentials(SagCredentials c, fDriver d)
    {
        if ((d instanceof fSSLDriver)
                && (d.isRequireClientAuth()))
        {
            final fSSLDriver s = (fSSLDriver) d;
            try
            {
                // An unverified peer is not treated as an error: the chain is left unset and, in
                // debug mode, the reason is logged.
                final Certificate[] certs = s.getSSLSession()
                        .getPeerCertificates();
                // This tests the runtime type of the returned array, so a chain returned as a
                // plain Certificate[] is not copied even when its elements are X.509 certificates.
                if (certs instanceof X509Certificate[])
                {
                    c.setX509CertChain((X509Certificate[]) certs);
                }
            }
            catch (SSLPeerUnverifiedException e)
            {
                if (fAuthConstants.sDebug)
                {
                    // we are potentially using one-way SSL
                    fConstants.logger
                            .log("Cannot retrieve client certificate chain - we are potentially using one-way SSL - "
                                    + e.getMessage());
                }
            }
        }

        Map<String,String> extraHeaders = d.getExtraConnectHeaders();
        // Headers are set only when the map is non-null and has at least one entry.
        if (null != extraHeaders && extraHeaders.size() > 0)
        {
            c.setHeaderFields(extraHeaders);
            StringBuilder buffer = new StringBuilder();
            if (fConstants.logger.isLogEnabled())
            {
                // Each trace line shows every entry appended so far, not just the current one.
                for (Map.Entry<String, String> entry : extraHeaders
                        .entrySet())
                {
                    buffer.append("[" + entry.getKey() + " : "
                            + entry.getValue() + "]" + ",");
                    fConstants.logger
                            .trace("Added extra header entry: " + buffer);
                }
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }
    }
}
