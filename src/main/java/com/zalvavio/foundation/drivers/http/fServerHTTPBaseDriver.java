/*
 * Accepts raw connections for an HTTP listener, reads each request header and turns the connection
 * into an HTTP 1.0, HTTP 1.1 or WebSocket driver, while drivers whose login already completed go
 * straight to the accept handler. The header is read either by blocking on the input stream or
 * through AsyncAcceptHelper, which gathers bytes as they arrive while registered with a connection
 * monitor. Parsed requests reach processRequest, which dispatches by connection type to the
 * subclass hooks, rejects some handshakes or passes the rest to the status handler. Header objects
 * come from a small pool shared under one lock, and a scheduled SessionTrimmer closes unauthorised
 * sessions that outlive the static timeout.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.drivers.fHTTPInstanceDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fStatusHandler;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fDebugConfigManager;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.security.auth.login.LoginException;

public abstract class fServerHTTPBaseDriver  extends fServerDriver implements fAcceptHandler
{

	/**
	 * Shared debug settings; accept and processRequest log at error level only for driver ids that
	 * have a debug config here.
	 */
	static final fDebugConfigManager myDebugManager = fDebugConfigManager.getInstance();

	/* Enable/Disable the advanced protocol*/
	public static boolean sMasterEnable_1_1=true;
	/**
	 * Static master switches are read only in the constructor, so changing them affects drivers
	 * built afterwards, not existing ones.
	 */
	public static boolean sMasterWebSocketEnable=true;
	
	/**
	 * Interval between SessionTrimmer runs, used both when the task is first scheduled and by
	 * reSchedule after every run.
	 */
	private static long myCheckInterval=5000L;
	/**
	 * Age limit for unauthorised sessions, compared against fTimer ticks minus each session's
	 * creation time.
	 */
	private static long myTimeOutValue=120000L;
	/**
	 * Static and shared by every instance; only read and written through the accessors below.
	 */
	private static int myReadTimeout=20000;
	
	/* session objects*/
	protected final fClientDriverMap mySessions = new fClientDriverMap();
	/**
	 * Only drained and closed in close here.
	 */
	private final fClientDriverMap myMultiplexedSessions = new fClientDriverMap();
	/**
	 * SessionTrimmer locks on this map while scanning it, so other code touching it must hold the
	 * same lock for the scan to be consistent.
	 */
	protected final fClientDriverMap myUnauthorizedSessions = new fClientDriverMap();
	protected final AbstractServerLoginContext myLoginCtx;
	final fDriverConnectionMonitor myConnectionMonitorHTTP;

	private final fHTTPHeaderFactory myHeaderFactory;
	/**
	 * Header pool with one slot per configured thread; a null slot means that header is currently
	 * handed out.
	 */
	private final fHTTPHeader[] myHeaderInfos;
	
	private static final byte[] sMyContentType = "binary/stream".getBytes();
	private static final byte[] sMyContentTypeJavascript = "text/html; charset=UTF-8".getBytes();
	private static final byte[] sMyContentTypeJavascriptSSE = "text/event-stream".getBytes();

	protected fServerDriver myServerDriver;
	private fStatusHandler myStatusHandler;
	/**
	 * Cookie name prefix, already ending in '=' so it can be matched directly against cookie text.
	 */
	protected final String myCookieId;
	
	private final boolean enable11;
	private final boolean enableWebSocket;
	private final boolean enableComet;
	
	public static void setTimeoutValue(long t)
	{
		myTimeOutValue = t;
	}

	public static long getTimeoutValue()
	{
		return myTimeOutValue;
	}

	public static void setScanRate(long t)
	{
		myCheckInterval = t;
	}

	public static long getScanRate()
	{
		return myCheckInterval;
	}
	
	public static int getReadTimeOut() 
	{
		return myReadTimeout;
	}

	public static void setReadTimeOut(int timeOut) 
	{
		myReadTimeout = timeOut;
	}
	
	
	public fServerHTTPBaseDriver(fAcceptHandler handler, fHTTPConfig config)
	{
		// The protocol identifier from the config is passed both to the parent and to the login
		// context factory below.
		super(handler, config,config.getProtocolIdentifier(),true);
		
		// Monitor for connections still reading their header; AsyncAcceptHelper entries are added
		// to it, tied to the config's backlog and auth timeout.
		myConnectionMonitorHTTP=new fDriverConnectionMonitor("HTTP Parser:"+config.getName(),config.getBacklog(),config.getAuthTimeOut(), 2);
		
		myStatusHandler=null;
		
		myLoginCtx = ServerLoginContextFactory.getContext(config.getProtocolIdentifier(), false);
		myCookieId="nirvana_"+fCookieGenerator.getInterfaceIdentifier()+"=";
		enableWebSocket = ((fHTTPConfig)this.config).isWebSocketEnabled() && sMasterWebSocketEnable;
		enableComet = ((fHTTPConfig)this.config).isNativeCometAllowed();
		// HTTP 1.1 needs the config flag, the static master switch and NIO all set; otherwise
		// every header is downgraded to 1.0 in createHTTPDriver.
		enable11 = ((fHTTPConfig)this.config).isHTTP11Enabled() && sMasterEnable_1_1 && config.isAllowNIO();
		myHeaderFactory = new fHTTPHeaderFactory(((fHTTPConfig)this.config).getCustomHeaders());
		
		// The pool is filled up front so allocate normally reuses headers instead of creating
		// them.
		myHeaderInfos = new fHTTPHeader[config.getThreadCount()];
		for(int i=0; i<myHeaderInfos.length; i++)
		{
			myHeaderInfos[i]=new fHTTPHeader();
		}
		
		// Each instance schedules its own trimmer at construction time, using the scan interval
		// current at that moment.
		fThreadScheduler.getInstance().addTask(new SessionTrimmer(), myCheckInterval);
	}

	byte[] getContentEncoding()
	{
		return sMyContentType;
	}

	byte[] getContentEncodingJavascript()
	{
		return sMyContentTypeJavascript;
	}

	byte[] getContentEncodingJavascriptSSE()
	{
		return sMyContentTypeJavascriptSSE;
	}
	
	fHTTPHeaderFactory getHeaderFactory()
	{
		return myHeaderFactory;
	}
	
	/**
	 * Sessions are keyed by the instance driver's key, so removal depends on that key being
	 * stable.
	 */
	public void closeDriver(fHTTPInstanceDriver driver)
	{
		mySessions.remove(driver.getKey());
	}

	
	public final void accept(fDriver driver, fServerDriver server)
	{
		if(myDebugManager !=null && myDebugManager.getConfig(driver.getId())!=null)
		{
			fConstants.logger.error("Protocol: HTTPD: Connection from "+driver.getId());
		}
		
		// A completed login means no HTTP header needs parsing, so the header pool is not touched
		// on this path.
		if (driver.getLoginResponse() instanceof ServerCompletedLoginResponse) 
		{
			myAcceptHandler.accept(driver, this);
		}
		else
		{
			((fEventInputStream)driver.getInputStream()).setMaxBufferSize(-1);
			try
			{
				// Taken from the pool; only the HTTP 1.0 path of createHTTPDriver hands it back,
				// the other drivers keep it.
				fHTTPHeader header = allocate();

				// Drivers that can read asynchronously avoid tying up this thread while the header
				// arrives.
				if(driver.supportAsyncReading())
				{
					asyncAccept(driver, header);
				}
				else
				{
					syncAccept(driver, header);
				}
			}
			catch(Throwable e)			
			{
				fConstants.logger.info("Accept-"+getClass().getName()+ " failed on driver="+getClass().getName()+" - "+e);
				try
				{
					// Any failure, including Errors, ends with the raw connection closed so it
					// does not linger half-accepted.
					driver.close();
				}
				catch(Throwable e2)
				{
					fConstants.logger.info("Failed to close driver after Accept failure - "+driver+" - "+e2);
				}
			}
		}
	}

	/**
	 * Picks the driver type from the parsed header: with 1.1 disabled a 1.1 header is rewritten to
	 * 1.0 and gets an fHTTP10Driver; a 1.1 upgrade request with WebSockets enabled gets a
	 * WebSocket driver; any other 1.1 header gets an fHTTP11Driver.
	 */
	public fBaseHTTPDriver createHTTPDriver(fDriver driver, fHTTPHeader header) throws Exception 
	{
		fBaseHTTPDriver httpDriver=null;

		if ( !enable11 )
		{
			header.setVersion(HttpHeaderDefinitions.HttpVersion.version_1_0);
		}
		
		if (header.getVersion()==HttpHeaderDefinitions.HttpVersion.version_1_1)
		{
			if ( !driver.isClosed() )
			{
				if (header.isWebSocket() && enableWebSocket)
				{
					// createInstance may return null; then nothing is passed to the accept handler
					// and null is returned.
					httpDriver = fWebSocketDriver.createInstance(this, header, driver);
    				if(httpDriver != null)
    				{
    					myAcceptHandler.accept(httpDriver, this);
    				}
    			}
				else 
				{
					// Checked again because the connection can close between the first check and
					// here; if it has, null is returned without an exception.
					if ( !driver.isClosed() )
					{
						// myServerDriver is not assigned in this class, so it must be set before
						// this branch, the delegates below, close or dataReady run.
						httpDriver = new fHTTP11Driver(this, header, driver, myServerDriver.getInterfaceThreadPool());
					}
				}
			}
			else
			{
				throw new IOException("Underlying driver is closed");
			}
		}
		else
		{
			httpDriver = new fHTTP10Driver(this, header, driver);
			// Only the 1.0 driver gives the header back to the pool here.
			release(header);
		}
		return httpDriver;
	}

	private void asyncAccept(fDriver driver, fHTTPHeader header)
	{
		try 
		{
			// this will asynchronously fill buffer, or will abort driver if process takes too long
			new AsyncAcceptHelper(driver, header);
		} 
		catch (Exception e) 
		{
			fConstants.logger.info("asyncAccept-"+getClass().getName()+ " failed on driver="+getClass().getName()+" - "+e);
			try
			{
				// Pending I/O is aborted before closing so no read callback fires on a closed
				// driver.
				driver.abortAllIO();
				driver.close();
			}
			catch(Exception e1)
			{
			}
		}
		
	}

	private void syncAccept(fDriver driver, fHTTPHeader header)
	{
		try
		{
			// Blocks on the stream until the whole header has been read.
			header.readHeader(driver.getInputStream());
			// If createHTTPDriver throws, the assignment never happens and the catch closes the
			// original raw connection.
			driver = createHTTPDriver(driver, header);
    	}
		catch(Exception e)
		{
			fConstants.logger.info("syncAccept-"+getClass().getName()+ " failed on driver="+getClass().getName()+" - "+e);
			try
			{
				if(driver != null)
				{
					driver.close();
				}
			}
			catch(Exception e1)
			{
			}
		}
	}

    /**
     * Check order matters: request and connect types go to the subclass hooks first, and only
     * other types reach the rejection or plug-in branches.
     */
    void processRequest(fHTTPHeader header, fHTTPDriver driver, InputStream eventInput) throws Exception
    {
        if(myDebugManager != null && myDebugManager.getConfig(driver.getId()) != null)
        {
            fConstants.logger.error("Protocol: HTTPD: Request being processed from  " + driver.getId() + " Headers : "
                    + header.toString());
        }

        if(header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.request
                || header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.requestJS)
        {
            handleRequestPacket(header, driver, eventInput);
            return;
        }

        if(header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect
                || header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS)
        {
            handleConnectPacket(header, driver);
        }
        else if(header.isNativeNirvana()
                && header.getConnectionType() != HttpHeaderDefinitions.ConnectionType.unknown
                && (enableComet || !header.isJavascript()))
        {
            if(fConstants.logger.isWarningEnabled())
            {
                fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Invalid request received. Warning "
                        + driver.getId());
            }
            driver.sendNotOKHeaders();
            driver.close();
        }
        else
        {
            handlePluginRequest(header, driver);
        }
    }

    private void handlePluginRequest(fHTTPHeader header, fHTTPDriver driver) 
            throws Exception
    {
        if(fConstants.logger.isDebugEnabled())
		{
			fConstants.logger.debug("Protocol: HTTPD: Passing request to application plug-ins for " + driver.getId());
		}
		// The connection is closed when no status handler is set or the handler threw.
		if(!sendStatus(header, driver))
		{
			driver.close();
		}

    }

	protected abstract void handleRequestPacket(fHTTPHeader header, fHTTPDriver driver, InputStream eventInput) throws Exception;

	protected abstract void handleConnectPacket(fHTTPHeader header, fHTTPDriver driver) throws Exception;

	/**
	 * These accessors all forward to myServerDriver and have no state of their own.
	 */
	public long getZeroThreadTime()
	{
		return myServerDriver.getZeroThreadTime();
	}

	public int getZeroThreadCount()
	{
		return myServerDriver.getZeroThreadCount();
	}

	public int getThreadIdleCount()
	{
		return myServerDriver.getThreadIdleCount();
	}

	public int getCurrentThreadSize()
	{
		return myServerDriver.getCurrentThreadSize();
	}

	public long getAuthTime()
	{
		return myServerDriver.getAuthTime();
	}

	public long getTotalConnections()
	{
		return myServerDriver.getTotalConnections();
	}

	public long getTotalFailedConnections()
	{
		return myServerDriver.getTotalFailedConnections();
	}

	public void setCurrentThreadSize(int size)
	{
		myServerDriver.setCurrentThreadSize(size);
	}

	public void setStatusHandler(fStatusHandler handler)
	{
		myStatusHandler = handler;
	}

	public fStatusHandler getStatusHandler()
	{
		return myStatusHandler;
	}

	public String getName() throws IOException
	{
		return myServerDriver.getName();
	}

	/**
	 * Returns true when a handler is set and did not throw; the handler is only called when the
	 * HTTP driver is also an fDriver.
	 */
	private boolean sendStatus(fHTTPHeader header, fHTTPDriver driver)
	{
		if(myStatusHandler == null)
		{
			return false;
		}
		try
		{
			if (driver instanceof fDriver)
			{
				myStatusHandler.processRequest(header.getHeaderMapWithBuffer(), (fDriver)driver);
			}
			return true;
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
		return false;
	}

	// close all drivers
	public void close() throws IOException
	{
		
		// The listener closes before sessions, so no new connections arrive while existing ones
		// are torn down.
		myServerDriver.close();
		super.close();
		
		// Drivers are copied to a list first because the loop removes from mySessions while
		// walking them.
		Iterator iter = mySessions.getDrivers();
		
		Collection l = new LinkedList();
		while (iter.hasNext())
		{
			l.add( iter.next());
		}
		
		iter=l.iterator();
		
		while (iter.hasNext())
		{
			fHTTPInstanceDriver d = (fHTTPInstanceDriver) iter.next();
			mySessions.remove(d.getKey());
			try
			{
				d.close();
			}
			catch(Exception ex)
			{
			}
		}
		
		iter = myMultiplexedSessions.getDrivers();
		
		while (iter.hasNext())
		{
			fDriver instanceDriver=(fDriver) iter.next();
			// Removal goes through the iterator itself, so no copy is needed for this map.
			iter.remove();
			try
			{
				instanceDriver.close();
			}
			catch(Exception ex)
			{
				
			}
		}
		// Closed last, after every session it could still be timing out has gone.
		myConnectionMonitorHTTP.close();
	}

	public fDriver performAccept()
	{
		return null;
	}

	/**
	 * Scheduled task that finds expired unauthorised sessions under the map lock and closes them
	 * only after releasing it.
	 */
	class SessionTrimmer extends fScheduledTask
	{

		/**
		 * Reused between runs; it is always emptied before execute returns.
		 */
		private final LinkedList<fHTTPDSession> myCloseQueue = new LinkedList<fHTTPDSession>();


		public long reSchedule()
		{
			return myCheckInterval;
		}

		public String getName()
		{
			return "I/O HTTP session timeout manager";
		}

		@SuppressWarnings("unchecked")
		public void execute()
		{
			long ticks = fTimer.getTicks();

			synchronized (myUnauthorizedSessions)
			{
				Iterator<fHTTPDSession> iter = myUnauthorizedSessions.getDrivers();
				while (iter.hasNext())
				{
					fHTTPDSession s = iter.next();
					// A session created at tick 1000 with the default limit of 120000 is closed on
					// the first scan after tick 121000.
					if ((s.getCreationTime() + myTimeOutValue) < ticks)
					{
						myCloseQueue.add(s);
						iter.remove();
					}
				}
			}

			// Closing happens outside the lock so a slow close does not block other users of the
			// map.
			while (myCloseQueue.size() != 0)
			{
				fHTTPDSession s = myCloseQueue.removeFirst();
				try
				{

					if(fConstants.logger.canLog(fLogLevel.LOG))
					{
						fConstants.logger.log("Closing unauthorised HTTP connection "+s.getId()+" Cookie: "+fStringByteConverter.convert(s.getCookieAsBytes()));
					}
					s.close();
				}
				catch (Exception e)
				{

				}

			}
		}
    }

    /**
     * Returns the first pooled header; when every slot is empty, as under more concurrent accepts
     * than threads, a fresh header is created that is not part of the pool.
     */
    public fHTTPHeader allocate()
    {
        fHTTPHeader header;
        synchronized (myHeaderInfos)
        {
            int i = 0;
            for(; i < myHeaderInfos.length && myHeaderInfos[i] == null; i++)
            {

            }
            if(i == myHeaderInfos.length)
            {
                header = new fHTTPHeader();
            }
            else
            {
                header = myHeaderInfos[i];
                myHeaderInfos[i] = null;
            }
        }
        return header;
    }

    /**
     * The header is cleared, then put in the first empty slot; setting it to null ends the loop,
     * and when the pool is full it is simply dropped.
     */
    public void release(fHTTPHeader header)
    {
        header.clear();

        synchronized (myHeaderInfos)
        {
            for(int i = 0; i < myHeaderInfos.length && header != null; i++)
            {
                if(myHeaderInfos[i] == null)
                {
                    myHeaderInfos[i] = header;
                    header = null;
                }
            }
        }
    }

    /**
     * Collects header bytes for one connection without blocking a thread: dataReady queues the
     * task, execute reads and scans, and once the header is complete it builds the HTTP driver
     * exactly once.
     */
    class AsyncAcceptHelper extends fDriverMonitorEntry implements fAsyncReadListener, fTask
    {

        private final fHTTPHeader myHeader;
        private final InputStream myInput;
        /**
         * completed means the header has been fully scanned; allDone ensures processHTTPRequest
         * runs at most once.
         */
        private boolean completed =false;
        private boolean allDone = false;
        /**
         * Prevents queuing a second task while one is already pending for this connection.
         */
        private boolean isQueued;
        private boolean isRegisted;

        AsyncAcceptHelper(fDriver driver, fHTTPHeader header) throws Exception
        {
            super(driver);
            // Added before any reading so the monitor can time out a connection that never sends a
            // full header.
            myConnectionMonitorHTTP.add(this);
            myHeader = header;
            myInput = myDriver.getInputStream();
            isQueued = false;
            isRegisted = false;
            // Reads bytes that may already be buffered before any listener is registered.
            execute();
        }

        public void dataReady()
        {
            synchronized (this)
            {
                if(completed)
                {
                    return;
                }
                // Several data notifications before the task runs collapse into a single queued
                // task.
                if(isQueued)
                {
                    return;
                }
                isQueued = true;
                myServerDriver.getInterfaceThreadPool().addTask(this);
            }
        }

        public synchronized void update()
        {
            if(!completed)
            {
                // The auth timeout is renewed on every update, so it limits the time between reads
                // rather than the whole header.
                myDriver.setTimeout(getConfig().getAuthTimeOut());
                try
                {
                    int len = myInput.available();
                    if(len > 0)
                    {
                        // With a 1024-byte buffer filled to 1000 and 100 bytes available, space is
                        // 24, so only 24 bytes are read and the rest wait for the next update.
                        int space = myHeader.getBuffer().length - myHeader.getEndOfBuffer();
                        if(space == 0)
                        {
                            myHeader.growBuffer();
                            space = myHeader.getBuffer().length - myHeader.getEndOfBuffer();
                        }
                        if(space > len)
                        {
                            space = len;
                        }
                        int read = myInput.read(myHeader.getBuffer(), myHeader.getEndOfBuffer(), space);
                        if(read > 0)
                        {
                            myHeader.setEndOfBuffer(read + myHeader.getEndOfBuffer());
                        }
                    }
                    // Scanning runs even when nothing new arrived, so a header already complete in
                    // the buffer is still detected.
                    if(scanBuffer())
                    {
                        completed = true;
                        if(isRegisted)
                        {
                            // The listener is removed once complete so no further data
                            // notifications reach this helper.
                            myDriver.registerListener(null);
                        }
                    }
                }
                catch(Exception e)
                {
                    close();
                }
            }
            if(!completed)
            {
                try
                {
                    // The listener is registered at most once, after the first read that leaves
                    // the header incomplete.
                    if(!isRegisted)
                    {
                        isRegisted = true;
                        myDriver.registerListener(this, false);
                    }
                }
                catch(Exception e)
                {
                }
            }
        }

        public void execute()
        {
            synchronized (this)
            {
                if(!completed)
                {
                    update();
                    // isQueued is cleared before reading resumes, so the next dataReady can queue
                    // this task again.
                    isQueued = false;
                    myDriver.resumeReading();
                    if(!completed)
                    {
                        // Header still incomplete; the next dataReady will bring this task back.
                        return;
                    }
                }
                if(allDone)
                {
                    return;
                }
                allDone = true;
            }
            // Removed from the monitor before building the driver so the accept timeout no longer
            // applies to it.
            myConnectionMonitorHTTP.remove(this);
            try
            {
                processHTTPRequest();
            }
            catch(Throwable e)
            {
                // Expected I/O and login failures are logged with the login context; anything else
                // is logged as the exception alone.
                if(e instanceof IOException || e instanceof fAuthenticationException
                        || e instanceof LoginException)
                {
                    fConstants.logger.info(getClass().getName() + " failed to do Accept for driver="
                            + fServerHTTPBaseDriver.this.getClass().getSimpleName() + " with context="
                            + myLoginCtx + " - " + e);
                }
                else
                {
                    if(e instanceof fException
                            && (e.getCause() instanceof IOException || e.getCause() instanceof fAuthenticationException))
                    {
                        fConstants.logger.info(getClass().getName() + " failed to do Accept for driver="
                                + fServerHTTPBaseDriver.this.getClass().getSimpleName() + " with context="
                                + myLoginCtx + " - " + e);
                    }
                    else
                    {
                        fConstants.logger.info(e);
                    }
                }
                close();
            }
        }

        /**
         * Returns false so the thread pool does not run the task again on its own; new runs come
         * only from dataReady.
         */
        public boolean reQueue()
        {
            return false;
        }

        public void close()
        {
            try
            {
                myDriver.close();
            }
            catch(Exception e)
            {
            }
            // Also removed from the monitor so a failed or timed-out connection is not tracked any
            // longer.
            myConnectionMonitorHTTP.remove(this);
            myDriver.abortAllIO();
        }

        private void processHTTPRequest() throws Exception
        {
            // A native connect always uses 1.0, and a JavaScript connect uses 1.0 unless it is
            // chunked comet or long polling.
            if(myHeader.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect)
            {
                myHeader.setVersion(HttpHeaderDefinitions.HttpVersion.version_1_0);
            }
            else if(myHeader.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS)
            {
                if(!myHeader.isCometChunking())
                {
                    if(!myHeader.isLongPoll())
                    {
                        myHeader.setVersion(HttpHeaderDefinitions.HttpVersion.version_1_0);
                    }
                }
            }

            fBaseHTTPDriver driver = createHTTPDriver(myDriver, myHeader);
            if(driver instanceof fWebSocketDriver)
            {
                // A WebSocket driver replaces the raw driver held by this helper, so a later close
                // acts on the WebSocket driver.
                myDriver = driver;
            }
        }

        private boolean scanBuffer()
        {
            // Returns true once the header's buffer holds a complete request header.
            return myHeader.processBufferFull();
        }
    }
}
