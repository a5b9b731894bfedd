/*
 * Builds and opens a client driver by walking the inherited connection list in order and returning
 * the first driver that the type switch creates and opens. connect repeats the whole walk up to
 * retryCount times, with a fixed one second pause after each failed pass, and throws once the
 * passes are used up. For a type 3 entry with useConnect set, doConnect first tries a socket
 * tunnelled through a proxy and wraps it in an SSL socket driver, then still falls back to a
 * direct attempt with the original entry.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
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
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.foundation.security.fLoginContext;

import java.net.Socket;
import java.net.URL;

public class fExtendedDriverFactory extends fDriverFactory {

    /**
     * The username goes to the superclass, and connect reads it back as myUsername for every
     * attempt.
     */
    public fExtendedDriverFactory(String username) {
        super(username);
    }

    public fDriver connect(int retryCount) throws fException {
      // Defaults to stream drivers; useChannels only changes what a type 0 entry builds.
      return connect(retryCount, false);
    }
    
    @Override
    public fDriver connect(int retryCount, boolean useChannels) throws fException {
        fDriver driver = null;

        int count = 0;
        // The pause never grows, so three failed passes take about three seconds before the
        // exception is thrown.
        long sleep = 1000;
        // Each pass tries every entry in the list; with a retryCount of zero or less no attempt is
        // made and the exception below is thrown at once.
        while (count < retryCount) {
            driver = doConnect(myConnectionList, myUsername, useChannels);
            if (driver == null) {
                if (fConstants.logger.isDebugEnabled()) fConstants.logger.debug("Failed to connect to remote host");
                count++;
                try {
                    Thread.sleep(sleep);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            else {
                if (fConstants.logger.isDebugEnabled()) fConstants.logger.debug("Connected to remote server, we have a driver...");
                return driver;
            }
        }

        // Reached only after retryCount passes in which doConnect returned null.
        throw new fException("Retry count exceeded on attempt to connect to host");
    }

    /**
     * Entries are tried strictly in list order, so the first entry that yields a driver wins and
     * later entries are never contacted.
     */
    private fDriver doConnect(Vector<fConnectionDetails> connList, String username, boolean useChannels) {
        for (int i = 0; i < connList.size(); i++)
        {
            fConnectionDetails connInfo = (fConnectionDetails) connList.elementAt(i);
            
            // Only type 3 entries that ask for useConnect take the proxy route; every other entry
            // goes straight to attemptConnection below.
            if (connInfo.getType() == 3 && connInfo.useConnect())
            {
                if (fJDKHelper.getHTTPFactory() != null)
                {
                    fHTTPSettingsFactory httpFactory = fJDKHelper.getHTTPFactory();

                    // If a proxy is there use it
                    try
                    {
                        // The URL exists only so the HTTP settings factory can look up a proxy for
                        // this host and port; its scheme is always https.
                        URL url = new URL("https://" + connInfo.getHost() + ":" + connInfo.getPort());
                        fProxyInfo pi = httpFactory.getProxyInfo(url);
                        if (pi != null)
                        {
                            Socket mySock = fJDKHelper.getProxySocket(pi, url);
                            if (mySock != null)
                            {
                                // Zero turns off the socket read timeout, so reads on the tunnel
                                // block until data arrives.
                                mySock.setSoTimeout(0);
                                // The entry is rebuilt as type 2 so that attemptConnection wraps
                                // the tunnelled socket in an SSL socket driver.
                                fConnectionDetails details = new fConnectionDetails(2, connInfo.getHost(), connInfo.getPort(),
                                        "");
                                fDriver result = attemptConnection(details, username, mySock, useChannels);
                                if (result != null)
                                {
                                    fConstants.logger.log("Connection: Direct connect to server via proxy successful");
                                    return result;
                                }
                                else
                                {
                                    // The tunnel is closed before the direct attempt below runs.
                                    mySock.close();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            // Reached after the proxy route fails or throws, and for all other entries; exceptions
            // from the proxy route are dropped without logging.
            fDriver result = attemptConnection(connInfo, username, null, useChannels);
            if (result != null) return result;
        }
        return null;
    }

    private fDriver attemptConnection(fConnectionDetails connInfo, String username, Socket mySock, boolean useChannel) {

        fDriver driver = null;

        try {
            // The login context comes from the entry's protocol string and the username, and is
            // looked up before the switch even for types it does not handle.
            fLoginContext ci = fClientLoginContext.getInstance(fConnectionDetails.getProtocolString(connInfo.getType()),
                    username);
            // Type 0 builds a plain socket or channel driver, 1 and 3 build URL drivers that
            // differ only in the last flag, 2 an SSL socket driver, 12 a shared memory driver on
            // the entry's file, 13 an RDMA driver; any other type leaves driver null.
            switch (connInfo.getType()) {
            case 0:
                if(!useChannel)
                {
                driver = new fSocketDriver(connInfo.getHost(), connInfo.getPort(), ci);
                }
                else
                {
                    driver = new fChannelDriver(connInfo.getHost(), connInfo.getPort(), ci, new PlainChannelFactory());
                }
                break;
            case 1:
                driver = new fURLDriver(connInfo.getHost(), connInfo.getPort(), connInfo.getFile(), ci, false);
                break;
            case 2:
                // A socket is supplied only by the proxy route in doConnect.
                if (mySock == null) driver = new fSSLSocketDriver(connInfo.getHost(), connInfo.getPort(), ci);
                else driver = new fSSLSocketDriver(connInfo.getHost(), connInfo.getPort(), ci, mySock);
                break;
            case 3:
                driver = new fURLDriver(connInfo.getHost(), connInfo.getPort(), connInfo.getFile(), ci, true);
                break;
            case 12:
                driver = new fSHMDriver(connInfo.getFile(), ci);
                break;
            case 13:
                driver = new fRDMADriver(connInfo.getHost(), connInfo.getPort(), ci);
                break;
            default:
                driver = null;
                break;
            }

            if (driver != null) {
                // The connect timeout from the connection settings bounds only open.
                driver.setTimeout(fConnectionSettings.getSocketConnectTimeout());
                driver.open();
                // Resetting to 0 keeps the connect limit from carrying over to later I/O on the
                // driver.
                driver.setTimeout(0);
            }

        }
        catch (Exception ex) {
            // The failure is logged with the entry and message and not rethrown, so doConnect goes
            // on to the next entry.
            fConstants.logger.warn("Unable to connect to remote side using : " + connInfo.toString() + " due to " + ex.getMessage());
            driver = null;
        }

        return driver;
    }
}
