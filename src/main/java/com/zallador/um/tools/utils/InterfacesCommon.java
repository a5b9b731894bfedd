package com.zallador.um.tools.utils;

import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.nInvalidArgumentKeywordException;

import java.util.Map;
import java.util.Map.Entry;

/**
 * <p>
 * A class which holds common methods for the interface tools.
 * </p>
 *
 * <p> The timeout value is the authentication timeout value.</p>
 *
 * <p>
 * The "backlog" value refers to the maximum length of the queue of
 * pending connections.
 * </p>
 *
 * Options handled for the interfaces include:
 *          <ul>
 *      -autostart          Set to true to automatically start the interface.
 *      -advertise          Set to true to advertise the interface availability.
 *      -allowinterrealm    Set to allow connections from other realms.
 *      -allowclientconnections     Set to allow connections from clients.
 *      -allownio           Set to allow NIO.
 *      -authtimeout        Set the authentication timeout value.
 *      -backlog            Sets the maximum length of the queue of pending
 *                          connections.
 *      -threads            Sets the number of threads available to the NIO thread pool.
 *      -adapteralias       Sets the adapter alias of the interface.
 *      -receivebuffersize  Sets the receive buffer size of the interface.
 *      -sendbuffersize     Sets the send buffer size of the interface.
 *      -selectthreads      Sets the number of select threads available to the NIO
 *                          thread pool. 
 *      -usehttp1.1         Set to support HTTP 1.1 connections. (HTTP/HTTPS interfaces only)
 *      -usewebsockets      Set to support Web Sockets connections. (HTTP/HTTPS interfaces only)
 *      -ajaxactivedelay    Sets the maximum delay time in milliseconds for active
 *                          (non-blocked) HTTP fetches. (HTTP/HTTPS interfaces only)
 *      -ajaxidledelay      Sets the maximum delay time in milliseconds for idle
 *                          HTTP fetches. (HTTP/HTTPS interfaces only)
 *      -isnativecomet      Set to support native Http Comet requests. (HTTP/HTTPS interfaces only)
 *      -allowedorigins     The origins allowed to make cross-domain requests. (HTTP/HTTPS interfaces only)
 *      -crossorigincredentials     Set to true to allow cross origin credentials. (HTTP/HTTPS interfaces only)
 *      -enablegzip         Set to true to enable GZIP. (HTTP/HTTPS interfaces only)
 *      -minimumbytes       Sets the minimum number of bytes of data to send before using GZIP. 
 *
 *      -alias              The alias of the keystore on the SSL key store.
 *      -keystore           The name of the key store for SSL.
 *      -kspassword         The password for the key store for SSL.
 *      -truststore         The name of the trust store for SSL.
 *      -tspassword         The password for the trust store for SSL.
 *      -privatepassword    The password for the private key for SSL. 
 *      -ciphers            The list of ciphers for SSL delimited by a ",".
 *      -rndalg             The name of the algorithm for random number
 *                          generation.
 *      -rndprov            The name of the provider of the SecureRandom
 *                          algorithm for SSL. 
 *      -clientcertrequired Set to true if a client certificate is required
 *                          for the interface.
 *      -crl                The certificate revocation list for the interface. 
 *      -crlclassname       The name of the class to be used for validating
 *                          the certificate. 
 *      -provider           The name of the provider to be used for obtaining
 *                          the SSL factory. 
 * </ul>
 *
 */
public final class InterfacesCommon extends ToolUtilsCommonBase
{
    /**
     * Never to be called as it is a class full of static methods.
     */
    private InterfacesCommon()
    {
        throw new IllegalStateException("Instantiating utility class.");
    }

    /**
     * The name of the common argument used to identify the Universal Messaging Realm.
     */
    public static final String RNAME = "rname";

    /**
     * The name of the mutable argument used to identify which
     * adapter the interface refers to.
     */
    public static final String ADAPTER = "adapter";

    /**
     * The name of the mutable argument used to set the port of the interface to be
     * updated or deleted.
     */
    public static final String PORT = "port";

    /**
     * The name of the optional argument used to identify if the interface is
     * autostarted or not.
     */
    public static final String AUTOSTART = "autostart";

    /**
     * The name of the optional argument used to identify if the interface is
     * advertised or not.
     */
    public static final String ADVERTISE = "advertise";

    /**
     * The name of the optional argument used to identify if client connections
     * from a realm that is not the local realm are permitted.
     */
    public static final String INT_REALM = "allowinterrealm";

    /**
     * The name of the optional argument used to identify if client connections
     * are allowed.
     */
    public static final String CLIENT_CON = "allowclientconnections";

    /**
     * The name of the optional argument that if present (and set to true)
     * allows the use of NIO on
     * an interface.
     */
    public static final String NIO = "allownio";

    /**
     * The name of the optional argument used to identify the timeout value for
     * authentication.
     */
    public static final String AUTH_TIME_OUT = "authtimeout";

    /**
     * The name of the optional argument used to identify the backlog
     * for the interface.
     */
    public static final String BACKLOG = "backlog";

    /**
     * The name of the optional argument used to identify the number of threads
     * available to the thread pool used by the interface.
     */
    public static final String THREADS = "threads";

    /**
     * The name of the optional argument used to identify the number
     * of select threads available to the thread pool used by the interface.
     */
    public static final String S_THREADS = "selectthreads";

    /**
     * The name of the optional argument used to identify the adapter alias
     * for the interface.
     */
    public static final String AD_ALIAS = "adapteralias";

    /**
     * The name of the optional argument used to identify
     * the maximum size to which the receive buffer for an accepted socket
     * can be adjusted for the interface.
     */
    public static final String REC_BUFF_SIZE = "receivebuffersize";

    /**
     * The name of the optional argument used to identify
     * the size of the buffer used by the send operation for the interface.
     */
    public static final String SEND_BUFF_SIZE = "sendbuffersize";

    /**
     * The name of the optional argument used to identify if the interface is
     * to have AJAX forward proxy enabled or not.
     */
    public static final String PROX_FORWARD = "useproxyforward";

    /**
     * The name of the optional argument used to identify if the interface is
     * to use HTTP 1.1 or not.
     */
    public static final String HTTP_11 = "usehttp1.1";

    /**
     * The name of the optional argument used to identify if the interface is
     * to use WebSockets or not.
     */
    public static final String WEB_SOCKETS = "usewebsockets";

    /**
     * The name of the optional argument used to identify the maximum
     * delay time in milliseconds for
     * active (non-blocked) HTTP fetches.
     */
    public static final String AJAX_ACT_DELAY = "ajaxactivedelay";

    /**
     * The name of the optional argument used to identify the maximum delay
     * time in milliseconds for idle HTTP fetches.
     */
    public static final String AJAX_IDLE_DELAY = "ajaxidledelay";

    /**
     * The name of the optional argument used to identify if Native Comet
     * Requests are supported or not for this interface.
     */
    public static final String NATIVE_COMET = "isnativecomet";

    /**
     * The name of the optional argument used to identify the origins
     * (comma separated) from which requests can be made.
     */
    public static final String ALLOWED_ORIGINS = "allowedorigins";

    /**
     * The name of the optional argument used to identify if
     * cross origin credentials
     * are allowed for this interface.
     */
    public static final String X_ORIGIN_CREDS = "crossorigincredentials";

    /**
     * The name of the optional argument used to identify if GZip
     * compression of the interface responses is enabled or not.
     */
    public static final String GZIP = "enablegzip";

    /**
     * The name of the optional argument used to identify the minimum
     * number of bytes of data to send before using gzip to compress.
     */
    public static final String MIN_BYTES = "minimumbytes";

    /**
     * The name of the argument used to identify the alias of the
     * key/trust store.
     */
    public static final String ALIAS = "alias";

    /**
     * The name of the argument used to identify the key store for the interface.
     */
    public static final String KEYSTORE = "keystore";

    /**
     * The name of the argument used to identify the password for the key store for the interface.
     */
    public static final String KS_PASS = "kspassword";

    /**
     * The name of the argument used to identify the trust store for the interface.
     */
    public static final String TRUSTSTORE = "truststore";

    /**
     * The name of the argument used to identify the password for the trust store for the interface.
     */
    public static final String TS_PASS = "tspassword";

    /**
     * The name of the argument used to identify the password for the private key for the
     * interface.
     */
    public static final String PRIVATE_PASS = "privatepassword";

    /**
     * The name of the argument used to identify the CIPHERS for the interface.
     */
    public static final String CIPHERS = "ciphers";

    /**
     * The name of the argument used to identify the rng algorithm.
     */
    public static final String RAND_ALG = "rndalg";

    /**
     * The name of the argument used to identify the rng provider.
     */
    public static final String RAND_PROV = "rndprov";

    /**
     * The name of the argument used to identify the client cert flag for the interface.
     */
    public static final String CLIENT_CERT_REQ = "clientcertrequired";

    /**
     * The name of the argument used to identify the CRL of the interface.
     */
    public static final String CRL = "crl";

    /**
     * The name of the argument used to identify the CRL class of the interface.
     */
    public static final String CRL_CLASS = "crlclassname";

    /**
     * The name of the argument used to identify the provider of the interface.
     */
    public static final String PROVIDER = "provider";

    /**
     * The kinds of interface.
     */
    public static enum InterfaceType
    {
        /**
         * Socket interface.
         */
        SOCKET,

        /**
         * SSL interface.
         */
        SSL,

        /**
         * HTTP interface.
         */
        HTTP,

        /**
         * HTTPS interface.
         */
        HTTPS
    }

    /**
     * Applies one of the basic interface settings to the given interface.
     *
     * @param nInterface A given interface.
     *
     * @param fLines  The map with the parameters list.
     * The map contains key value pairs.
     *
     * @param fParam The parameter to be parsed, e.g. the "authtimeout".
     *
     * @return true in case that the 'fParam' was mapped to a corresponding interface
     *         parameter, and false otherwise.
     *
     * @throws nAdminIllegalArgumentException If one of the arguments is invalid.
     */
     public static boolean parseBasicSettings(final nInterface nInterface,
                                              final Map<String, String> fLines,
                                              final String fParam)
          throws nAdminIllegalArgumentException
    {

         if (fParam.equalsIgnoreCase(AUTOSTART))
         {
             nInterface.setAutostart(Boolean.parseBoolean(fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(ADVERTISE))
         {
             nInterface.setAdvertise(Boolean.parseBoolean(fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(INT_REALM))
         {
             nInterface.setInterRealmAllow(Boolean.parseBoolean
                     (fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(CLIENT_CON))
         {
             nInterface.setAllowClientConnections(Boolean.parseBoolean
                     (fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(NIO))
         {
             nInterface.setAllowNIO
                     (Boolean.parseBoolean(fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(AUTH_TIME_OUT))
         {
             nInterface.setAuthTimeOut
             (Integer.parseInt(fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(BACKLOG))
         {
             nInterface.setBacklog(Integer.parseInt(fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(THREADS))
         {
             nInterface.setThreadCount
             (Integer.parseInt(fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(AD_ALIAS))
         {
             nInterface.setAdapterAlias(fLines.get(fParam));
         }

         else if (fParam.equalsIgnoreCase(REC_BUFF_SIZE))
         {
             nInterface.setRecvBufferSize(Integer.parseInt(fLines.get(fParam)));
         }
         else if (fParam.equalsIgnoreCase(SEND_BUFF_SIZE))
         {
             nInterface.setSendBufferSize(Integer.parseInt(fLines.get(fParam)));
         }

         else if (fParam.equalsIgnoreCase(S_THREADS))
         {
             nInterface.setSelectThreadSize(Integer.parseInt(fLines.get(fParam)));
         }

         else
         {
             return false;
         }
         return true;
     }

    /**
     * Applies the optional arguments to a socket interface.
     *
     * @param nInterface A given interface.
     *
     * @param fLines  The map with the parameters list.
     * The map contains key value pairs.
     *
     * @throws Exception If something bad happens.
     * e.g on interface creation, setting of interface value, etc.
     * The nAdminAPI may also throw an nAdminIllegalArgumentException
     */
    public static void addOptionalArguments(final nSocketInterface nInterface,
                                            final Map<String, String> fLines)
            throws Exception
    {

        if (fLines == null)
        {
            return;
        }

        for (String key : fLines.keySet())
        {
            try
            {
                if (!parseBasicSettings(nInterface, fLines, key))
                {
                    throw new nInvalidArgumentKeywordException(key);
                }
            }
            catch(nAdminIllegalArgumentException e)
            {
                throw new nAdminIllegalArgumentException(key, e);
            }
        }
    }

    /**
     * Applies the optional arguments to an HTTP interface.
     *
     * @param nInterface A given http interface.
     *
     * @param fLines  The map with the parameters list.
     * The map contains key value pairs.
     *
     * @throws nAdminIllegalArgumentException If one of the arguments is invalid.
     * @throws nInvalidArgumentKeywordException If one of the argument keywords is invalid.
     */
    public static void addOptionalArguments(final nHTTPInterface nInterface,
                                            final Map<String, String> fLines)
            throws Exception
    {
        if (fLines == null)
        {
            return;
        }

        for (Entry<String, String> entry : fLines.entrySet())
        {
            try
            {
                String key = entry.getKey();

                if (key.equalsIgnoreCase(HTTP_11))
                {
                    nInterface.enabled_HTTP_1_1(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(WEB_SOCKETS))
                {
                    nInterface.enabledWebSockets(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(AJAX_ACT_DELAY))
                {
                    nInterface.setAjaxLPActiveDelay(
                            Long.valueOf(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(AJAX_IDLE_DELAY))
                {
                    nInterface.setAjaxLPIdleDelay(
                            Long.valueOf(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(NATIVE_COMET))
                {
                    nInterface.setNativeCometAllowed(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(ALLOWED_ORIGINS))
                {
                    nInterface.setAllowedOrigins(entry.getValue());
                }
                else if (key.equalsIgnoreCase(X_ORIGIN_CREDS))
                {
                    nInterface.setAllowCrossOriginCredentials(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(GZIP))
                {
                    nInterface.setEnableGZIP(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(MIN_BYTES))
                {
                    nInterface.setMinimumBytesBeforeGZIP(
                            Integer.parseInt(entry.getValue()));
                }
                else if (!parseBasicSettings(nInterface, fLines, key))
                {
                    throw new nInvalidArgumentKeywordException(key);
                }
            }
            catch(nAdminIllegalArgumentException e)
            {
                throw new nAdminIllegalArgumentException(entry.getKey(), e);
            }
        }
    }

    /**
     * Applies the optional arguments to an HTTPS interface.
     *
     * @param nInterface A given interface.
     *
     * @param fLines  The map with the parameters list.
     * The map contains key value pairs.
     *
     * @throws nAdminIllegalArgumentException If one of the arguments is invalid.
     * @throws nInvalidArgumentKeywordException If one of the argument keywords is invalid.
     */
    public static void addOptionalArguments(final nHTTPSInterface
            nInterface, final Map<String, String> fLines)
            throws Exception
    {
        if (fLines == null)
        {
            return;
        }

        for (Entry<String, String> entry : fLines.entrySet())
        {

            try
            {
                String key = entry.getKey();

                if (key.equalsIgnoreCase(ALIAS))
                {
                    nInterface.setAlias(entry.getValue());
                }
                else if (key.equalsIgnoreCase(KEYSTORE))
                {
                    nInterface.setKeyStore(entry.getValue());
                }
                else if (key.equalsIgnoreCase(KS_PASS))
                {
                    nInterface.setKeyStorePassword(entry.getValue());
                }
                else if (key.equalsIgnoreCase(TRUSTSTORE))
                {
                    nInterface.setTrustStore(entry.getValue());
                }
                else if (key.equalsIgnoreCase(TS_PASS))
                {
                    nInterface.setTrustStorePassword(entry.getValue());
                }
                else if (key.equalsIgnoreCase(PRIVATE_PASS))
                {
                    nInterface.setPrivateKeyPassword
                    (entry.getValue());
                }
                else if (key.equalsIgnoreCase(CIPHERS))
                {
                    nInterface.setEnabledCiphers
                    (parseCiphers(entry.getValue()), true);
                }
                else if (key.equalsIgnoreCase(RAND_ALG))
                {
                    nInterface.setRandomAlgorithm(entry.getValue());
                }
                else if (key.equalsIgnoreCase(RAND_PROV))
                {
                    nInterface.setRandomProvider(entry.getValue());
                }
                else if (key.equalsIgnoreCase(CLIENT_CERT_REQ))
                {
                    nInterface.setCertRequired(Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(CRL))
                {
                    nInterface.setCRLFile(entry.getValue());
                }
                else if (key.equalsIgnoreCase(CRL_CLASS))
                {
                    nInterface.setCRLValidationClassName(entry.getValue());
                }
                else if (key.equalsIgnoreCase(PROVIDER))
                {
                    nInterface.setProvider(entry.getValue());
                }
                // other general settings from HTTP interface
                else if (key.equalsIgnoreCase(HTTP_11))
                {
                    nInterface.enabled_HTTP_1_1(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(WEB_SOCKETS))
                {
                    nInterface.enabledWebSockets(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(AJAX_ACT_DELAY))
                {
                    nInterface.setAjaxLPActiveDelay(
                            Long.valueOf(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(AJAX_IDLE_DELAY))
                {
                    nInterface.setAjaxLPIdleDelay(
                            Long.valueOf(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(NATIVE_COMET))
                {
                    nInterface.setNativeCometAllowed(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(ALLOWED_ORIGINS))
                {
                    nInterface.setAllowedOrigins(entry.getValue());
                }
                else if (key.equalsIgnoreCase(X_ORIGIN_CREDS))
                {
                    nInterface.setAllowCrossOriginCredentials(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(GZIP))
                {
                    nInterface.setEnableGZIP(
                            Boolean.parseBoolean(entry.getValue()));
                }
                else if (key.equalsIgnoreCase(MIN_BYTES))
                {
                    nInterface.setMinimumBytesBeforeGZIP(
                            Integer.parseInt(entry.getValue()));
                }
                // regular socket interface settings
                else if (!parseBasicSettings(nInterface, fLines, key))
                {
                    throw new nInvalidArgumentKeywordException(key);
                }
            }
            catch(nAdminIllegalArgumentException e)
            {
                throw new nAdminIllegalArgumentException(entry.getKey(), e);
            }
        }
    }

    /**
     * Parses a string containing ciphers and returns an array with
     * all the suites.
     *
     * @param fString The string to be parsed.
     *
     * @return A string array with all contained suites.
     */
    public static String[] parseCiphers(final String fString)
    {
       final String[] lSuites;
       if (fString.contains(","))
       {
            lSuites = fString.split(",");
       }
       else
       {
            lSuites = new String[1];
            lSuites[0] = fString;
       }
       return lSuites;
    }

}
