/*
 * Carries the driver's byte stream over HTTP. The constructor builds one URL from the protocol,
 * host, port and servlet path, then runs a connect exchange on a handler that must return a
 * session id header; that id becomes the marker sent with every later request. Bytes written go
 * into the inner buffering stream, and each flush hands them to doFlush, which sends them on a
 * fresh handler per attempt through actualFlush and closes the driver when no attempt gets a 200
 * response. Incoming data is read from the connect handler's response stream. The static servlet
 * parameter is read only in the constructor, so it must be set before drivers are built.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultURLHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fHTTPResponse;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.fCustomHTTPRequestHeader;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The fURLDriver is a connection driver for nirvana connections across a URL.
 * This driver makes http connections to the server but is actually Nirvana
 * protocol traffic tunneled over http.
 */
public class fURLDriver extends fDriver
{
    /**
     * Static, so it is shared by all instances and appended to the servlet path of every driver
     * built afterwards; setHTTPURLParameter only accepts an empty string or a value containing
     * "?".
     */
    private static String sMyServletParam = ""; //$NON-NLS-1$

    /**
     * In actualFlush a request fails once the count passes 6, so that happens on the 7th
     * ConnectException, after seven 500 ms sleeps (3.5 s in all).
     */
    private static final int sMyRetryCount = 6;
    private static final int sMyRetrySleep = 500;
    /**
     * Milliseconds (120 s), applied to the connect handler and to every per-request handler.
     */
    private static final int sReadTimeout = 120000;

    /**
     * Stays null unless SSL attributes give a keystore path, a truststore path or a protocol;
     * isSecure only tests this field, so an https driver built without any of those three reports
     * false.
     */
    private final SSLSocketFactory mySSLSocketFactory;

    /** Connect timeout requested by the caller, applied to each request handler */
    private volatile Integer myConnectTimeout;

    /** A URL connection */
    private fURLHandler con;

    /** The request URL Object */
    private URL request;

    /** Cookie to ensure session is maintained by the server */
    private String myCookie;
    /** Cookie to ensure session is maintained by the server */
    private String myRequestCookie;
    /** HTTP Cookie for used for 3rd party session maintenance */
    private String myHTTPCookie;

    /** Any user defined HTTP headers that should placed into an HTTP request */
    private Set<fCustomHTTPRequestHeader> userDefinedHeaders;

    /**
     * Constructor for an fURLDriver
     * 
     * @param aServer The hostname or IP address of the server to connect to
     * @param aPort The port number of the server to connect to
     * @param aLoginContext the login context
     * @throws fException if the driver is unable to establish a connection to
     *             the server
     */
    public fURLDriver(String aServer, int aPort, String aServletName, fLoginContext aLoginContext,
            fLoginContextSSLAttributes theSSLAtributes, Set<fCustomHTTPRequestHeader> userDefinedHeaders) 
            throws fException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException
    {
        super(aLoginContext);
        // The wrapped stream buffers in memory, so written bytes reach the server only on flush or
        // once more than 10000 bytes are held.
        super.setOutputStream(createOutputStream(new fURLOutputStream()));
        // Holds this placeholder until makeConnection succeeds, when it becomes host:port.
        super.setID("Not Connected");
        String protocol = "http"; //$NON-NLS-1$
        // Plain HTTP is the default; both the protocol and the identifier are replaced below when
        // SSL attributes are given.
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhp);
        SSLSocketFactory ssl = null;
        
        if(theSSLAtributes != null) {
            protocol = "https"; //$NON-NLS-1$
            setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhps);
            //Try & create the SSL Socket Factory attached to this driver
            if(theSSLAtributes.getKeyStorePath() != null ||
               theSSLAtributes.getTrustStorePath() != null ||
               theSSLAtributes.getProtocol() != null) {
                // With attributes present but all three values null, the protocol is still https
                // and a null factory is passed to the handler.
                ssl = new fCustomSSLSocketFactory(theSSLAtributes.getKeyStorePath(), 
                                                  theSSLAtributes.getKeyStorePass(), 
                                                  theSSLAtributes.getKeyStoreCert(),
                                                  theSSLAtributes.getTrustStorePath(), 
                                                  theSSLAtributes.getTrustStorePass(), 
                                                  theSSLAtributes.getProtocol(),
                                                  theSSLAtributes.getEnabledCiphers());
            }
        }
        mySSLSocketFactory = ssl;
        if(fConstants.logger.isInfoEnabled()) {
            log("URL Driver initialisation started: Protocol : " + getProtocolIdentifier() + " Server : " + aServer + " Port : " + aPort); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        String servlet;
        try
        {   
            // Example: a servlet name "/srv" and parameter "?a=b" give the path "/srv?a=b"; a null
            // name gives just the parameter.
            if (aServletName==null) //There is a default servlet parameter, but allow the user to prefix a servlet name
                servlet = sMyServletParam;
            else 
                servlet = aServletName + sMyServletParam;
            
            request = new URL(protocol, aServer, aPort, servlet);
            
            if(fConstants.logger.isInfoEnabled()) {
                log("URL Driver configuring remote connection object"); //$NON-NLS-1$
            }
            // This handler serves only the connect exchange and supplies the input stream; every
            // flush opens its own handler in actualFlush.
            con = fJDKHelper.getURLHandler(request, mySSLSocketFactory);
            // Marks the connect stage; later requests send the request-stage value built from the
            // session cookie in this same header.
            con.setRequestProperty("Connection-Type", HttpHeaderDefinitions.ConnectionType.connect.toString()); //$NON-NLS-1$

            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setReadTimeOut(sReadTimeout);
            // Must be stored before setCustomHttpHeaders, which reads the field; with connectStage
            // true only the CONNECT_CONNECTION and ALL_CONNECTIONS scopes are applied.
            this.userDefinedHeaders = userDefinedHeaders;

            setCustomHttpHeaders(con, true);
        }
        catch (Throwable th)
        {
            fConstants.logger.error(th);
            if (con != null) {
                // con can still be null here if URL construction or handler lookup failed.
                con.abort();
            }
            throw new fException("Driver failure", th); //$NON-NLS-1$
        }

        try
        {
            long start = fTimer.currentTimeMillis();
            // Throws IOException when the response carries no usable session id, which lands in
            // the catch below.
            makeConnection();

            if(fConstants.logger.isInfoEnabled()) {
                log("URL Driver time taken to establish physical connection with host " + (fTimer.currentTimeMillis() - start) + "ms, Cookie=" + myCookie); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The ID and file are set only after a successful exchange, so a failed driver never
            // reports host:port.
            super.setID(aServer + ":" + aPort); //$NON-NLS-1$
            super.setFile(servlet); 
        }
        catch (Throwable th)
        {
            // con is non-null here, since a failure before it was assigned already threw from the
            // first block.
            con.abort();
            if(th instanceof IOException) {
                StringBuilder errorString = new StringBuilder();
                errorString.append("Failed to initialise fURLDriver for ").append(aServer).append(":").append(aPort)
                        .append("/ssl=").append((theSSLAtributes != null)).append(" with LoginContext=")
                        .append(aLoginContext.getClass().getName())
                        .append(". Ensure the interface you are connecting to is an ").append(getProtocolIdentifier())
                        .append(" interface - ").append(th);
                fConstants.logger.error(errorString.toString());

                // When the IOException wraps an SSLException, the SSL cause is wrapped directly so
                // callers see the handshake error; every other failure wraps the original
                // throwable.
                Throwable cause = th.getCause();

                if (cause != null && cause instanceof SSLException)
                    throw new fException(cause);

            }
            else 
                fConstants.logger.error(th);
            throw new fException(th);
        }
    }

    public boolean isSecure() {
        return (this.mySSLSocketFactory != null);
    }
    
    /**
     * Fixed values: these report no client authentication, no asynchronous reading or writing, and
     * a local port of 0.
     */
    public boolean isRequireClientAuth() {
        return false;
    }
    
    public boolean supportAsyncReading() {
        return false;
    }
    
    public boolean supportAsyncWriting() {
        return false;
    }

    public int getLocalPort() {
        return 0;
    }

    /**
     * Always returns 0, even after setTimeout, which stores its value in myConnectTimeout instead.
     */
    public int getTimeout() {
        return 0;
    }
    public static void setHTTPURLParameter(String aServletParam)
    {
        // Examples: "?x=1" and "" are accepted; "abc" and null are ignored and leave the previous
        // value in place.
        if (aServletParam!=null && (aServletParam.contains("?") || (aServletParam.length() == 0))) //$NON-NLS-1$
        {
            sMyServletParam = aServletParam;
        }
    }

    public fConnectionDetails getConnectionDetails(){
    	// Built once and cached in myConnDet. Each lookup has its own try, so a failure leaves the
    	// defaults: a null host, port 0 and the nhp identifier.
    	if(myConnDet == null) {
	        String hostName = null;
	        int port = 0;
	        fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier = fConnectionDetails.PROTOCOL_IDENTIFIER.nhp;
	        try {
	        	hostName = request.getHost();
	        } catch (Exception e) {
	        	//DO NOTHING
	        }
	        try {
	        	port = request.getPort();   
	        	protocolIdentifier = getProtocolIdentifier();
	        } catch (Exception e) {
	        	//DO NOTHING
	        }
	        myConnDet = new fConnectionDetails(protocolIdentifier, hostName, port, ""); //$NON-NLS-1$
    	}
    	return myConnDet;
    }
    
    public void setTimeout(int timeInMillis) {
        // Stored for the per-request handlers that actualFlush creates later and also applied to
        // the connect handler; con is set by every constructor that returns normally.
        myConnectTimeout = timeInMillis;
        con.setConnectTimeOut(timeInMillis);
    }

    /**
     * Returns the identifier for this driver (hostname:port)
     * 
     * @return the identifier for this driver
     */
    public String getId()
    {
        return myID;
    }

    /**
     * Returns the filename/URL path that this driver is talking to
     * 
     * @return the filename/URL path that this driver is talking to
     */
    public String getFile()
    {
        return myFile;
    }

    /**
     * Returns the local identifier for this driver (localip:localport)
     * 
     * @return the local identifier for this driver (localip:localport)
     */
    public String getLocalId()
    {
        return myLocalID;
    }

    /**
     * Closes the fURLDriver. After calling this method the driver should not be
     * used further
     * 
     * @exception IOException if an IO error occurs
     */
    public void close() throws java.io.IOException
    {
        if(fConstants.logger.isInfoEnabled()) {
            log("URL Driver close() requested"); //$NON-NLS-1$
        }
        // The connect handler is closed first, then the buffering stream and then the base driver.
        if (con != null){
            con.close();
            if (fConstants.logger.isDebugEnabled()){
                 fConstants.logger.debug("fURLDriver : closed httpURLConnection, client will now reconnect"); //$NON-NLS-1$
            }
        }
        getOutputStream().close();
        super.close();

        fConstants.logger.info(getProtocolIdentifier() + " User " + getSubject() + " logged out."); //$NON-NLS-1$  //$NON-NLS-2$
    }

    public String get3rdPartyCookies(){
    	// The setting is checked at call time; if it was off during makeConnection, myHTTPCookie
    	// was never filled and null is returned anyway.
    	if (fConnectionSettings.getHonour3rdPartyCookies()){
    		return myHTTPCookie;
    	}else{
    		return null;
    	}
    }

    private void makeConnection() throws IOException
    {
        // Now attempt to establish the session.
        con.connect();

        if (fConnectionSettings.getHonour3rdPartyCookies()){
        	// Example: "a=1; path=/; HttpOnly" becomes "a=1;HttpOnly;". Each token is trimmed,
        	// tokens starting with lowercase "path" are dropped, and each kept token is followed
        	// by ";" with no space.
        	String httpCookie = con.getHeaderField("Set-Cookie"); //$NON-NLS-1$
	        if (httpCookie != null){
	        	StringTokenizer st = new StringTokenizer(httpCookie, ";"); //$NON-NLS-1$
	        	StringBuilder sb = null;
	        	while(st.hasMoreElements()){
	        		String str = st.nextToken().trim();
	        		if (!str.startsWith("path")){ //$NON-NLS-1$
	        			if (sb == null){
	        				sb = new StringBuilder(str);
	        			}else{
	        				sb.append(str);
	        			}
	        			sb.append(";"); //$NON-NLS-1$
	        		}
	        	}
	        	if (sb != null){
	        		myHTTPCookie = sb.toString();
	        	}
	        }	
        }
        
        // This header is required. Without it the first header field is logged as a diagnostic and
        // the connect fails with IOException.
        myCookie = con.getHeaderField("SessionId"); //$NON-NLS-1$

        if (myCookie == null)
        {
            String err = cookieProcessor();
            if (fConstants.logger.isDebugEnabled())
            {
            	StringBuilder sb = new StringBuilder();
            	sb.append("fURLDriver: Could not establish session cookie:").append(err);		//$NON-NLS-1$
                fConstants.logger.debug(sb.toString());
            }
            throw new IOException("Could not establish session cookie"); //$NON-NLS-1$
        }

        myCookie = myCookie.trim();

        // For a multi-part value, the first ";"-separated token with the prefix tested below
        // becomes the cookie. Tokens are not trimmed, so a token after "; " starts with a space
        // and cannot match.
        if (myCookie.contains(";")) //$NON-NLS-1$
        {
            fConstants.logger.log("HTTPD: Parsing Cookie string for Nirvana Cookie"); //$NON-NLS-1$

            Enumeration toks = new StringTokenizer(myCookie, ";"); //$NON-NLS-1$
            String tmp;
            boolean got = false;
            while (!got && toks.hasMoreElements())
            {
                tmp = toks.nextElement().toString();
                if (tmp.startsWith("nirvana")) //$NON-NLS-1$
                {
                    myCookie = tmp;
                    got = true;
                }
            }
            if (got == false)
            {
                String err = cookieProcessor();
                fConstants.logger.log("fURLDriver: Could not establish session cookie:" + err); //$NON-NLS-1$
                throw new IOException("Could not establish session cookie"); //$NON-NLS-1$
            }
        }
        if (fConstants.logger.isDebugEnabled()){
        	StringBuilder sb = new StringBuilder();
        	sb.append("fURLDriver: Established connection with server, Cookie = ").append(myCookie);		//$NON-NLS-1$
            fConstants.logger.debug(sb.toString());
        }

        // The stored value is the request constant's string form, then ":", then the cookie;
        // actualFlush sends it as the Connection-Type header on every request.
        myRequestCookie = HttpHeaderDefinitions.ConnectionType.request + ":" + myCookie; //$NON-NLS-1$
        // The connect response stream becomes the driver's input stream. The single read that
        // follows discards its result and can block for up to the 120 s read timeout.
        setInputStream(createInputStream(con.getInputStream()));
        getInputStream().read(); // Just read thusfar as we expect no data.
    }

    private String cookieProcessor()
    {
        // Not found so lets find out what the error was!
        String err = null;
        try
        {
            err = con.getHeaderField(0);
        }
        catch (Exception e)
        {
            fConstants.logger.log(".getHeaderField caused an exception - " + e); //$NON-NLS-1$
        }
        if (err == null)
        {
            fConstants.logger.log("fURLDriver: response is null"); //$NON-NLS-1$
            err = "[unknown - null returned]";//$NON-NLS-1$ 
        }
        return err;
    }

    /**
     * In-memory buffer behind the driver's output stream. All write and flush methods lock the
     * same instance, so a flush started inside a write runs while that lock is still held. The
     * 10000 capacity is only the starting size, since the byte buffer grows as needed.
     */
    public class fURLOutputStream extends OutputStream
    {
        private ByteArrayOutputStream baos;

        private int maxBufSize = 10000;

        fURLOutputStream()
        {
            baos = new ByteArrayOutputStream(maxBufSize);
        }

        public void close() throws IOException
        {
            baos.close();
        }

        public synchronized void flush() throws IOException
        {
            try
            {
                // The buffer is copied and reset before sending, so bytes from a failed send are
                // not kept for another try, and a flush with nothing buffered sends no request.
                byte[] tmp = baos.toByteArray();
                baos.reset();
                if (tmp.length == 0)
                {
                    return;
                }
                doFlush(tmp);

            }
            catch (Exception ex)
            {
                // Any failure is rethrown as IOException; non-IO exceptions are wrapped in one.
                close();
                if (ex instanceof IOException)
                {
                    throw (IOException) ex;
                }
                throw new IOException(ex);
            }
        }

        public synchronized void write(byte[] data) throws IOException
        {
            try
            {
                baos.write(data);
                // The check is strictly greater than, so exactly 10000 bytes stay buffered.
                // Example: writes of 6000 then 5000 bytes reach 11000 and send all 11000 in one
                // request.
                if (baos.size() > maxBufSize)
                {
                    flush();
                }
            }
            catch (Exception ex)
            {
                if (ex instanceof IOException)
                {
                    throw (IOException) ex;
                }
                throw new IOException(ex);
            }

        }

        public synchronized void write(byte[] data, int offset, int size) throws IOException
        {
            try
            {
                // Exceptions from a bad offset or size, such as index errors, come back wrapped in
                // IOException.
                baos.write(data, offset, size);
                if (baos.size() > maxBufSize)
                {
                    flush();
                }
            }
            catch (Exception ex)
            {
                if (ex instanceof IOException)
                {
                    throw (IOException) ex;
                }
                throw new IOException(ex);
            }

        }

        public synchronized void write(int data) throws IOException
        {
            try
            {
                baos.write(data);
                if (baos.size() > maxBufSize)
                {
                    flush();
                }
            }
            catch (Exception ex)
            {
                if (ex instanceof IOException)
                {
                    throw (IOException) ex;
                }
                throw new IOException(ex);
            }
        }
    }

    private void doFlush(byte[] aData) throws IOException, fException
    {
        // rc stays true until one attempt gets a 200. Example: a non-200 reply counts one failure
        // and tries again; after three, the loop ends with rc still true.
        boolean rc = true;
        int retryCount = 0;
        if(fConstants.logger.isInfoEnabled()) {
            log("fURLDriver: URL Driver sending request to server, with " + aData.length + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // startFlush and endFlush run on the connect handler around all attempts, even when every
        // attempt fails.
        con.startFlush();

        while(retryCount<3 && rc){
            try {
                rc = !actualFlush(aData);
                if (rc){
                    retryCount++;
                }
            } catch (Throwable e) {
                // A 205 reply surfaces here as "Reset received": the count is set to 3 and then
                // incremented to 4, which ends the loop without a retry. Any other throwable, an
                // interrupt included, costs one attempt.
                if ("Reset received".equals(e.getMessage())){ //$NON-NLS-1$
                    retryCount = 3;
                }
                fConstants.logger.info("fURLDriver: Request caused an exception " + e); //$NON-NLS-1$
                retryCount++;
            }
        }
        con.endFlush();
        if (fConstants.logger.isInfoEnabled()) {
            log("URL Driver completed request");//$NON-NLS-1$
        }

        // Failure after the attempts closes the whole driver, so one failed flush ends the
        // session.
        if (rc){
            close();
            throw new IOException("Session has been reset");
        }
    }
    
    private boolean actualFlush(byte[] aData) throws Exception{
        // A new handler per attempt; myConnectTimeout is read once into a local and applied only
        // if setTimeout was called.
        fURLHandler lcon = fJDKHelper.getURLHandler(request, mySSLSocketFactory);

        // Wait 120 seconds for a reply
        lcon.setReadTimeOut(sReadTimeout);
        Integer connectTimeout = myConnectTimeout;
        if (connectTimeout != null) {
            lcon.setConnectTimeOut(connectTimeout);
        }
        lcon.setRequestProperty("Content-Type", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
        lcon.setDoInput(true);
        lcon.setDoOutput(true);
        lcon.setUseCaches(false);
        if (myHTTPCookie != null){
        	lcon.setRequestProperty("Cookie", myHTTPCookie); //$NON-NLS-1$
        }

        setCustomHttpHeaders(lcon, false);

        // Content-Length is set by hand only when isSecure is false.
        if ( !isSecure() ) {
            lcon.setRequestProperty("Content-Length", Integer.toString(aData.length)); //$NON-NLS-1$
        }
        lcon.setRequestProperty("Connection-Type", myRequestCookie); //$NON-NLS-1$

        OutputStream os = null;

        int retryCount = 0;

        while (os == null)
        {
            try
            {
                // Only ConnectException is retried, with a 500 ms sleep each time; any other
                // exception closes the handler and is rethrown at once.
                os = lcon.getOutputStream();
            }
            catch (ConnectException ce)
            {
                retryCount++;
                try
                {
                    Thread.sleep(sMyRetrySleep);
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored before the exception is rethrown, so callers
                    // up the stack can still see it.
                    Thread.currentThread().interrupt();
                    lcon.close();
                    throw e;
                }

                if (retryCount > sMyRetryCount)
                {
                    if(fConstants.logger.isInfoEnabled()) {
                        log("URL Driver unable to establish link with server " + retryCount + " times, aborting request, will result in loss of connection - " + ce); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    lcon.close();
                    throw ce;
                }
                if(fConstants.logger.isInfoEnabled()) {
                    log("URL Driver unable to establish link with server " + retryCount + " times, retrying - " + ce); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            catch (Exception e)
            {
                if(fConstants.logger.isInfoEnabled()) {
                    log("URL Driver failed to connect - " + e); //$NON-NLS-1$
                }
                lcon.close();
                throw e;
            }
        }

        try
        {
            os.write(aData, 0, aData.length);

            os.flush();
            os.close();
        }
        catch (IOException e)
        {
            if(fConstants.logger.isInfoEnabled()) {
                log("URL Driver failed to connect - " + e); //$NON-NLS-1$
            }
            lcon.close();
            throw e;
        }
        // Up to three connect tries. Success sets the count to 5 to leave the loop; the 3rd
        // failure closes the handler and rethrows.
        int flushCount = 0;
        while (flushCount < 3)
        {
            try
            {
                lcon.connect();
                flushCount = 5;
            }
            catch (Exception e)
            {
                flushCount++;
                if (flushCount == 3)
                {
                    lcon.close();
                    throw e;
                }
            }
        }

        fHTTPResponse hc;
        try
        {
            // The finally block closes the handler whether or not reading the response succeeds,
            // so hc is used only after the handler is closed.
            hc = lcon.isResponseOK();
        }
        finally
        {
            lcon.close();
        }
        if(fConstants.logger.isInfoEnabled()) {
            log("URL Driver received " + hc.getResponse() + " code from server"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // 205 becomes an IOException that doFlush treats as final; 200 returns true; any other
        // code returns false and doFlush may try again.
        if (hc.getResponse() == HttpURLConnection.HTTP_RESET)
        {
            throw new IOException("Reset received"); //$NON-NLS-1$
        }

        if (hc.getResponse() == HttpURLConnection.HTTP_OK)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Applies user headers by scope: CONNECT_CONNECTION only at the connect stage, POST_CONNECTION
     * only on data requests, and ALL_CONNECTIONS on both. Headers with any other scope are never
     * set.
     */
    private void setCustomHttpHeaders(fURLHandler handle, boolean connectStage){
    	if (userDefinedHeaders != null){
            for(fCustomHTTPRequestHeader header : userDefinedHeaders) {
            	if (header.getHeaderConnectionScope() == fCustomHTTPRequestHeader.fHeaderConnectionScope.CONNECT_CONNECTION){
            		if (connectStage){
            			handle.setRequestProperty(header.getHeader(), header.getValue());
            		}
            	}else if (header.getHeaderConnectionScope() == fCustomHTTPRequestHeader.fHeaderConnectionScope.POST_CONNECTION){
            		if (!connectStage){
            			handle.setRequestProperty(header.getHeader(), header.getValue());
            		}
            	}else if (header.getHeaderConnectionScope() == fCustomHTTPRequestHeader.fHeaderConnectionScope.ALL_CONNECTIONS){
            		handle.setRequestProperty(header.getHeader(), header.getValue());
            	}
            }
        }
        // When header debugging is on, every user header is logged as name=value, whatever its
        // scope, with entries joined by "; ".
        if (fDefaultURLHandler.sEnableHeaderDebug){
        	StringBuilder sb = new StringBuilder();
        	boolean first = true;
        	if (userDefinedHeaders != null){
        		for(fCustomHTTPRequestHeader header : userDefinedHeaders) {
        			if (!first){
        				sb.append("; ");
        			}
        			first = false;
        			sb.append(header.getHeader()).append("=").append(header.getValue());
        		}
        	}
        	fConstants.logger.info("Comms> Req Header: " + sb);
        }

	}
}
