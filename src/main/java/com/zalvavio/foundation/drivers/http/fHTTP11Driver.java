/*
 * Serves an HTTP/1.1 keep-alive connection on which one driver handles a series of requests read
 * from the same base connection. A RequestSelector registered as the base driver's read listener
 * queues itself on the thread pool when data arrives. It then reads headers in a loop and hands
 * each one to the parent's processRequest. Unknown, connect, and non-long-poll JavaScript connect
 * requests end the loop and detach the listener. allocate and deallocate mark the driver as held
 * by a long-lived request, and deallocate or completedRequest restart the selector so the next
 * request can be read. Response headers are prebuilt byte arrays written by the three send
 * methods.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.Date;

/**
 * This represents a 1.1 HTTP driver, this is in reference to the protocol it represents.
 *
 */
public class fHTTP11Driver extends fBaseHTTPDriver
{
    /**
     * Seconds, read from HTTPKeepAliveTimeout with a default of 120; zero or less drops the
     * Keep-Alive line from the prebuilt headers. A non-numeric value makes parseInt throw during
     * class initialisation.
     */
    private static final int sKeepAliveTimeoutInSeconds= Integer.parseInt(fSystemConfiguration.getProperty("HTTPKeepAliveTimeout", "120"));
    /**
     * The Date value is captured once when the class loads and reused in every response.
     * sendNotOKHeaders sends this 205 response with a zero content length.
     */
    private static final byte[] myResetString = ("HTTP/1.1 205 reset\r\nDate: "+new Date()+"\r\nCache-Control: no-store,no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0\r\n\r\n").getBytes();
    /**
     * Carries no Connection line and no final blank line; sendOKHeaders adds the Connection line,
     * the origin and the terminator.
     */
    private static final byte[] sMainHeader = ("HTTP/1.1 200 OK\r\nDate: "+new Date()+"\r\n"+sMyServerString+"Cache-Control: no-store,no-cache\r\nContent-Length: 0\r\n").getBytes();
    /**
     * Package-visible; always says keep-alive and, when the timeout is positive, adds for example
     * "Keep-Alive: timeout=120".
     */
    static final byte[] sOKHeaders = oKHeaders();
    /**
     * Ends right after "Content-Type: " so sendInitOKHeaders can append the parent's content type
     * value next.
     */
    private static final byte[] sOKHeaderInit = ("HTTP/1.1 200 OK\r\nDate: "+new Date()+"\r\n"+sMyServerString+"Content-Type: ").getBytes();
    private static final byte[] sNoCacheHeader = noCacheHeaders();
    private static final byte[] sChunkedHeader = "Transfer-Encoding: chunked\r\n".getBytes();
    private static final byte[] sKeepAliveHeader = "Connection: keep-alive\r\n".getBytes();
    private static final byte[] sCloseHeader = "Connection: close\r\n".getBytes();

    private static byte[] noCacheHeaders()
    {
        // The Keep-Alive line is also dropped when the system property HTTPKEEPALIVEREMOVE11 is
        // present with any value; oKHeaders checks only the timeout.
        if(sKeepAliveTimeoutInSeconds >0 && !System.getProperties().containsKey("HTTPKEEPALIVEREMOVE11"))
        {
            return ("Cache-Control: no-cache\r\nPragma: no-cache\r\nKeep-Alive: timeout="+sKeepAliveTimeoutInSeconds+"\r\n").getBytes();
        }
        return ("Cache-Control: no-cache\r\nPragma: no-cache\r\n").getBytes();
    }
    
    private static byte[] oKHeaders()
    {
        String toReturn = "HTTP/1.1 200 OK\r\nDate: "+new Date().toString()+"\r\n"+sMyServerString+"Cache-Control: no-store,no-cache\r\nContent-Length: 0\r\nConnection: keep-alive\r\n";
        if(sKeepAliveTimeoutInSeconds>0)
        {
            toReturn+="Keep-Alive: timeout="+sKeepAliveTimeoutInSeconds+"\r\n";
        }
        return toReturn.getBytes();
    }

    /**
     * Lock for isReadable; close and closeRead notify every thread waiting on it.
     */
    private final Object mutex = new Object();
    private boolean isReadable = true;
    /**
     * True only until the selector's first pass, which processes the stored header instead of
     * reading a new one from the stream.
     */
    private boolean initialRun = true;
    private final RequestSelector mySelector;
    private final fThreadPool myThreadPool;
    /**
     * Created by the first completedRequest and refreshed afterwards; it is removed from the
     * parent's HTTP connection monitor when the connection leaves the keep-alive loop or closes.
     */
    private fDriverMonitorEntry myMonitorEntry;

    /**
     * Constructor
     * @param parent the parent driver
     * @param header the initial request header
     * @param base the underlying IO driver
     * @param pool the thread pool running the request selector
     * @throws Exception on error
     */
    fHTTP11Driver(fServerHTTPBaseDriver parent, fHTTPHeader header, fDriver base, fThreadPool pool) throws Exception
    {
        super(parent,header,base);
        myThreadPool = pool;
        // The parent receives a fresh header from createNew, not the one passed in.
        myParent.release(header.createNew()); //don't want to release the original header, need a 'copy'
        mySelector = new RequestSelector();
        myBase.registerListener(mySelector);
        // Calling dataReady directly queues the selector once, so the initial request is processed
        // without waiting for new data.
        mySelector.dataReady();
        setInputStream(createInputStream(myBase.getInputStream()));
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException
    {
        // With no base driver there is nothing to close.
        if(myBase==null){return;}
        synchronized(mutex)
        {
            // Waiters are woken before the base closes so none stay blocked on a closed driver.
            mutex.notifyAll();
        }
        super.close();
        if(myMonitorEntry!=null)
        {
            myParent.myConnectionMonitorHTTP.remove(myMonitorEntry);
        }
        setClosed(true);
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportMultipleRequests()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion()
    {
        return "1.1";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void allocate()
    {
        isAllocated=true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deallocate()
    {
        // Clearing the flag lets restart go ahead, since restart returns at once while allocated;
        // restart failures are ignored.
        isAllocated=false;
        try
        {
            mySelector.restart();
        }catch(Exception e)
        {
            //NOP
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAllocated()
    {
        return isAllocated;
    }

    /**
     * Marks the driver as no longer readable and wakes any waiters
     */
    public void closeRead()
    {
        synchronized(mutex)
        {
            isReadable=false;
            mutex.notifyAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendOKHeaders(fHTTPHeader header,boolean closeConnection)
    {
        try
        {
            // JavaScript clients get the main header plus a Connection line chosen by
            // closeConnection. Other clients get sOKHeaders, which always says keep-alive whatever
            // closeConnection is.
            if(header.isJavascript())
            {
                getOutputStream().write(sMainHeader);
                if(closeConnection){getOutputStream().write(sCloseHeader);}
                else{getOutputStream().write(sKeepAliveHeader);}
            }else
            {
                getOutputStream().write(sOKHeaders);
            }
            writeOrigin(getOutputStream(), header);
            getOutputStream().write(sEnd);
            getOutputStream().flush();
            // Logged only when the debug manager has a config for this connection id, and logged
            // at error level.
            if(fServerHTTPBaseDriver.myDebugManager!=null && fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId())!=null)
            {
                fConstants.logger.error("Protocol: HTTPD: Response to "+myBase.getId()+" Headers : " + fStringByteConverter.convert(sOKHeaders));
            }
        }catch(Exception e){fConstants.logger.error(e);}
    }

    /**
     * Records the completed request with the connection monitor and restarts request selection
     */
    public void completedRequest() throws Exception
    {
        // The first completed request creates the monitor entry and later ones refresh it. The
        // entry is then added to the monitor and the selector restarts to wait for the next
        // request.
        if(myMonitorEntry==null)
        {
            myMonitorEntry = new fDriverMonitorEntry(myBase);
        }else
        {
            myMonitorEntry.refresh();
        }
        myParent.myConnectionMonitorHTTP.add(myMonitorEntry);
        mySelector.restart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resumeReading()
    {
        myBase.resumeReading();
    }

    public boolean isReadable()
    {
        return isReadable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerListener(fAsyncReadListener listener) throws Exception
    {
        myBase.registerListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendInitOKHeaders(fHTTPHeader header)
    {
        try
        {
            // Header order: status and content type, a cookie header for non-JavaScript clients,
            // origin, a Connection line for some JavaScript requests, factory headers chosen by
            // user agent, then no-cache and chunked lines, a blank line, and the body padding.
            getOutputStream().write(sOKHeaderInit);
            if(header.isNativeNirvana())
            {
                getOutputStream().write(myParent.getContentEncoding());
            }else if(header.isCometSSE())
            {
                getOutputStream().write(myParent.getContentEncodingJavascriptSSE());
            }else
            {
                getOutputStream().write(myParent.getContentEncodingJavascript());
            }
            getOutputStream().write(sEnd);
            if(!header.isJavascript())
            {
                getOutputStream().write(sCookieHeader);
                getOutputStream().write(header.getCookie());
                getOutputStream().write(sEnd);
            }
            writeOrigin(getOutputStream(), header);
            if(header.isJavascript())
            {
                // JavaScript close requests get Connection: close and SSE requests get keep-alive;
                // other JavaScript requests get no Connection line.
                if(header.isCometCloseRequest())
                {
                    getOutputStream().write(sCloseHeader);
                }else if(header.isCometSSE())
                {
                    getOutputStream().write(sKeepAliveHeader);
                }
            }
            
            // The header factory is asked only when it holds entries, and a null result for this
            // user agent writes nothing.
            if(myParent.getHeaderFactory().getSize()>0)
            {
                String headers = myParent.getHeaderFactory().getHeaders(header.UserAgent());
                if(headers!=null)
                {
                    getOutputStream().write(headers.getBytes());
                }
            }
            // Only JavaScript or forwarded responses declare chunked transfer encoding and the
            // no-cache lines.
            if(header.isJavascript() || header.isForwarded())
            {
                getOutputStream().write(sNoCacheHeader);
                getOutputStream().write(sChunkedHeader);
            }


            getOutputStream().write(sEnd);
            if(fServerHTTPBaseDriver.myDebugManager!=null && fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId())!=null)
            {
                fConstants.logger.error("Protocol: HTTPD: Response to "+myBase.getId());
            }
            // Web-based clients get the cookie first, then padding shortened by the cookie length,
            // the size-prefix length and 2. For example, a 1000-byte padding array with a 20-byte
            // cookie and a 4-byte prefix writes 974 bytes. Firefox uses its own padding slot.
            if(header.isWebBasedClient())
            {
                getOutputStream().write(header.getCookie());
                getOutputStream().write(sEnd);
                if(header.isFirefox())
                {
                    getOutputStream().write(sPaddingSize[sFirefoxPadding]);
                    getOutputStream().write(sPadding[sFirefoxPadding],0,sPadding[sFirefoxPadding].length-(header.getCookie().length+2+sPaddingSize[sFirefoxPadding].length));
                }else
                {
                    getOutputStream().write(sPaddingSize[sGenericPadding]);
                    getOutputStream().write(sPadding[sGenericPadding],0,sPadding[sGenericPadding].length-(header.getCookie().length+2+sPaddingSize[sGenericPadding].length));
                }
            }else if(!header.isJavascript())
            {
                // Clients that are neither web-based nor JavaScript get the fixed non-web padding.
                getOutputStream().write(sNonWebPadding);
            }
            // Only native and chunked comet responses are flushed here; others stay buffered.
            if(header.isNativeNirvana() || header.isCometChunking())
            {
                getOutputStream().flush();
            }
        } catch(Exception e){ fConstants.logger.error(e);}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendNotOKHeaders()
    {
        if(fServerHTTPBaseDriver.myDebugManager!=null && fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId())!=null)
        {
            fConstants.logger.error("Protocol: HTTPD: Response to "+myBase.getId()+" Headers : "+fStringByteConverter.convert(myResetString));
        }
        // Write and flush failures are ignored.
        try{getOutputStream().write(myResetString);getOutputStream().flush();}catch(Exception e){/*NOP*/}
    }

    /**
     * Run task which listens for get requests whilst there are no pending requests
     *
     */
    class RequestSelector implements fAsyncReadListener,fTask
    {
        /**
         * added means the task is queued on the pool, inRead means execute is running, and
         * exitTask means the connection has left the keep-alive loop so reQueue returns false.
         */
        boolean added = false;
        boolean inRead =false;
        boolean exitTask = false;

        /**
         * {@inheritDoc}
         */
        @Override
        public void dataReady()
        {
            synchronized(this)
            {
                // The first event after a restart queues the task; later events while it is queued
                // only check whether the base has closed and, if so, close this driver.
                if (!added)
                {
                    myThreadPool.addTask(this);
                    added=true;
                }else {
	                if(myBase.isClosed())
	                {
	                    close();
	                }
                }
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
                try
                {
                    // The listener is detached before closing so no further data events reach the
                    // selector.
                    myBase.registerListener(null);
                }catch(Throwable t)
                {
                    //NOP
                }
                fHTTP11Driver.this.close();
            }
            catch (IOException e)
            {
                // NOP
            }
        }

        public void restart() throws Exception
        {
            // Skipped while allocated or when this driver or the base is closed. Otherwise it
            // clears the flags, registers again and resumes reading, so the next dataReady queues
            // the task afresh.
            if (isAllocated())
            {
                return;
            }
            if (isClosed())
            {
                return;
            }
            if(myBase.isClosed())
            {
                return;
            }
            synchronized(this)
            {
                added=false;
                exitTask=false;
            }
            myBase.registerListener(this);
            myBase.resumeReading();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void execute()
        {
            try
            {
                synchronized(this)
                {
                    // Stops two pool threads from running execute at once; the second returns at
                    // once.
                    if(inRead)
                    {
                        return;
                    }
                    inRead=true;
                }
                boolean keepReading = true;
                while(keepReading)
                {
                    fHTTPHeader header;
                    // After the first pass, each loop reads a new header from the base input
                    // stream into a fresh header object.
                    if(!initialRun)
                    {
                        header = myHeader.createNew();
                        header.readHeader(myBase.getInputStream());
                    }else
                    {
                        header = myHeader;
                    }
                    initialRun = false;
                    // These request types take the connection out of the keep-alive loop: the
                    // monitor entry is removed, the listener is cleared, the request is processed,
                    // and exitTask stops re-queueing.
                    if(header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.unknown || header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect
                            || (header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS && !header.isLongPoll()))
                    {
                        if(myMonitorEntry!=null)
                        {
                            myParent.myConnectionMonitorHTTP.remove(myMonitorEntry);
                        }
                        myBase.registerListener(null);
                        myParent.processRequest(header, fHTTP11Driver.this, myBase.getInputStream());
                        exitTask=true;
                        return;
                    }
                    if(myMonitorEntry!=null)
                    {
                        myMonitorEntry.refresh();
                    }
                    myParent.processRequest(header, fHTTP11Driver.this, myBase.getInputStream());
                    // The loop continues only while the base is open, the driver is not allocated
                    // and bytes are already buffered. For example, two pipelined requests that
                    // arrive together are both handled in one execute.
                    keepReading = !myBase.isClosed() && !isAllocated && myBase.getInputStream().available()!=0;
                }
                // An allocated driver does not resume reading here; deallocate restarts the
                // selector later.
                if(!isAllocated)
                {
                    myBase.resumeReading();
                }
            }catch (Throwable t)
            {
                // Any error aborts and closes the base, then closes this driver, and each step
                // ignores its own failure.
                try
                {
                    myBase.abortAllIO();
                    myBase.close();
                }catch (Throwable t2){}
                try
                {
                    close();
                }catch (Throwable t2){}
            }finally
            {
                synchronized(this)
                {
                    // inRead is cleared in finally so a later execute can run even after an error.
                    inRead=false;
                }
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean reQueue()
        {
            // Once execute has handed the connection off, the task is not queued again.
            if(exitTask)
            {
                return false;
            }
            synchronized(this)
            {
                try
                {
                    if(myBase == null || myBase.isClosed())
                    {
                        added=false;
                        return added;
                    }
                    // With nothing buffered it resumes reading and clears added, so the next
                    // dataReady queues the task. With bytes pending it returns true to stay
                    // queued. An exception leaves added unchanged and returns it.
                    if(myBase.getInputStream().available()==0)
                    {
                        myBase.resumeReading();
                        added=false;
                    }else
                    {
                        added=true;
                    }
                } catch (Exception e)
                {
                    //NOP
                }
                return added;
            }
        }

    }
}
