/*
 * Wraps a driver and a pair of event streams into one connection, moving events out through a
 * queue and in through a read handler. The constructor builds the queue and its write handler from
 * what the driver can do, then sets up keep-alive, the wait limits and the out-of-band handler
 * table. Writers push events onto the queue, and actualWrite is the step that serialises each
 * event through the factory onto eventOut. A read handler picked in registerHandler drives read(),
 * which decodes events and out-of-band ids. outputStreamLock and changeToMultiplexing let
 * initialiseMultipexedDriver swap the driver and streams while writes are held back. An optional
 * queue listener is told when blocking writes cross the high-water mark, the block limit or the
 * wait limits, and close() tears the pieces down in a fixed order.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.collections.multiq.fConcurrentLinkedPriorityQueue;
import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fMultiplexDriver;
import com.zalvavio.foundation.drivers.fMultiplexManager;
import com.zalvavio.foundation.drivers.fSSLSocketDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.nio.fBufferDriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.metering.MetricsContainer;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fProcessNIOQueue;
import com.zalvavio.foundation.threads.fProcessPooledQueue;
import com.zalvavio.foundation.threads.fProcessQueue;
import com.zalvavio.foundation.threads.fProcessThreadedQueue;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.foundation.threads.fQueueHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class fConnection implements fBaseConnection, fExceptionHandler
{
    /**
     * Taken from driver.getId() in the full constructor, or overwritten by readExternal.
     */
    protected String id = null;

    private String localId;
    private String myFile;
    /**
     * Volatile because write paths and the wait loops read it without a lock; it is set in the
     * constructor and cleared once by close().
     */
    protected volatile boolean isAlive = false;

    /**
     * True only while initialiseMultipexedDriver is switching drivers; actualWrite waits on
     * outputStreamLock for as long as it is set.
     */
    private boolean changeToMultiplexing = false;

    /**
     * Filled only by readExternal; getSubject falls back to the driver's subject while this is
     * null.
     */
    protected fSubject myRemoteSubject = null;

    public fEventOutputStream eventOut = null;
    public fEventInputStream eventIn = null;

    /**
     * Monitor for the multiplex switch: the switch, actualWrite's wait and close() all wait or
     * notify on it.
     */
    private final Object outputStreamLock = new Object();

    protected fProcessQueue queue = null;

    /**
     * Reconnection handlers parked while the queue is suspended; every method here that walks it
     * locks on the list itself.
     */
    protected final Vector<fReconnectionHandler> disconnectedList = new Vector<fReconnectionHandler>();

    protected fBaseEventFactory myFactory = null;

    protected fDriver myDriver;

    fConnectionQueueListener listener = null;
    /**
     * Updated by actualWrite and read() without synchronization, and passed to the listener as
     * transmit and receive totals.
     */
    long myEventTxCount, myEventRxCount;
    /**
     * Snapshots of the stream byte counts taken at the previous getLast*ByteCount call.
     */
    protected long myLastBytesOut, myLastBytesIn;
    long myLastTxTime;
    long myLastRxTime;
    public int myLastTxEventId, myLastRxEventId;
    /**
     * The three limits and the weighting come from fConnectionSettings in the constructor; they
     * stay 0 if setup throws before reaching them.
     */
    private int myPushWaitLimit, myAccessWaitLimit, myQueueBlockLimit, myQueueBlockWeighting, myCurrentResponseTime, myMinResponseTime, myMaxResponseTime;
    /**
     * Lets the first response-time sample become the minimum even though myMinResponseTime starts
     * at 0.
     */
    private boolean myMinResponseTimeSet = false;
    private fConnectionKeepAlive myKeepAlive;
    /**
     * Milliseconds the current blocking writeWithListener call has waited, reset each time a
     * blocking wait starts.
     */
    long blockedFor = 0;
    protected boolean isBlocked = false;

    /**
     * These flags choose which listener callbacks fire; they are set together by
     * addConnectionQueueListener.
     */
    private boolean recvHWM = false;
    boolean recvLWM = false;
    private boolean recvAcc = false;
    private boolean recvPush = false;
    private boolean recvBlock = false;

    private boolean supportThreadPools = false;

    fCloseListener myCloseListener = null;

    protected fConnectionHandler myHandler = null;
    protected fQueueHandler myWriteHandler = null;
    private fConnectionReadHandler myReadHandler = null;

    boolean inWrite = false;

    private long myUniqueId;

    /**
     * Both timeouts start at 5 * 60 * 1000 = 300000 and are only stored and returned by the code
     * here.
     */
    private long rxTimeOut = 5 * 60 * 1000;
    private long txTimeOut = 5 * 60 * 1000;

    /**
     * 128-slot table indexed by out-of-band id, created on first registration and passed to the
     * factory on each read.
     */
    private fOutOfBandEventHandler[] myOOBHandlers;

    /**
     * Leaves the driver, streams, queue and factory null; readExternal is the method here that
     * fills id, liveness and subject on such an instance.
     */
    public fConnection()
    {
    }

    public fConnection(fDriver driver, fEventOutputStream out, fEventInputStream in, fBaseEventFactory factory, boolean threadedQueue)
    {
        // Defaults to no thread pools, the configured write handler type and the priority
        // multi-queue.
        this(driver, out, in, factory, threadedQueue, false, fConnectionSettings.sMyWriteHandlerType, true);
    }

    public fConnection(fDriver driver, fEventOutputStream out, fEventInputStream in, fBaseEventFactory factory, boolean threadedQueue, boolean threadPools)
    {
        this(driver, out, in, factory, threadedQueue, threadPools, fConnectionSettings.sMyWriteHandlerType, true);
    }

    public fConnection(fDriver driver, fEventOutputStream out, fEventInputStream in, fBaseEventFactory factory, boolean threadedQueue, boolean threadPools, int writeHandlerType)
    {
        this(driver, out, in, factory, threadedQueue, threadPools, writeHandlerType, true);
    }

    public fConnection(fDriver driver, fEventOutputStream out, fEventInputStream in, fBaseEventFactory factory, boolean threadedQueue, boolean threadPools, int writeHandlerType, boolean useMultiQueue)
    {
        // Set before the try, so the connection counts as alive even if a later setup step throws.
        isAlive = true;

        myFactory = factory;

        id = driver.getId();
        localId = driver.getLocalId();
        myFile = driver.getFile();
        myDriver = driver;
        // Seeds the transmit time so getLastTxTime measures from creation until the first write.
        myLastTxTime = fTimer.getTicks();
        try
        {
            eventOut = out;
            eventIn = in;

            supportThreadPools = threadPools;

            // Shared-memory drivers never get a pooled queue, whatever threadPools says.
            this.setupQueue(threadedQueue, supportThreadPools && !(myDriver instanceof fSHMDriver), writeHandlerType, useMultiQueue);

            setupKeepAlive();
            
            myAccessWaitLimit = fConnectionSettings.getAccessWaitLimit();
            myPushWaitLimit = fConnectionSettings.getPushWaitLimit();
            myQueueBlockLimit = fConnectionSettings.getBlockLimit();
            myQueueBlockWeighting = fConnectionSettings.getBlockWeighting();
            // Must follow the assignment of myFactory, because registration checks that the
            // factory has no event using id 121.
            this.registerOOBHandler(121, fMulticastManager.getInstance());
        }
        catch (Exception e)
        {
            // Any setup failure is only logged, so keep-alive, the limits or the out-of-band table
            // may be left unset on a connection that still reports alive.
            fConstants.logger.debug("IO Exception on driver=" + driver + " - " + e);
        }
    }

    private Throwable myCloseException = null;
    private MetricsContainer metrics = null;

    public MetricsContainer getMetrics()
    {
        return metrics;
    }

    public void setMetrics(MetricsContainer metrics)
    {
        this.metrics = metrics;
    }

    public void setException(Throwable closeException)
    {
        myCloseException = closeException;
    }

    public Throwable getException()
    {
        return myCloseException;
    }

    public boolean isChangingToMultiplexing()
    {
        return changeToMultiplexing;
    }

    public void setUniqueId(long uniqueId)
    {
        myUniqueId = uniqueId;
    }

    public long getUniqueId()
    {
        return myUniqueId;
    }

    /**
     * Accepts an id only if it is below 128, its slot is free and the factory does not already use
     * it as an event id; any breach throws IOException.
     */
    private void registerOOBHandler(int id, fOutOfBandEventHandler handler) throws IOException
    {
        if (id >= 128)
        {
            throw new IOException("OOB Handler id exceeded limit");
        }

        if (myOOBHandlers == null)
        {
            myOOBHandlers = new fOutOfBandEventHandler[128];
        }

        if (myOOBHandlers[id] != null)
        {
            throw new IOException("OOB handler already registered for " + id);
        }

        // Reads hand this table to the factory, so an id shared with a stream event would make
        // incoming data ambiguous.
        if (myFactory.getEvent(id) != null)
        {
            throw new IOException("OOB ID allocated to event stream and can not be used");
        }

        myOOBHandlers[id] = handler;
    }

    public fBaseEventFactory getFactory()
    {
        return myFactory;
    }

    public Object getOutputStreamLock()
    {
        return outputStreamLock;
    }

    public void initialiseMultipexedDriver(fMultiplexManager manager) throws IOException
    {
        this.initialiseMultipexedDriver(false, manager);
    }

    /**
     * The whole switch runs under outputStreamLock, and an existing multiplex driver makes it a
     * no-op; the finally clears changeToMultiplexing even if a step throws.
     */
    public void initialiseMultipexedDriver(boolean isServer, fMultiplexManager manager) throws IOException
    {
        try
        {
            synchronized (getOutputStreamLock())
            {
                if (myDriver instanceof fMultiplexDriver)
                {
                    // Already done
                    return;
                }

                // Change this after the check, so we don't clobber it if
                // already in correct state
                changeToMultiplexing = true;

                // Sends the int 120, which the debug log calls the multiplex request, and flushes
                // it on the old driver before anything is swapped.
                eventOut.writeInt(120);
                eventOut.flush();
                if (fConnectionDetails.sEnableConnectionDebug)
                {
                    fDriver.log("Sent OOB_MULTIPLEX_REQUEST");
                }

                // Switch - Wait for the server to respond

                try
                {
                    // Only the client waits; the wait releases outputStreamLock for up to 100000
                    // ms, and an interrupt is swallowed so the switch goes on regardless.
                    if (isServer == false)
                    {
                        if (fConnectionDetails.sEnableConnectionDebug)
                        {
                            fDriver.log("Is client so waiting for the server to respond");
                        }
                        getOutputStreamLock().wait(100000);
                    }
                }
                catch (final InterruptedException ok)
                {
                }

                // A manager built here is tied to the vending server's accept handler when one
                // exists, and otherwise has none.
                if (manager == null)
                {
                    if (fConnectionDetails.sEnableConnectionDebug)
                    {
                        fDriver.log("Creating multiplex manager");
                    }

                    // If we are server we need to check for
                    // fServerDriver subjectDriver
                    if (myDriver.getVendingDriver() instanceof fServerDriver)
                    {
                        if (fConnectionDetails.sEnableConnectionDebug)
                        {
                            fDriver.log("Server based multiplex session");
                        }
                        final fServerDriver vendingDriver = (fServerDriver) myDriver.getVendingDriver();
                        manager = new fMultiplexManager(myDriver, vendingDriver.getAcceptHandler(), myFactory);
                    }
                    else
                    {
                        if (fConnectionDetails.sEnableConnectionDebug)
                        {
                            fDriver.log("Client based multiplex session");
                        }
                        manager = new fMultiplexManager(myDriver, null, myFactory);
                    }
                }

                // Gives the queue up to 10 polls of 10 ms, about 100 ms, to empty on the old
                // driver, then switches whether or not it has drained.
                int count = 0;
                while ((queue.size() != 0) && (count < 10))
                {
                    count++;
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (final InterruptedException e)
                    {
                    }
                }

                // Convert the driver and event streams to use the multiplex
                // driver
                if (fConnectionDetails.sEnableConnectionDebug)
                {
                    fDriver.log("Converting initial driver to a multiplex driver");
                }
                // Channel 0 of the manager becomes this connection's driver.
                myDriver = manager.create(0);

                // Carries the buffer limit and compression setting over to the new streams, which
                // wrap the multiplex driver's raw streams.
                final int myMaxBufferSize = eventIn.myMaxBufferSize;
                final boolean canCompressBinary = eventIn.isCanCompressBinary();
                eventOut = new fEventOutputStream(myDriver.getOutputStream(), eventOut.getFactory(), canCompressBinary);
                eventIn = fStreamFactory.createInputStream(myDriver.getInputStream(), eventIn.getFactory(), canCompressBinary);

                eventIn.setMaxBufferSize(myMaxBufferSize);

                // If we are an NIO queue were gona need to create a new
                // queue
                if (queue instanceof fProcessNIOQueue)
                {
                    if (fConnectionDetails.sEnableConnectionDebug)
                    {
                        fDriver.log("IS NIO so creating new queue and waiting for the NIO queue to complete");
                    }
                    final fProcessNIOQueue temp = (fProcessNIOQueue) queue;
                    queue = new fProcessPooledQueue(myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
                    if (temp.size() != 0)
                    {
                        count = 0;
                        while (temp.isWriting() && (count < 10))
                        {
                            count++;
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (final InterruptedException e)
                            {
                            }
                        }
                        temp.closeAndCopy(queue);
                    }
                }

                if (fConnectionDetails.sEnableConnectionDebug)
                {
                    fDriver.log("Notifying the orginal output stream");
                }
                // The manager starts before notifyAll, so threads woken from the lock find the new
                // driver and streams in place.
                manager.start();
                getOutputStreamLock().notifyAll();
                if (fConnectionDetails.sEnableConnectionDebug)
                {
                    fDriver.log("Started manager");
                }
            }
        }
        finally
        {
            changeToMultiplexing = false;
        }
    }

    /**
     * Shared-memory drivers always get the direct handler, and drivers without async writing get
     * the queued one unless the settings allow an override. Otherwise the type picks the handler:
     * 1 and 5 give queued, 2 direct, 4 flush, and any other value, 3 for example, gives peak.
     */
    private fConnectionWriteHandler createWriteHandler(int writeHandlerType)
    {
        if (myDriver instanceof fSHMDriver)
        {
            return new fConnectionDirectWriteHandler(this);
        }

        if (!(myDriver.supportAsyncWriting()) && !fConnectionSettings.sAllowWriteHandlerOverride)
        {
            return new fConnectionQueuedWriteHandler(this);
        }

        switch (writeHandlerType)
        {
            case 1 :

                return new fConnectionQueuedWriteHandler(this);

            case 2 :

                return new fConnectionDirectWriteHandler(this);

            case 4 :

                return new fConnectionFlushWriteHandler(this);
            case 5 :

                return new fConnectionQueuedWriteHandler(this);

            default :
                return new fConnectionPeakWriteHandler(this);

        }

    }

    /**
     * First builds a backing store: a priority queue with sPriorityQueueNumber levels, or a
     * circular buffer sized to the high-water mark. The process queue is NIO for an async
     * fBufferDriver, pooled or threaded when threadedQueue is set, and plain otherwise. Only the
     * NIO and threaded variants are given the backing store, and the local variable shadows the
     * field, so the field is written through this.
     */
    private void setupQueue(boolean threadedQueue, boolean threadPools, int writeHandlerType, boolean priorityQueue)
    {
        myWriteHandler = createWriteHandler(writeHandlerType);
        fQueue queue;
        if (priorityQueue)
        {
            queue = new fConcurrentLinkedPriorityQueue<fBaseEvent>(fPriorityQueueFactory.sPriorityQueueNumber);
        }
        else
        {
            queue = new fCircularBuffer<fBaseEvent>(fConnectionSettings.getHWMark(), false, true);

        }

        if (myDriver.supportAsyncWriting() && (myDriver instanceof fBufferDriver))
        {
            this.queue = new fProcessNIOQueue(myWriteHandler, queue, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark(), (fBufferDriver) myDriver);
        }
        else if (threadedQueue)
        {
            if (threadPools)
            {
                this.queue = new fProcessPooledQueue(myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
            }
            else
            {
                this.queue = new fProcessThreadedQueue(myWriteHandler, queue, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark(), 5, "fProcessThreadedQueue");
            }
        }
        else
        {
            this.queue = new fProcessQueue(myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
        }
    }

    private void setupKeepAlive()
    {
        myKeepAlive = new fConnectionKeepAlive(this);
    }

    /**
     * Does nothing if keep-alive was never created because the constructor failed first.
     */
    public void setCurrentKeepAliveTime(long keepAliveTime)
    {
        if (myKeepAlive != null)
        {
            myKeepAlive.setKeepAliveTime(keepAliveTime);
        }
    }

    public void registerHandler(fConnectionHandler handler)
    {
        registerHandler(handler, false);
    }

    /**
     * Needs a registered handler and replaces the read handler only when the driver reads
     * asynchronously and thread pools are on; the new handler is opened at once.
     */
    @Deprecated
    public void requestPriorityReadThread(boolean spinLock) throws IOException
    {
        if (myHandler == null)
        {
            throw new IOException(" No handler yet registered");
        }
        if (myDriver.supportAsyncReading() && supportThreadPools)
        {
            if (spinLock)
            {
                myReadHandler = new fConnectionAsyncSpinLockReadHandler(this);
            }
            else
            {
                myReadHandler = new fConnectionAsyncSelectReadHandler(this);
            }
            myReadHandler.open();
        }
    }

    /**
     * Only the first handler is kept and later calls return early. Queued wins over priority read
     * on async drivers with pools, and every other driver gets the synchronous reader; the chosen
     * read handler is opened before returning.
     */
    public void registerHandler(fConnectionHandler handler, boolean queued)
    {
        if (myHandler != null)
        {
            return;
        }

        myHandler = handler;

        if (myDriver.supportAsyncReading() && supportThreadPools)
        {
            if (queued)
            {
                myReadHandler = new fConnectionAsyncQueuedReadHandler(this);
            }
            else if (handler.requestPriorityRead())
            {
                myReadHandler = new fConnectionAsyncSpinLockReadHandler(this);
            }
            else
            {
                myReadHandler = new fConnectionAsyncReadHandler(this);
            }
        }
        else
        {
            myReadHandler = new fConnectionSyncReadHandler(this);
        }
        myReadHandler.open();
    }

    /**
     * Holds a single listener, so each call replaces the previous one.
     */
    public void addCloseListener(fCloseListener listener)
    {
        myCloseListener = listener;
    }

    public int getMaxResponseTime()
    {
        return myMaxResponseTime;
    }

    public int getMinResponseTime()
    {
        return myMinResponseTime;
    }

    public int getCurrentResponseTime()
    {
        return myCurrentResponseTime;
    }

    /**
     * Samples 40, 25 and 60 give a minimum of 40, then 25, then 25 again, and a maximum of 40, 40
     * and then 60; the maximum starts at 0, so only positive samples raise it.
     */
    public void setCurrentResponseTime(int responseTime)
    {
        myCurrentResponseTime = responseTime;
        if (!myMinResponseTimeSet || myCurrentResponseTime < myMinResponseTime)
        {
            myMinResponseTime = myCurrentResponseTime;
            myMinResponseTimeSet = true;
        }
        if (myCurrentResponseTime > myMaxResponseTime)
        {
            myMaxResponseTime = myCurrentResponseTime;
        }
    }

    public long getOutputByteCount()
    {
        return eventOut.getByteCount();
    }

    public long getInputByteCount()
    {
        return eventIn.getByteCount();
    }

    /**
     * Returns the snapshot from the previous call and stores the current count: with counts of
     * 1000 and then 1500, the first call returns 0 and the second returns 1000.
     */
    public long getLastOutputByteCount()
    {
        long ret = myLastBytesOut;
        myLastBytesOut = eventOut.getByteCount();
        return ret;
    }

    public long getLastInputByteCount()
    {
        long ret = myLastBytesIn;
        myLastBytesIn = eventIn.getByteCount();
        return ret;
    }

    public long getEventTxCount()
    {
        return myEventTxCount;
    }

    public long getEventRxCount()
    {
        return myEventRxCount;
    }

    /**
     * Ticks since the last transmit, or 0 if none is recorded; the transmit time is seeded at
     * construction, while the receive time stays 0 until the first read.
     */
    public long getLastTxTime()
    {
        if (myLastTxTime != 0)
        {
            return fTimer.getTicks() - myLastTxTime;
        }
        else
        {
            return 0;
        }
    }

    public long getLastRxTime()
    {
        if (myLastRxTime != 0)
        {
            return fTimer.getTicks() - myLastRxTime;
        }
        else
        {
            return 0;
        }
    }

    public long getTxTimeOut()
    {
        return txTimeOut;
    }

    public long getRxTimeOut()
    {
        return rxTimeOut;
    }

    public void setTxTimeOut(long timeout)
    {
        txTimeOut = timeout;
    }

    public void setRxTimeOut(long timeout)
    {
        rxTimeOut = timeout;
    }

    public int getLastTxEventId()
    {
        return myLastTxEventId;
    }

    public int getLastRxEventId()
    {
        return myLastRxEventId;
    }

    public void setBufferSize(int size)
    {
        eventIn.setMaxBufferSize(size);
    }

    public long getQueueSize()
    {
        return queue.size();
    }

    public fConnectionDetails getConnectionDetails()
    {
        return myDriver.getConnectionDetails();
    }

    public fEventInputStream getInputStream()
    {
        return eventIn;
    }

    public fEventOutputStream getOutputStream()
    {
        return eventOut;
    }

    public InputStream getSockInputStream() throws fException
    {
        return (myDriver.getInputStream());
    }

    /**
     * Any driver failure is rethrown wrapped in fException.
     */
    public OutputStream getSockOutputStream() throws fException
    {
        try
        {
            return (myDriver.getOutputStream());
        }
        catch (Exception e)
        {
            throw new fException(e);
        }
    }

    public fSubject getSubject()
    {
        if (myRemoteSubject == null)
        {
            return (myDriver.getSubject());
        }

        return myRemoteSubject;
    }

    public String getID()
    {
        return id;
    }

    public String getLocalID()
    {
        return this.localId;
    }

    public void close()
    {
        close(true);
    }

    /**
     * A second call returns at once because isAlive is already false. The flag clear and notifyAll
     * free any thread stuck in the multiplex wait or in actualWrite, then up to 200 polls of 10
     * ms, about 2 s, let the queue drain while the driver is open.
     */
    public void close(boolean waitForQueue)
    {
        if (!isAlive)
        {
            return;
        }
        isAlive = false;
        try
        {
            synchronized (getOutputStreamLock())
            {
                changeToMultiplexing = false;
                getOutputStreamLock().notifyAll();
            }

            int count = 0;
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("IO : [" + id + "] Closing connection with queue size = " + queue.size());
            }

            if (waitForQueue)
            {
                while (queue.size() > 0 && (count < 200) && !myDriver.isClosed())
                {
                    count++;
                    Thread.sleep(10);
                }
            }
            try
            {
                // An SSL driver is closed while holding eventOut's monitor.
                if (myDriver instanceof fSSLSocketDriver)
                {
                    synchronized (eventOut)
                    {
                        myDriver.close();
                    }
                } else
                {
                    myDriver.close();
                }
            }
            catch (Exception e1)
            {
                fConstants.logger.info("fConnection close failed on driver=" + myDriver + " - " + e1);
            }
            // Keep-alive is closed after the driver, and each failure is logged without stopping
            // the rest.
            try
            {
                myKeepAlive.close();
            }
            catch (Exception e2)
            {
                fConstants.logger.info("fConnection close failed on KeepAlive=" + myKeepAlive + " - " + e2);
            }

        }
        catch (Exception e)
        {
            fConstants.logger.debug("fConnection close failed - " + e);
        }
        // The queue, close listener, handler, write handler and factory are closed outside the
        // try, so they are reached even when the steps above throw.
        queue.close();

        if (myCloseListener != null)
            myCloseListener.closed();

        if (myHandler != null)
        {
            myHandler.closeHandler();
        }

        if (myWriteHandler != null && (myWriteHandler instanceof fConnectionWriteHandler))
        {
            ((fConnectionWriteHandler) myWriteHandler).close();
        }
        myFactory.close();
    }

    public boolean isAlive()
    {
        return isAlive;
    }

    /**
     * Pushes with false as the second argument and checks neither suspension nor the listener.
     */
    public boolean writeDelay(fBaseEvent e) throws IOException
    {
        if (isAlive)
        {
            queue.push(e, false);
            return true;
        }
        throw new IOException("Connection closed");
    }

    /**
     * Pushes using the queue's single-argument form, with no suspension check and no listener
     * reporting.
     */
    public boolean write(fBaseEvent e) throws Exception
    {
        if (isAlive)
        {
            queue.push(e);
            return true;
        }
        throw new IOException("Connection closed");
    }

    public boolean wouldBlock()
    {
        return queue.isSuspended();
    }

    public String getSelector()
    {
        return null;
    }

    public boolean write(fBaseEvent e, boolean blockWhenFull) throws Exception
    {
        return write(e, blockWhenFull, true);
    }

    /**
     * With a listener set, the timed path handles the write. Otherwise the event is pushed first,
     * so when fQueueFullException is thrown the event is already queued and a retry would queue it
     * twice. Blocking callers wait on the queue monitor in 5 ms steps until it resumes or the
     * connection closes.
     */
    public boolean write(fBaseEvent e, boolean blockWhenFull, boolean usePriorityQueue) throws Exception
    {
        if (listener != null)
        {
            return writeWithListener(e, blockWhenFull, usePriorityQueue);
        }
        if (!isAlive)
        {
            throw new IOException("Connection closed");
        }

        synchronized (queue)
        {
            queue.push(e, usePriorityQueue);
            if (queue.isSuspended())
            {
                if (!blockWhenFull)
                {
                    throw new fQueueFullException("Full Queue");
                }
                else
                {
                    while (queue.isSuspended() && isAlive)
                    {
                        try
                        {
                            queue.wait(5);
                        }
                        catch (Exception e1)
                        {

                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * pushTime covers only the push itself, while totalTime runs from entry and so includes
     * getting the queue monitor and any blocking. While suspended the loop waits in 10 ms steps,
     * fires the high-water callback once per call and fires the block-limit callback once after
     * blockedFor passes myQueueBlockLimit.
     */
    private boolean writeWithListener(fBaseEvent e, boolean blockWhenFull, boolean usePriorityQueue) throws IOException, InterruptedException, fConnectionQueueException, fQueueFullException
    {
        long pushStart = 0, pushTime, pushEnd = 0;
        long sleepTime, totalTime, totSleep;
        int firedHWM, firedBlock;

        firedHWM = 0;
        firedBlock = 0;
        pushStart = fTimer.currentTimeMillis();

        if (!isAlive)
        {
            throw new IOException("Connection closed");
        }

        synchronized (queue)
        {
            pushEnd = fTimer.currentTimeMillis();
            queue.push(e, usePriorityQueue);
            pushTime = fTimer.currentTimeMillis() - pushEnd;
            if (queue.isSuspended())
            {
                if (!blockWhenFull)
                {
                    throw new fQueueFullException("Full Queue");
                }
                else
                {
                    long st = fTimer.currentTimeMillis();
                    long eventTx = myEventTxCount;

                    sleepTime = 10;
                    totSleep = 0;
                    blockedFor = 0;
                    while (queue.isSuspended() && isAlive)
                    {
                        queue.wait(sleepTime);
                        totSleep += sleepTime;

                        if (firedHWM == 0 && recvHWM)
                        {
                            try
                            {
                                listener.reachedHWM(queue.getHighWaterMark(), queue.length());
                            }
                            catch (Exception err)
                            {
                                fConstants.logger.debug("Failed to indicate hi-water mark on listener=" + listener + " - " + err);
                            }
                            firedHWM = 1;
                        }
                        blockedFor = fTimer.currentTimeMillis() - st;

                        if (blockedFor > myQueueBlockLimit)
                        {
                            if (firedBlock == 0 && recvBlock)
                            {
                                try
                                {
                                    listener.reachedQueueBlockLimit(blockedFor, queue.length(), myEventTxCount, myEventRxCount);
                                    isBlocked = true;
                                }
                                catch (Exception err)
                                {

                                }
                                firedBlock = 1;
                            }
                            else
                            {
                                // Throws only when no event has been transmitted since blocking
                                // began and the counted sleep has reached weighting times limit:
                                // with a limit of 1000 and a weighting of 3, that is 300 waits of
                                // 10 ms. With recvBlock false it never throws and keeps waiting.
                                if (queue.isSuspended() && blockedFor > myQueueBlockLimit
                                    && recvBlock
                                    && totSleep >= myQueueBlockWeighting * myQueueBlockLimit
                                    && eventTx == myEventTxCount)
                                {
                                    isBlocked = true;
                                    throw new fConnectionQueueException("Queue blocked and not sending events");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Limit callbacks run after the queue monitor is released; a negative totalTime, when the
        // clock steps back, is also reported as a push-wait breach, and listener exceptions are
        // dropped.
        try
        {
            totalTime = fTimer.currentTimeMillis() - pushStart;

            if (pushTime > myAccessWaitLimit && recvAcc)
            {
                listener.reachedAccessWaitLimit(pushTime, queue.length(), myEventTxCount, myEventRxCount);
            }

            if (totalTime > this.myPushWaitLimit && recvPush)
            {
                listener.reachedPushWaitLimit(totalTime, queue.length(), myEventTxCount, myEventRxCount);
            }
            else
                if (totalTime < 0)
                {
                    listener.reachedPushWaitLimit(totalTime, queue.length(), myEventTxCount, myEventRxCount);
                }
        }
        catch (Exception err)
        {

        }

        return true;
    }

    /**
     * The factory decodes the next event using the out-of-band table; the receive count and time
     * advance even when null comes back, but the last event id changes only for a real event.
     */
    public fBaseEvent read() throws Exception
    {
        fBaseEvent e = myFactory.read(this, myOOBHandlers);
        if (fConnectionDetails.sEnableConnectionDebug && e != null)
        {
            fDriver.log("Read event : " + e.getClass().toString() + " " + this.getID());
        }
        else if (e == null && fConnectionDetails.sEnableConnectionDebug)
        {
            fDriver.log("Read event : null event read");
        }

        if (e != null)
        {
            myLastRxEventId = e.getId();
        }

        myEventRxCount++;
        myLastRxTime = fTimer.getTicks();
        return e;
    }

    /**
     * Runs under the queue monitor, which the write paths also lock, so suspension can't be
     * decided by a write in the middle of this check. A suspended queue parks the handler: any
     * equal entry is removed and the handler appended, leaving one copy at the end. Otherwise
     * reconnect is called straight away, still holding the queue monitor.
     */
    public void addReconnectionHandler(fReconnectionHandler handler)
    {
        // If suspended (bloked), put it on the drop list, else - invoke
        // the hander (over-connected or up and running)
        synchronized (queue)
        {
            if (queue.isSuspended())
            {
                synchronized (disconnectedList)
                {
                    for (int x = 0; x < disconnectedList.size(); x++)
                    {
                        if (disconnectedList.elementAt(x).equals(handler))
                        {
                            disconnectedList.remove(x);
                            break;
                        }
                    }
                    disconnectedList.add(handler);
                }
            }
            else
            {
                handler.reconnect(this);
            }
        }
    }

    /**
     * Matches by identity, unlike addReconnectionHandler's equals, so an equal but distinct
     * handler is not removed.
     */
    public void removeReconnectionHandler(fReconnectionHandler handler)
    {
        synchronized (disconnectedList)
        {
            for (int x = 0; x < disconnectedList.size(); x++)
            {
                if (disconnectedList.elementAt(x) == handler)
                {
                    disconnectedList.removeElementAt(x);
                    return;
                }
            }
        }
    }

    /**
     * Returns the stored entry that equals val, or null when none does.
     */
    public Object getDisconnectedList(Object val)
    {
        synchronized (disconnectedList)
        {
            for (int x = 0; x < disconnectedList.size(); x++)
            {
                if (disconnectedList.elementAt(x).equals(val))
                {
                    return disconnectedList.elementAt(x);
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy; the methods here lock on it whenever they read or change
     * it.
     */
    public Vector<fReconnectionHandler> getDisconnectedList()
    {
        return disconnectedList;
    }

    public String toString()
    {
        return getSubject() + ", " + getID();
    }

    /**
     * Field order must mirror writeExternal: id, the alive flag, then the subject.
     */
    public void readExternal(fEventInputStream ev) throws IOException
    {
        id = ev.readString();
        isAlive = ev.readBoolean();
        myRemoteSubject = new fSubject();
        myRemoteSubject.readExternal(ev);
    }

    /**
     * Writes getSubject(), so a connection with no remote subject sends its driver's subject.
     */
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        out.writeString(id);
        out.writeBoolean(isAlive);
        getSubject().writeExternal(out);
    }

    /**
     * Waiting on outputStreamLock requires the caller to hold that monitor while the flag is set,
     * as Java's wait rules demand. Deleted events still advance the count, time and last id but
     * are not serialised.
     */
    final void actualWrite(fBaseEvent evt) throws InterruptedException, IOException
    {
        while (changeToMultiplexing)
        {
            // Waiting for client to send us the write multiplexing
            // command
            getOutputStreamLock().wait(100);
        }
        myEventTxCount++;
        myLastTxTime = fTimer.getTicks();
        myLastTxEventId = evt.getId();
        if (!evt.isDeleted())
        {
            myFactory.write(evt, eventOut);
        }
    }

    /**
     * The recv flags are left as they are; with no listener, writes take the plain path.
     */
    public void removeConnectionQueueListener()
    {
        listener = null;
    }

    /**
     * Enables all five callbacks; the six-argument form below sets each one separately.
     */
    public void addConnectionQueueListener(fConnectionQueueListener l)
    {
        listener = l;
        recvHWM = true;
        recvLWM = true;
        recvAcc = true;
        recvPush = true;
        recvBlock = true;
    }

    public void addConnectionQueueListener(fConnectionQueueListener l, boolean recvHWM, boolean recvLWM, boolean recvAcc, boolean recvPush, boolean recvBlock)
    {
        listener = l;
        this.recvHWM = recvHWM;
        this.recvLWM = recvLWM;
        this.recvAcc = recvAcc;
        this.recvPush = recvPush;
        this.recvBlock = recvBlock;
    }

    public fConnectionQueueListener getConnectionQueueListener()
    {
        return listener;
    }

    /**
     * Water marks are stored on the process queue, which uses them to decide when to suspend.
     */
    public void setHWM(int hwm)
    {
        queue.setHighWaterMark(hwm);
    }

    protected void setLWM(int lwm)
    {
        queue.setLowWaterMark(lwm);
    }

    public int getHWM()
    {
        return queue.getHighWaterMark();
    }

    protected int getLWM()
    {
        return queue.getLowWaterMark();
    }

    public fDriver getDriver()
    {
        return myDriver;
    }

    /**
     * Sets the factory.
     * 
     * @param factory
     *            The factory to set
     */
    public void setFactory(fBaseEventFactory factory)
    {
        myFactory = factory;
    }

    /**
     * Delegates to the read handler, so it needs registerHandler to have run first.
     */
    public void pauseStream()
    {
        myReadHandler.pauseStream();
    }

    public void unPauseStream()
    {
        myReadHandler.unPauseStream();
    }

}
