/*
 * Turns an HTTP request's underlying connection into a long-lived comet stream. At construction it
 * picks one of three output encodings from flags on the request header: chunked, server-sent
 * events, or script-tag insertion inside an iframe page. It writes any prelude or page prefix and
 * flushes it at once. Timing, timeouts, async support and connection details all come from the
 * lower driver taken from the base HTTP driver, with the protocol identifier replaced by comet or
 * secure comet. When the lower driver is itself an fHTTPDriver, registering a listener also
 * attaches an inner listener one level further down, so a read failure there closes this driver.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fChunkedOutputStream;
import com.zalvavio.foundation.io.javascript.fChunkedStreamWrapper;
import com.zalvavio.foundation.io.javascript.fScriptTagInsertion;
import com.zalvavio.foundation.io.javascript.fServerSentEvents;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;

/**
 * Comet driver for in progress requests.
 */
public class fCometDriver extends fBaseCometDriver
{
    /**
     * Built once when the class loads and written only on the chunking path: 20 repetitions of a
     * run of spaces sent as the first chunk data.
     */
    private static final byte[] chunkedPrelude = createChunkedPrelude();
    /**
     * Page prefix for the iframe path; its a(go) function passes each message to the parent
     * window's onMessage. It then removes every child of the first script tag's parent except the
     * first, so inserted script tags don't accumulate.
     */
    private static final byte[] iFrameData = createIframeContent();
    private final fDriver myLowerDriver;
    /**
     * Fixed from the header at construction and exposed through isChunking().
     */
    private final boolean isChunking;
    
    /**
     * Constructor
     * 
     * @param base the IO driver
     * @param ctx the login context
     * @param sub the security subject
     * @param header the header reference
     * @param parent the parent driver creating this driver
     * @throws IOException on error
     */
    public fCometDriver(fHTTPDriver base, fLoginContext ctx, fSubject sub, fHTTPHeader header, fServerHTTPBaseDriver parent) throws IOException
    {
        super(base, ctx, sub, header, parent);
        // Secure base connections are labelled comets and plain ones comet; the same identifier is
        // pushed to the lower driver below so both layers report it.
        if(base.isSecure())
        {
            setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.comets);
        }else{
            setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.comet);
        }
        
        isChunking = header.isCometChunking();
        // Every output wrapper chosen below writes straight into the lower driver's output stream,
        // not the base HTTP driver's stream.
        myLowerDriver=base.getLowerDriver();
        myLowerDriver.setProtocolIdentifier(getProtocolIdentifier());
        // Chunking wins if the header reports both chunking and SSE; script-tag insertion is the
        // fallback when neither is set.
        if(isChunking)
        {
            setOutputStream(new fChunkedStreamWrapper(new fChunkedOutputStream(myLowerDriver.getOutputStream())));
            // The prelude goes through the chunked wrapper, so it is sent as chunk data.
            getOutputStream().write(chunkedPrelude);
            
        }else if (header.isCometSSE()) {
            setOutputStream(new fServerSentEvents(myLowerDriver.getOutputStream()));
        }else
        {
            setOutputStream(new fScriptTagInsertion(myLowerDriver.getOutputStream()));
            getOutputStream().write(iFrameData);
        }
        // Flushing here sends the prelude or page prefix to the client as soon as the driver
        // exists, before any message.
        getOutputStream().flush();
    }

    /**
     * Creates the IFrame content if it is used
     * @return the byte data
     */
    private static byte[] createIframeContent()
    {
        StringBuilder sb = new StringBuilder();
        // With EnableIframeNoCatch true, the onMessage call has no try/catch, so an error in the
        // parent handler surfaces in the iframe; the default false wraps it and discards the
        // error.
        if(fSystemConfiguration.getBoolean("EnableIframeNoCatch", false))
        {
            sb.append("<html><head><script>function a(go){window.parent.onMessage(go); var b=window.document.getElementsByTagName(\"script\")[0].parentNode;" +
                        "while(b.hasChildNodes()&&b.childNodes.length>1){b.removeChild(b.lastChild);}}</script></head><body>");            
        }else
        {
            sb.append("<html><head><script>function a(go){try{window.parent.onMessage(go)}catch(error){} var b=window.document.getElementsByTagName(\"script\")[0].parentNode;" +
                        "while(b.hasChildNodes()&&b.childNodes.length>1){b.removeChild(b.lastChild);}}</script></head><body>");
        }
        // Appends 40 runs of spaces after the body tag as padding behind the page prefix.
        for (int x = 0; x < 40; x++)
        {
            sb.append("                                                                                                    ");
        }
        return sb.toString().getBytes();
    }
    
    /**
     * Creates the chunked content data if chunking 
     * @return the byte data
     */
    private static byte[] createChunkedPrelude()
    {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < 20; x++)
        {
            sb.append("                                                                                                    ");
        }        
        return sb.toString().getBytes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        // Once closed, further calls return at once.
        if(isClosed()){return;}
        if(myLowerDriver!=null)
        {
            myLowerDriver.close();
            try
            {
                // Any exception from clearing the listener is ignored so the superclass close
                // still runs.
                myLowerDriver.registerListener(null);
            }catch(Exception e){}
        }
        try
        {
            // Any Throwable from the superclass close is swallowed, so close() can throw only from
            // the lower driver's close.
            super.close();
        }catch(Throwable t)
        {
            //NOP
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTimeout()
    {
        // Reports the lower driver's timeout; setTimeout keeps this value and the superclass value
        // in step.
        return myLowerDriver.getTimeout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTimeout(int timeout)
    {
        super.setTimeout(timeout);
        try
        {
            // A failure here is only logged, and the superclass timeout stays set to the new
            // value.
            myLowerDriver.setTimeout(timeout);
        }catch(Exception e)
        {
            fConstants.logger.error(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public fConnectionDetails getConnectionDetails()
    {
        fConnectionDetails lowerDetails = myLowerDriver.getConnectionDetails();
        // Host, port and file come from the lower connection; only the protocol identifier is this
        // driver's own.
        return new fConnectionDetails(getProtocolIdentifier(), lowerDetails.getHost(), lowerDetails.getPort(), lowerDetails.getFile());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastRead()
    {
        // Read and write timestamps live in the lower driver, so the getters and setters agree
        // across both layers.
        return myLowerDriver.getLastRead();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastWrite()
    {
        return myLowerDriver.getLastWrite();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastWrite()
    {
        myLowerDriver.setLastWrite();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastRead()
    {
        myLowerDriver.setLastRead();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportAsyncReading()
    {
        return myLowerDriver.supportAsyncReading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportAsyncWriting()
    {
        return myLowerDriver.supportAsyncWriting();
    }

    /**
     * @see com.zalvavio.foundation.drivers.http.fBaseCometDriver#registerListener(com.zalvavio.foundation.drivers.fAsyncReadListener)
     */
    @Override
    public void registerListener(fAsyncReadListener listener)throws Exception
    {
        // The extra listener goes to the lower driver's own lower driver; the caller's listener is
        // still registered through the superclass.
        if(myLowerDriver instanceof fHTTPDriver)
        {
            ((fHTTPDriver)myLowerDriver).getLowerDriver().registerListener(new AsyncListener());
        }
        super.registerListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pushData(InputStream is, fHTTPDriver driver,fHTTPHeader header)throws IOException
    {
        // Marks a read on the lower driver and resets the incoming driver's lower-level timeout to
        // the server read timeout before the superclass takes the data.
        myLowerDriver.setLastRead();
        driver.getLowerDriver().setTimeout(fServerHTTPBaseDriver.getReadTimeOut());
        return super.pushData(is,driver,header);
    }

    /**
     * True if chunking
     * @return true if chunking
     */
    public boolean isChunking()
    {
        return isChunking;
    }
    
    /**
     * Listener to get data ready events
     */
    public class AsyncListener implements fAsyncReadListener
    {

        AsyncListener()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void dataReady()
        {
            try
            {
                // available() is called only to surface an IOException on a broken connection; the
                // count is discarded, and a failure closes the whole comet driver.
                myLowerDriver.getInputStream().available();
            }catch(IOException e)
            {
                close();
            }
            
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close()
        {
            try
            {
                // Closes the enclosing fCometDriver, not just this listener; any Throwable is
                // logged as a warning.
                fCometDriver.this.close();
            }catch(Throwable t)
            {
                fConstants.logger.warn(t);
            }
            
        }
        
    }
}
