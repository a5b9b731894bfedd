/*
 * Wraps a JDK URLConnection opened from the given URL, installing the given SSL socket factory on
 * HTTPS connections and tagging every request with a fixed User-Agent. A one-time, class-wide
 * setup reads the HAUTH property to install a default authenticator; if that throws, a Basic
 * Proxy-Authorization value is kept in a static field that connect adds to each request. connect
 * sends the request and caches the input stream, isResponseOK turns the reply status into an
 * fHTTPResponse, and close logs the response headers when debugging is on, then disconnects.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class fDefaultSunURLHandler extends fDefaultURLHandler
{
    private static final String USER_AGENT_KEY = "User-Agent"; 
    private static final String USER_AGENT_VALUE= "UniversalMessaging/1.0";
    protected static String myProxyAuth=null;
    protected static boolean isInitialised = false;
    
    public fDefaultSunURLHandler(URL url, SSLSocketFactory factory) throws IOException
    {
        super();
        // The class lock lets only the first constructor across all threads run this setup, and
        // isInitialised is set even when setup fails, so it is not retried.
        synchronized(fDefaultSunURLHandler.class)
        {
        if(!isInitialised)
        {    
            String proxyCredentials = fSystemConfiguration.getProperty("HAUTH");
            try
            {
                // Credentials are applied only when they contain a colon; otherwise nothing is
                // installed and myProxyAuth stays null.
                if(proxyCredentials!=null && proxyCredentials.contains(":"))
                {
                    fDefaultAuthenticator.setAuthenticator( proxyCredentials);
                }
            }
            catch(Throwable t)
            {
                fConstants.logger.error("Unable to set default authenticator");
                // myProxyAuth is static, so this header value is shared by every later instance.
                myProxyAuth="Basic "+fEnvironment.getProxyAuthString();
            }
            isInitialised = true;
        }
        }
        con = url.openConnection();
        // A non-null factory on a non-HTTPS connection, such as a plain http URL, raises an
        // IOException.
        if(factory!=null)
        {
            if(con instanceof HttpsURLConnection)
                ((HttpsURLConnection)con).setSSLSocketFactory(factory);
            else
                throw new IOException("Unable to honour setting the defined SSL socket factory");
        }
        setRequestProperty(USER_AGENT_KEY,USER_AGENT_VALUE);
    }
    
    public void connect() throws IOException
    {
        if(myProxyAuth!=null)
        {
            setRequestProperty("Proxy-Authorization",myProxyAuth);
        }
        con.connect();
        // Fetching the input stream makes the connection send the request and read the reply, and
        // caches the stream for later calls.
        getInputStream();
    }

    public void startFlush(){}
    public void endFlush(){}
    
    @Override
    public InputStream getInputStream() throws IOException
    {
        if(myIs==null)
            myIs = con.getInputStream();
        return myIs;
    }
    /*
     * NB if response code is -1 assume not connected or protocol mismatch
     */
    public fHTTPResponse isResponseOK() throws IOException
    {
        HttpURLConnection con;
        // The cast requires an HttpURLConnection; any other connection type throws
        // ClassCastException.
        con=(HttpURLConnection)this.con;

        fHTTPResponse resp=null;
        
        // When the status cannot be read as a code, the raw first header field is passed to
        // fHTTPResponse to parse instead.
        if(con.getResponseCode()!=-1)
        {
            resp = new fHTTPResponse();
            resp.setResponse(con.getResponseCode());
            resp.setDescription(con.getResponseMessage());
        }
        else
        {
            String str = con.getHeaderField(0);
            resp = new fHTTPResponse(str);
        }

        return resp;
    }
    
    public void abort()
    {
        ((HttpURLConnection)con).disconnect();
    }
    
    public void close()
    {
        if(isClosed)
            return;
        // Headers are dumped before abort so the response headers are still available to read.
        if(sEnableHeaderDebug)
        {
            printHeaderValue("Resp",con.getHeaderFields());
        }
        // abort disconnects the connection before super.close closes the cached streams.
        abort();
        super.close();
    }
    
    public void setConnectTimeOut(int timeout)
    {
        con.setConnectTimeout(timeout);
    }
}
