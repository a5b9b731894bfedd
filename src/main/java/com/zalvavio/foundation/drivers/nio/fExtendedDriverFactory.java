/*
 * Opens a client driver to a remote server, choosing the driver class from the protocol type in
 * the connection details. connect first tries an HTTP proxy tunnel for nsps when the details ask
 * for it, and falls back to a direct attempt if that yields nothing. attemptConnection builds a
 * login context from a fixed connect header, creates the matching driver and opens it under the
 * configured connect timeout. The proxy path returns null on any failure so the fallback can run,
 * while the direct path wraps failures in IOException for the caller.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fSSLSocketDriver;
import com.zalvavio.foundation.drivers.fSocketDriver;
import com.zalvavio.foundation.drivers.fURLDriver;
import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.drivers.nio.handlers.PlainChannelFactory;
import com.zalvavio.foundation.drivers.rdma.fRDMADriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.client.AbstractClientLoginContext;
import com.zalvavio.foundation.security.login.client.ClientLoginContextFactory;
import com.zalvavio.foundation.security.login.events.ConnectHeader;
import com.zalvavio.foundation.security.login.events.HeaderMap;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;

public class fExtendedDriverFactory
{
    public static fDriver connect(final fConnectionDetails aDetails, 
                                  final String aSessionName, 
                                  final boolean aUsePlainNioChannel) throws IOException
    {
        // Only nsps with useConnect goes through the proxy first; a null result from that path
        // falls through to the direct attempt below.
        if ((aDetails.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nsps) && aDetails.useConnect())
        {
            fDriver tmpDriver = attemptConnectNHPSViaProxy(aDetails, aSessionName, aUsePlainNioChannel);
            if (tmpDriver != null)
            {
                return tmpDriver;
            }
        }
        
        // A null socket tells the nsps case to create its own connection; any failure here is
        // thrown as IOException instead of returning null.
        fDriver tmpDriver = attemptConnection(aDetails, aSessionName, null, aUsePlainNioChannel);
        if (tmpDriver != null)
        {
            if (fConstants.logger.isDebugEnabled()) 
                fConstants.logger.debug("Connected to remote server, we have a driver... " + aDetails.toString());
            return tmpDriver;
        }
        
        if (fConstants.logger.isDebugEnabled()) 
            fConstants.logger.debug("Failed to connect to remote host " + aDetails.toString());
        
        // Reached only when the protocol type has no case in attemptConnection's switch, since
        // every case creates a driver and failures throw.
        return null;
    }

    /**
     * Every failure, including an IOException thrown by attemptConnection, ends in null so that
     * connect can still try a direct connection.
     */
    private static fDriver attemptConnectNHPSViaProxy(fConnectionDetails aDetails, String aSessionName, boolean aUsePlainNioChannel)
    {
        if(fJDKHelper.getHTTPFactory() != null)
        {
            fHTTPSettingsFactory tmpFactory = fJDKHelper.getHTTPFactory();
            Socket tmpSocket = null;
            try
            {
                URL tmpUrl = new URL("https://" + aDetails.getHost() +":" + aDetails.getPort());
                fProxyInfo tmpProxy = tmpFactory.getProxyInfo(tmpUrl);
                // If there is no proxy information there must be no proxy, exit
                if(tmpProxy == null){return null;}
                tmpSocket = fJDKHelper.getProxySocket(tmpProxy, tmpUrl);
                // If we can't even get a socket exit.
                if(tmpSocket == null){return null;}
                // Clears the read timeout that may have been set while the tunnel was opened, so
                // later reads on the socket are not cut off by it.
                tmpSocket.setSoTimeout(0);
                // Rebuilt as nsps with the same host and port and an empty file, so
                // attemptConnection takes the branch that wraps the supplied socket.
                fConnectionDetails tmpDetails = new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps, 
                                                                       aDetails.getHost(), 
                                                                       aDetails.getPort(),
                                                                       "");
                fDriver tmpDriver = attemptConnection(tmpDetails, aSessionName, tmpSocket, aUsePlainNioChannel);
                if(tmpDriver == null)
                {
                    // No driver took ownership of the tunnel socket, so it is released here.
                    tmpSocket.close();
                    return null;
                }
                else
                {
                    fConstants.logger.log("Connection: Direct connect to server via proxy successful");
                    return tmpDriver;
                }
            }
            catch (Exception aE)
            {
                fConstants.logger.warn("Connection: Direct connect to server via proxy failed due to " + aE.getMessage());
                if (tmpSocket != null)
                {
                    try
                    {
                        tmpSocket.close();
                    }
                    catch (IOException aCloseEx)
                    {
                        // Nothing more can be done with the proxy socket
                    }
                }
            }
        }
        return null;
    }

    /**
     * aSocket is read only by the nsps case; every other protocol opens its own connection.
     */
    private static fDriver attemptConnection(fConnectionDetails aDetails, 
                                              final String aSessionName,
                                              Socket aSocket,
                                              boolean aUsePlainNioChannel) throws IOException
    {
        fDriver tmpDriver = null;
        try
        {
            // Header asks for no authentication, offers only the highest supported release and
            // uses server connection mode with an empty header map.
            ConnectHeader tmpHeader = new ConnectHeader(AuthenticationMode.NONE, 
                                                        Collections.singletonList(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE),
                                                        ConnectionMode.UM_SERVER,
                                                        new HeaderMap());
            AbstractClientLoginContext tmpContext = ClientLoginContextFactory.getInstance(tmpHeader, aSessionName, null, null);
            
            
            switch (aDetails.getDriverType())
            {
            case shm:
                tmpDriver = new fSHMDriver(aDetails.getFile(), tmpContext);
                break;
            case rdma:
                tmpDriver = new fRDMADriver(aDetails.getHost(), aDetails.getPort(), tmpContext);
                break;
            case nsp:
                if (!aUsePlainNioChannel)
                {
                    tmpDriver = new fSocketDriver(aDetails.getHost(), aDetails.getPort(), tmpContext);
                }
                else
                {
                    // The plain NIO channel replaces the blocking socket driver only when the
                    // caller sets aUsePlainNioChannel.
                    tmpDriver = new fChannelDriver(aDetails.getHost(), aDetails.getPort(), tmpContext, new PlainChannelFactory());
                }
                break;
            case nsps:
                if (aSocket == null)
                {
                    tmpDriver = new fSSLSocketDriver(aDetails.getHost(), aDetails.getPort(), tmpContext, new fLoginContextSSLAttributes());
                }
                else
                {
                    tmpDriver = new fSSLSocketDriver(aDetails.getHost(), aDetails.getPort(), tmpContext, aSocket, new fLoginContextSSLAttributes());
                }
                break;
            case nhp:
                // nhp passes no SSL attributes; nhps below differs only by passing them.
                tmpDriver = new fURLDriver(aDetails.getHost(), aDetails.getPort(), aDetails.getFile(), tmpContext, null, null);
                break;
            case nhps:
                tmpDriver = new fURLDriver(aDetails.getHost(), aDetails.getPort(), aDetails.getFile(), tmpContext, new fLoginContextSSLAttributes(), null);
                break;
            default:
                tmpDriver = null;
            }
            
            if (tmpDriver != null)
            {
                // The connect timeout applies only while open runs; once open succeeds the timeout
                // is set back to 0.
                tmpDriver.setTimeout(fConnectionSettings.getSocketConnectTimeout());
                tmpDriver.open();
                tmpDriver.setTimeout(0);
            }
        }
        catch (Exception aEx)
        {
            // Open failures also land here, so a driver that failed to open is never returned; the
            // original exception is kept as the cause.
            fConstants.logger.warn("Unable to connect to remote side using : " + aDetails.toString() + " due to " + aEx.getMessage());
            // A driver that failed to open must not be reported as connected
            throw new IOException("Unable to connect to " + aDetails + " - " + aEx, aEx);
        }
        return tmpDriver;
    }

}
