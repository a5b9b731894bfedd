/*
 * Wraps a lower socket driver for HTTP use, forwarding identity, timeout, activity-time, subject,
 * security and close calls to it. Static initialization builds the Server header line, a filler
 * block and its decimal size line for each padding property, and the list of extra authentication
 * header names. Each instance wraps the lower driver's output stream, picks the secure or plain
 * protocol identifier, and for connect requests keeps the connect headers named in that list. The
 * writeOrigin methods find the request's Origin and have hasMatchingOrigin write the
 * Access-Control-Allow-Origin line when the configuration permits.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * fBaseHTTPDriver encapsulates @link fHTTPDriver and serves to build repeated elements of each request from the stored non changing elements. It is also
 * an fDrivers proxy wrapping the body of the socket driver that it enclosed.
 */
public abstract class fBaseHTTPDriver extends fDriver implements fHTTPDriver
{
    /**
     * Either empty or a complete "Server: <value>\r\n" line, ready to write as a whole header
     * line.
     */
    static final String sMyServerString;

    static final byte[] sEnd = "\r\n".getBytes();
    static final byte[] sCookieHeader = "SessionId: ".getBytes();
    static final byte[] sNonWebPadding = "n".getBytes();

    /**
     * Indices into sPadding and sPaddingSize, following the order of sPropertyNames: 0 for
     * SILVERLIGHT_PADDING, 1 for SILVERLIGHT_PADDING_FIREFOX.
     */
    static final int sGenericPadding = 0;
    static final int sFirefoxPadding = 1;

    private static final String[] sPropertyNames = { "SILVERLIGHT_PADDING", "SILVERLIGHT_PADDING_FIREFOX" };
    private static final String[] sDefaultValues =
    {
        "4000", "32000"
    };

    private static final byte[] sJSOrigin = "Access-Control-Allow-Origin: ".getBytes();
    private static final byte[] sJSOriginCredentials = "Access-Control-Allow-Credentials: true\r\n".getBytes();

    /**
     * sPadding[i] holds the configured number of filler bytes; sPaddingSize[i] holds that number
     * as decimal text followed by CRLF.
     */
    static final byte[][] sPadding;
    static final byte[][] sPaddingSize;

    boolean isAllocated;

    /**
     * Null unless the header was of connect type and extra authentication headers are configured
     * with authentication mandatory.
     */
    private final Map<String, String> extraRequestAuthHeaders;
    private static final String[] extraAuthenticationHeadersConfig;
    /**
     * Set only during static loading, when authentication is mandatory and the configured value is
     * exactly "*"; it makes extractExtraConnectHeaders return the connect headers unfiltered.
     */
    private static boolean wildcardHeaders;

    /**
     * Activity times are delegated to the lower driver, so this wrapper keeps no timestamps of its
     * own.
     */
    @Override
    public long getLastRead()
    {
        return myBase.getLastRead();
    }

    @Override
    public long getLastWrite()
    {
        return myBase.getLastWrite();
    }

    @Override
    public void setLastWrite()
    {
        myBase.setLastWrite();
    }

    @Override
    public void setLastRead()
    {
        myBase.setLastRead();
    }

    final fDriver myBase;
    protected final fServerHTTPBaseDriver myParent;
    protected fHTTPHeader myHeader;

    /**
     * The padding arrays must be allocated before loadPadding fills their slots; the extra-header
     * list is loaded last and may set wildcardHeaders.
     */
    static
    {
        sMyServerString = setupServerString();

        sPadding = new byte[sPropertyNames.length][];
        sPaddingSize = new byte[sPropertyNames.length][];

        for (int i = 0; i < sPropertyNames.length; i++)
        {
            loadPadding(i, sPropertyNames[i], sDefaultValues[i]);
        }

        extraAuthenticationHeadersConfig = loadExtraAuthenticationHeaders();

    }

    private static String[] loadExtraAuthenticationHeaders()
    {
        // When StringUtils.isEmptyTrimmed reports the value empty, the method returns null and no
        // connect headers are extracted.
        String conf = fSystemConfiguration.getProperty("com.zallador.um.server.authentication.http.extraHeaders");
        if (StringUtils.isEmptyTrimmed(conf)) return null;
        if (fConstants.logger.isInfoEnabled())
        {
            fConstants.logger.info("Extra HTTP authentication headers: '" + conf + "'  AuthenticationMandatory: " + fAuthentication.authenticationMandatory);
        }

        // There is no need to extract any extra headers if no one is authenticating login from headers
        if (!fAuthentication.authenticationMandatory) return null;

        // Use wildcard ?
        if ("*".equals(conf))
        {
            wildcardHeaders = true;
        }
        // Splits on commas without trimming, so "X-A, X-B" yields "X-A" and " X-B", and the second
        // is looked up with its leading space. With "*", the single entry "*" is kept, but
        // wildcardHeaders bypasses filtering.
        return conf.split(",");
    }

    private static String setupServerString()
    {
        // Read from the JVM system properties rather than fSystemConfiguration; an empty value
        // leaves sMyServerString empty.
        String serverString = System.getProperty("ServerHeader", "my-Channels");
        if (!serverString.isEmpty())
        {
            serverString = "Server: " + serverString + "\r\n";
        }
        return serverString;
    }

    private static void loadPadding(int aPaddingIndex, String aProperty, String aDefaultValue)
    {
        String sizeProperty = fSystemConfiguration.getProperty(aProperty, aDefaultValue);
        // parseInt does not trim the raw value, so surrounding spaces or a non-number throw
        // NumberFormatException during class initialization; the trim below only shapes the size
        // line.
        int size = Integer.parseInt(sizeProperty);
        sPadding[aPaddingIndex] = new byte[size];
        for (int i = 0; i < size; i++)
        {
            // Filler bytes cycle through 32 to 127 and then 0 to 31: index 0 gives 32, index 95
            // gives 127 and index 96 gives 0.
            sPadding[aPaddingIndex][i] = (byte) ((i + 32) % 128);
        }
        // With the default "4000", this holds the bytes of "4000\r\n".
        sPaddingSize[aPaddingIndex] = fStringByteConverter.convert(sizeProperty.trim() + "\r\n");
    }

    fBaseHTTPDriver(fServerHTTPBaseDriver aParent, fHTTPHeader aConnectHeader, fDriver aBase)
    {
        super(null);
        myParent = aParent;
        myHeader = aConnectHeader;
        myBase = aBase;
        isAllocated = false;
        // Must follow the assignment of myBase, whose output stream createOutputStream wraps.
        setOutputStream(createOutputStream(myBase.getOutputStream()));
        setProtocolIdentifier(myBase.isSecure() ? fConnectionDetails.PROTOCOL_IDENTIFIER.nhps : fConnectionDetails.PROTOCOL_IDENTIFIER.nhp);

        // Only connect-type requests keep extra authentication headers; other connection types
        // store null.
        if (myHeader.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect)
        {
            this.extraRequestAuthHeaders = extractExtraConnectHeaders(myHeader.getHeaderMap());
        }
        else
        {
            this.extraRequestAuthHeaders = null;
        }
    }

    public void setTimeout(int Timeout)
    {
        myBase.setTimeout(Timeout);
    }

    public int getTimeout()
    {
        return myBase.getTimeout();
    }

    public String getId()
    {
        if (myBase == null)
        {
            return "";
        }
        return myBase.getId();
    }

    public boolean supportAsyncReading()
    {
        return myBase.supportAsyncReading();
    }

    public boolean supportAsyncWriting()
    {
        return myBase.supportAsyncWriting();
    }

    public void close() throws IOException
    {
        myBase.close();
    }

    @Override
    public fSubject getSubject()
    {
        return myBase.getSubject();
    }
    @Override
    public void setSubject(fSubject aSubject)
    {
        myBase.setSubject(aSubject);
    }
    @Override
    public fDriver getLowerDriver()
    {
        return myBase;
    }

    @Override
    public String getLocalId()
    {
        return myBase.getLocalId();
    }

    @Override
    public int getLocalPort()
    {
        return myBase.getLocalPort();
    }

    @Override
    public fConnectionDetails getConnectionDetails()
    {
        return myBase.getConnectionDetails();
    }

    @Override
    public boolean isSecure()
    {
        return myBase.isSecure();
    }

    @Override
    public boolean isRequireClientAuth()
    {
        return myBase.isRequireClientAuth();
    }
    
    
    private void writeOrigin(OutputStream aOut, String origin) throws IOException
    {
        // hasMatchingOrigin already writes the Allow-Origin line on a match, so this only adds the
        // credentials line when the configuration allows cross-origin credentials. Without a match
        // nothing is written, and the rejection is logged only when connection debugging is on.
        if (hasMatchingOrigin(origin, aOut))
        {
            if (((fHTTPConfig) myParent.getConfig()).isAllowCrossOriginCredentials())
            {
                aOut.write(sJSOriginCredentials);
            }
        } 
        else
        {
            if (fConnectionDetails.sEnableConnectionDebug)
            {
                log("[CORS] CORS Connection " + origin + " reject as did not match " + ((fHTTPConfig) myParent.getConfig()).getAllowedOrigins());
            }
        }
    }
    
    
    

    void writeOrigin(OutputStream aOut, fHTTPHeader aHeader) throws IOException
    {
        // -1 means the request has no Origin header, so nothing is written.
        int originStart = aHeader.getOriginStartIndex();
        if (originStart == -1)
        {
            return;
        }
        int originEnd = aHeader.getOriginEndIndex();

        if (originStart > -1)
        {
            // The origin text is the buffer slice from the start index up to, but not including,
            // the end index.
            writeOrigin(aOut, fStringByteConverter.convert(aHeader.getBuffer(), originStart, originEnd - originStart));

        }
        else
        {
            fConstants.logger.warn("Failed to write Origin with start < -1");
        }
    }
    
    
    public void writeOrigin(OutputStream aOut, Map<String, String> headers) throws IOException
    {
        // Looked up with the exact key "Origin"; a missing entry writes nothing.
        String origin = headers.get(HttpHeaderDefinitions.HEADER_ORIGIN);
        if (origin == null) return;
        writeOrigin(aOut,origin);
    }
    
    

    private boolean matchOrigin(String[] origins, String originHeader, OutputStream aOut) throws IOException
    {
        for (String origin : origins)
        {
            // The header value is split on single spaces, so "a b" offers two candidates, and each
            // allowed origin is compared exactly, case included.
            String[] headerOrigins = originHeader.split(" ");

            for (String headerOrigin : headerOrigins)
            {
                if (origin.equals(headerOrigin))
                {
                    // A null stream turns this into a pure check with no output.
                    if (aOut != null)
                    {
                        // Echoes only the matching candidate: allowed "b" against header "a b"
                        // writes "Access-Control-Allow-Origin: b\r\n", and the search stops at the
                        // first match.
                        aOut.write(sJSOrigin);
                        aOut.write(headerOrigin.getBytes());
                        aOut.write(sEnd);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasMatchingOrigin(String originFromHeader, OutputStream aOut) throws IOException
    {
        String[] origins = ((fHTTPConfig) myParent.getConfig()).getAllowedOriginsAsArray();
        // Allow-all takes precedence over the origin list and answers with "*" whatever the
        // request's origin.
        if (((fHTTPConfig) myParent.getConfig()).isAllowedAllOrigins())
        {
            if (aOut != null)
            {
                aOut.write(sJSOrigin);
                aOut.write("*".getBytes());
                aOut.write(sEnd);
            }
            return true;
        }
        // With no configured list and allow-all off, every origin is rejected.
        if (origins == null)
        {
            return false;
        }
        return (matchOrigin(origins, originFromHeader, aOut));
    }
    
    
    /**
     * Filters the connect headers down to the configured extra authentication headers.
     */
    public Map<String,String> extractExtraConnectHeaders(Map<String,String> connectHeaders) 
    {
        //No extra conf, no need to filter
        if (extraAuthenticationHeadersConfig == null) return null;
        
        // All headers, no need to filter
        if (wildcardHeaders) return connectHeaders;
        
        // Keys are taken exactly as configured; configured names missing from the connect headers
        // are left out, and an empty map results when none match.
        Map<String,String> ret = new Hashtable<String,String>();
        for (String h:extraAuthenticationHeadersConfig)
        {
            if (connectHeaders.containsKey(h)) 
            {
                // The same header may be configured more than once, merge the values
                String value = connectHeaders.get(h);
                String previous = ret.get(h);
                if (previous == null)
                {
                    ret.put(h, value);
                }
                else
                {
                    // The value looked up is the same each time, so a name configured twice, as in
                    // "X-A,X-A" with value "1", ends up as "1,1".
                    ret.put(h, previous+","+value);
                }
            }
        }
        
        return ret;
    }

    /**
     * Carries the extra headers received on a connect request, null for other connection types.
     */
    @Override
    public Map<String, String> getExtraConnectHeaders() 
    {
        // Also null when no extra headers are configured or authentication is not mandatory; with
        // the wildcard, it is the map returned by the connect header's getHeaderMap.
        return extraRequestAuthHeaders;
    }
}
