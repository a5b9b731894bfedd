/*
 * Runs the server side of a driver: an accept thread takes new connections from the subclass's
 * performAccept, and a thread pool opens each one and passes it to the accept handler.
 * fAcceptThread queues each accepted fDriver as an fWorkerTask, tracked in the connection monitor
 * and limited by a backlog count. The task opens the driver, records it in myActive and updates
 * the connection, failure and timing totals. The class is also registered with fMonitor, whose
 * state and rectify calls find drivers in myActive that are closed or idle and close them. A
 * wrapped driver has no accept thread, pool or connection monitor, and only tracks drivers and
 * usage.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.LoginException;
import javax.security.sasl.SaslException;

public abstract class fServerDriver implements fVendorDriver,fMonitorable
{
    /**
     * Idle limit in milliseconds, compared against fTimer ticks by state and rectify; it is
     * static, so it is shared by every server driver.
     */
    public static long myInactiveDriverTimeout=300000;

	private static final int sThreadPoolMinimumSize = 2;
    
    protected final fAcceptHandler myAcceptHandler;
    protected final fDriverConnectionMonitor myConnectionMonitor;
	protected boolean isActive;
    protected final fDriverConfig config;
    /**
     * Drivers that worker tasks have opened. Code that iterates it must hold its lock, as state
     * and rectify do; the same lock also guards the myFailedCount and myAuthTime updates.
     */
    private final List<fDriver> myActive = Collections.synchronizedList(new ArrayList<fDriver>());

    private final fAcceptThread myAcceptThread;
	private final fThreadPool myThreadPool;
	
	private final fConnectionDetails.PROTOCOL_IDENTIFIER myProtocolIdentifier;
    private String myName;

    private final AtomicLong myConCount = new AtomicLong(0L);
	private volatile long myFailedCount = 0;
	/**
	 * Sum of the milliseconds spent in all worker tasks, so it includes failed ones.
	 */
	private volatile long myAuthTime = 0;
	private final fUsage myUsage;
	private int myNoOfThreads;
	private final boolean isWrappedDriver;
	private volatile boolean isClosed = false;

	public fServerDriver(fAcceptHandler aAcceptHandler, fDriverConfig aConfig, fConnectionDetails.PROTOCOL_IDENTIFIER aProtocolIdentifier, boolean wrappedDriver)
    {
		config = aConfig;

        myAcceptHandler=aAcceptHandler;
        isActive=true;
        myName=config.getName();
        myUsage=new fUsage(myName);
		myProtocolIdentifier=aProtocolIdentifier;
		isWrappedDriver=wrappedDriver;
		
		// Wrapped drivers get no monitor, accept thread or pool; the thread getters then return 0,
		// and start, which uses the accept thread, is not meant for them.
		if ( isWrappedDriver )
		{
			myConnectionMonitor = null;
			myAcceptThread=null;
			myThreadPool = null;
			myNoOfThreads = 0;
		}
		else
		{
			// The connection monitor's max count, taken from the backlog setting, is also the
			// limit the accept thread checks for queued connections.
			myConnectionMonitor=new fDriverConnectionMonitor("ServerDriver:"+config.getName(),  config.getBacklog(), config.getAuthTimeOut(), 1);
			myAcceptThread = new fAcceptThread(this);
			myNoOfThreads = config.getThreadCount();
			myThreadPool = new fThreadPool(myName, sThreadPoolMinimumSize, myNoOfThreads);
		}

        // Registration lets the monitor call state and rectify; both close and state remove it
        // again.
        fMonitor.getInstance().add(this);
    }

    public abstract fDriver performAccept() throws IOException;
    public abstract String getName() throws IOException;

    public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier()
    {
        return myProtocolIdentifier;
    }

    public fDriverConfig getConfig()
    {
        return config;
    }

    public void setName(String aName)
    {
        myName=aName;
    }

	/**
	 * Stops accepting first, then closes the pool, so no new work is queued while the active
	 * drivers are closed.
	 */
	public void close() throws IOException
	{
		if ( !isWrappedDriver )
		{
			myAcceptThread.stop();
			myConnectionMonitor.close();
		}
		stop();
		myUsage.close();
		fMonitor.getInstance().del(this);
		isClosed = true;
		// Iterates over a copy, so drivers that leave the list while they close do not disturb the
		// loop; failures are ignored so that every driver gets a close call.
		for (fDriver driver : new ArrayList<fDriver>(myActive))
		{
			try
			{
				driver.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public boolean isClosed()
	{
		return isClosed;
	}

    public fUsage getUsage()
    {
        return myUsage;
    }

    public fAcceptHandler getAcceptHandler()
    {
        return myAcceptHandler;
    }
    
	public int getCurrentConnections()
	{
	    return myActive.size();
	}

	public long getZeroThreadTime()
	{
		return 0;
	}

	public int getZeroThreadCount()
	{
		return 0;
	}

	public int getThreadIdleCount()
	{
		if ( myThreadPool != null) return myThreadPool.getIdleCount();
		return 0;
	}

	public int getCurrentThreadSize()
	{
		if ( myThreadPool != null) return myThreadPool.getSize();
		return 0;
	}

	public long getAuthTime()
	{
		return myAuthTime;
	}

	public long getTotalConnections()
	{
		return myConCount.get();
	}

	public long getTotalFailedConnections()
	{
		return myFailedCount;
	}

	/**
	 * The new size is kept even without a pool, and is applied to the pool's maximum when one
	 * exists.
	 */
	public void setCurrentThreadSize(int noOfThreads)
	{
		myNoOfThreads = noOfThreads;
		if ( myThreadPool != null) myThreadPool.setMaxSize(myNoOfThreads);
	}

	public void remove(fDriver aDriver)
	{
		myActive.remove(aDriver);
	}

	private void addDriverMonitor(fDriver aDriver)
    {
        myActive.add(aDriver);
	}

	/**
	 * Subclasses call this once performAccept is ready to use, since the accept thread starts
	 * calling it straight away.
	 */
	protected void start()
	{
		myAcceptThread.begin();
	}
	
	/** Waits for the accept thread to end, so that a closed port takes no more connections. */
	protected void awaitAcceptThread()
	{
		// Returns at once when called from the accept thread itself, because a thread that joins
		// itself would only wait out the whole timeout.
		if ( myAcceptThread == null || myAcceptThread.isThread(Thread.currentThread()) ) return;
		try
		{
			myAcceptThread.getNative().join(10000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	protected void stop()
	{
		isActive = false;
		if ( myThreadPool != null ) myThreadPool.close();
	}
  
	/**
	 * Daemon thread that loops on performAccept until stop clears running, and hands each driver
	 * to the pool.
	 */
	public static final class fAcceptThread extends fThread
	{
		private final fServerDriver myServerDriver;
		/**
		 * Counts tasks that are queued but not yet run; each worker decrements it when it starts.
		 */
		private final AtomicInteger currentOutstandingConnections = new AtomicInteger(0);
		private volatile boolean running = true;
		private final AtomicBoolean threadStarted = new AtomicBoolean(false);
		
		fAcceptThread(fServerDriver aServerDriver)
		{
			myServerDriver = aServerDriver;
			super.setName(myServerDriver.myName + " Accept Thread");
			setDaemon(true);
		}
		
		void decrementOutstandingConnection()
		{
			currentOutstandingConnections.decrementAndGet();
		}
		
		public void begin()
		{
			threadStarted.getAndSet(true);
			super.start();
		}
		
		public void stop()
		{
			running = false;
			// If the thread was never started, starting it now lets run see running as false and
			// exit at once; the loop then waits up to 100 times 100 ms for it to die.
			if ( !threadStarted.get() )
			{
				begin();
				// Allow 10s for the accept thread to stop
				int attempts = 0;
				while ( isAlive() && attempts++ < 100 )
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{
			while (running)
			{
				try
				{
					final fDriver driver = myServerDriver.performAccept();
					if (driver != null && !running)
					{
						// accepted while the server driver closes: its thread pool no longer serves it
						driver.close();
					}
					else if (driver != null)
					{
						try
						{
							// Backlog queue - check the number of outstanding connections with the max backlog size

							if ( currentOutstandingConnections.get() > (myServerDriver.myConnectionMonitor.getMaxCount()) )
							{
								fConstants.logger.info("CommsServer: Backlog queue exceeded limit, unable to process incoming connection from " + driver.getId());
								driver.close();
							}
							else 
							{
								// The entry goes into the monitor before the task is queued, and
								// the worker removes it again whether it succeeds or fails.
								fDriverMonitorEntry driverEntry =new fDriverMonitorEntry(driver);
								myServerDriver.myConnectionMonitor.add(driverEntry);
								myServerDriver.myThreadPool.addTask(new fWorkerTask(myServerDriver, driverEntry) );
								currentOutstandingConnections.incrementAndGet();
							}
						}
						catch (IOException e)
						{
							fConstants.logger.info(e.getMessage());
							driver.close();
						}
					}
				}
				catch (IOException e)
				{
					// Closing the server socket makes a blocked accept throw, so errors are logged
					// only while the thread is still meant to run.
					if ( running ) fConstants.logger.error(e);
				}
			}
		}
	}
	
	/**
	 * One-shot pool task that opens an accepted driver and hands it to the accept handler.
	 */
	private static class fWorkerTask implements fTask
	{
		private final fDriverMonitorEntry myMonitorEntry;
		private final fServerDriver myServerDriver;
		
		fWorkerTask(fServerDriver aServerDriver, fDriverMonitorEntry monitorEntry )
		{
			myMonitorEntry = monitorEntry;
			myServerDriver = aServerDriver;
		}
		
		public boolean reQueue()
		{
			return false;
		}
		
		/* (non-Javadoc)
		 * @see com.zalvavio.foundation.threads.fTask#execute()
		 */
		public void execute()
		{
			long start = fTimer.getTicks();
			// Decremented before any work, so the outstanding count covers only tasks still
			// waiting in the pool.
			myServerDriver.myAcceptThread.decrementOutstandingConnection();
			try
			{
				if (myMonitorEntry != null)
				{
					// The driver is listed before open, so idle scans and close can reach it even
					// while the open is still in progress.
					myServerDriver.addDriverMonitor(myMonitorEntry.getDriver());
					myMonitorEntry.getDriver().myServer = myServerDriver;
					try
					{
						myMonitorEntry.getDriver().open();
						if (myServerDriver.myAcceptHandler == null)
						{
							fConstants.logger.fatal("CommsServer: No accept handlers have been registered so can not process new connection");
							myMonitorEntry.getDriver().close();
						}
						else if ( !myMonitorEntry.getDriver().isClosed() && !myMonitorEntry.getDriver().getLoginResponse().isIntercepted() )
						{
							myServerDriver.myAcceptHandler.accept(myMonitorEntry.getDriver(), myServerDriver);
                            
							myServerDriver.myConCount.incrementAndGet();
						}
                        myServerDriver.myConnectionMonitor.remove(myMonitorEntry);
					}
					catch (Throwable e)
					{
						// Any failure closes the driver, counts it as failed and, in the finally
						// block, takes it off both the active list and the monitor.
						try
						{
							try
							{
								myMonitorEntry.getDriver().close();
							}
							catch(IOException ioe)
							{
									//do nothing
							}

							synchronized (myServerDriver.myActive)
							{
								myServerDriver.myFailedCount++;
							}
							fConstants.logger.warn("CommsServer: driver="+myMonitorEntry.getDriver().getClass().getSimpleName()+"/"+myMonitorEntry.getDriver()+" - has failed after "+(fTimer.getTicks()-start)+"ms with exception - "+e);
								// A full stack trace goes out at WARN only when the cause is not
								// an authentication, SASL or login exception and the message does
								// not report a timeout; those are traced only at TRACE level.
								if(fConstants.logger.canLog(fLogLevel.WARN) && !(e.getCause() instanceof fAuthenticationException) && !(e.getCause() instanceof SaslException) && !(e.getCause() instanceof LoginException) && (e.getMessage() == null || !e.getMessage().contains("Connection has timed out")))
								{
									fConstants.logger.warn(e);
								}
								else if(fConstants.logger.canLog(fLogLevel.TRACE))
								{
								    fConstants.logger.trace(e);
								}
						}
						finally
						{
							myServerDriver.remove(myMonitorEntry.getDriver());
                            myServerDriver.myConnectionMonitor.remove(myMonitorEntry);
						}
					}
				}
			}
			catch (Throwable e)
			{
				// Failures seen after the server driver has closed are expected during shutdown
				// and are not logged.
				if ( !myServerDriver.isClosed ) fConstants.logger.warn(e);
			}
			finally
			{
				long time = fTimer.getTicks() - start;
				// With a time of 700 ms and debug enabled the slow task is logged; 500 ms or less
				// is only added to the total.
				if (time > 500 && fConstants.logger.isDebugEnabled())
					fConstants.logger.debug("CommsServer: Authentication took " + time + "ms");
				synchronized (myServerDriver.myActive)
				{
					myServerDriver.myAuthTime += time;
				}
			}
		}
	}

    public fMonitorState state()
    {
        // A closed driver takes itself off the monitor and reports OK.
        if (isClosed)
        {
            fMonitor.getInstance().del(this);
            return fMonitorState.OK;
        }
        if (fConstants.logger.isDebugEnabled())
            fConstants.logger.debug("Monitor>Scanning " + myName + " for inactive drivers");
        // With ticks at 1,000,000 and the default 300,000 ms limit, timeOut is 700,000, so a
        // driver whose last read was at 650,000 counts as inactive.
        long timeOut = fTimer.getTicks() - myInactiveDriverTimeout;

        synchronized(myActive)
        {
            for (Iterator<fDriver> myActiveIterator=myActive.iterator();myActiveIterator.hasNext();)
            {
                fDriver driv=myActiveIterator.next();
                if (driv.isClosed()||(driv.getLastRead()<timeOut)||(driv.getLastWrite()<timeOut))
                {
                    // FAIL on the first closed or idle driver, which leads the monitor to rectify.
                    return fMonitorState.FAIL;
                }
            }
        }

        return fMonitorState.OK;
    }

    public void rectify()
    {
        List<fDriver> inactive = new ArrayList<fDriver>();
        long timeOut = fTimer.getTicks() - myInactiveDriverTimeout;
        // Candidates are collected under the lock and closed after it is released, so the list
        // lock is not held while each close runs.
        synchronized (myActive)
        {
            for (Iterator<fDriver> i = myActive.iterator(); i.hasNext();)
            {
                fDriver myDriver = i.next();
                
                if (myDriver.isClosed() || (myDriver.getLastRead() < timeOut) || (myDriver.getLastWrite() < timeOut))
                {
                    inactive.add(myDriver);
                }
            }
        }
        int cnt = inactive.size();
        fConstants.logger.log("Monitor>Detected " + cnt + " inactive drivers bound to " + myName+",  timeout(ms) "+myInactiveDriverTimeout);
        for (Iterator<fDriver> iterator = inactive.iterator(); iterator.hasNext();)
        {
            fDriver myDriver = iterator.next();
            // Drivers that are already closed, or whose close throws, are removed here; a driver
            // that closes cleanly is left in the list by this loop.
            if(!myDriver.isClosed())
            {
                try
                {
                    long now = fTimer.getTicks();
                    fConstants.logger.log("Monitor>Inactive driver on adapter " + myName + ", will be closed: " + myDriver.getId()+" "+myDriver.getSubject()+" time(ms) elapsed since last Read: "+(now-myDriver.getLastRead())+" Write: "+(now-myDriver.getLastWrite()));
                    myDriver.close();
                }
                catch (Exception ex)
                {
                    remove(myDriver);
                }
            }
            else
            {
                remove(myDriver);
            }
        }
    }
   
    public fThreadPool getInterfaceThreadPool()
    {
      return myThreadPool;
    }
}
