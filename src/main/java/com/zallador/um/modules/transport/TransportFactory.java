package com.zallador.um.modules.transport;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.fExtendedDriverFactory;
import com.zalvavio.foundation.drivers.rdma.RDMACommon;
import com.zalvavio.foundation.security.login.client.ClientLoginContextFactory;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;
import com.zallador.um.modules.log.Logger;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TransportFactory
{
    public static final String SOCKET = "tcp";
    public static final String SECURE_SOCKET = "ssl";
    public static final String SHM = "shm";
    public static final String RDMA = "rdma";

    static {
        ServerLoginContextFactory.bypassLoginContext();
        ClientLoginContextFactory.reset();

        fJDKHelper.setupEnvironment();
        // Start the logging singleton
        Logger.getLogger();
    }

    public static boolean TransportSupported(String transport)
    {
        if (transport.equalsIgnoreCase(SOCKET)) {
            return true;
        }
        if (transport.equalsIgnoreCase(SECURE_SOCKET)) {
            return true;
        }
        if (transport.equalsIgnoreCase(SHM)) {
            return true;
        }
        if (transport.equalsIgnoreCase(RDMA)) {
            return RDMACommon.sEnabled;
        }
        return false;
    }

    /**
     * Creates a new asynchronous server transport from the specified context, allocating any required system resources.
     * The specified accept handler will be called when a client connects, passing a new asynchronous transport that
     * is already registered for reading.
     *
     * @param context The configuration context to bind.
     * @param acceptHandler The callback for newly connected clients.
     * @return The newly open asynchronous server transport, bound and ready for use.
     */
    public static AsynchronousServerTransport bind(ServerTransportContext context, AcceptHandler acceptHandler,
            DataHandler readHandler, CloseHandler closeHandler) throws IOException
    {
        if (context == null) {
            throw new IllegalArgumentException("The bind method cannot accept a context with the value null");
        }

        AsyncAcceptHandler handler = new AsyncAcceptHandler(acceptHandler, readHandler, closeHandler);
        context.enableAsync();
        final fServerDriver serverDriver = fServerDriverFactory.getServerDriver(context.getConfig(), handler, null);
        return new AsynchronousServerTransport(serverDriver);
    }

    /**
     * Connect to an ums realm (asynchronously) using the provided transport context and attach the supplied handlers. The
     * connect handler, if not null, will be called on connection before the transport is registered for reading.
     *
     * @param context The context for the transport.
     * @param connectHandler The callback to be notified on connection.
     * @return The asynchronous transport to the connected realm.
     * @throws IOException
     */
    public static AsynchronousTransport connect(ClientTransportContext context,
            ConnectHandler connectHandler, DataHandler readHandler, CloseHandler closeHandler) throws IOException
    {
        if (context == null) {
            throw new IllegalArgumentException("The connect method cannot accept a context with the value null");
        }
        return connect(context.getConnectionDetail(), connectHandler, readHandler, closeHandler);
    }

    /**
     * Connect to an ums realm (asynchronously) using the provided url and attach the supplied handlers. The
     * connect handler, if not null, will be called on connection before the transport is registered for reading.
     *
     * @param url The base url for the transport.
     * @param connectHandler The callback to be notified on connection.
     * @return The asynchronous transport to the connected realm.
     * @throws IOException
     */
    protected static AsynchronousTransport connect(String url, ConnectHandler connectHandler, DataHandler readHandler,
            CloseHandler closeHandler) throws IOException
    {
        if (url == null) {
            throw new IllegalArgumentException("The connect method cannot accept a url with the value null");
        }

        try {
            fDriver driver = performConnect(url, true);
            boolean connected = false;
            try {
                AsynchronousTransport transport = new AsynchronousTransport(driver, readHandler, closeHandler);
                if (connectHandler != null) {
                    connectHandler.onConnect(transport);
                }
                transport.registerForRead();
                connected = true;
                return transport;
            }
            finally {
                if (!connected) {
                    closeQuietly(driver);
                }
            }
        }
        catch (fException e) {
            throw new IOException("Async connect failed on " + url + " - " + e, e);
        }
    }

    private static void closeQuietly(fDriver driver)
    {
        try {
            driver.close();
        }
        catch (Exception e) {
            Logger.getLogger().log(e);
        }
    }

    /**
     * Creates a new synchronous server transport from the specified context, allocating any required system resources.
     *
     * @param context The configuration context to bind.
     * @return The newly open synchronous server transport, bound and ready for use.
     */
    public static SynchronousServerTransport bind(ServerTransportContext context) throws IOException
    {
        if (context == null) {
            throw new IllegalArgumentException("The bind method cannot accept a context with the value null");
        }

        SyncAcceptHandler handler = new SyncAcceptHandler();
        fJDKHelper.sNanoMultiplier = 0;
        final fServerDriver serverDriver = fServerDriverFactory.getServerDriver(context.getConfig(), handler, null);
        return new SynchronousServerTransport(serverDriver, handler.getQueue());
    }

    /**
     * Open a synchronous transport to an ums server using the connection detail of the context.
     *
     * @param context The context for the transport.
     * @throws IOException
     */
    public static SynchronousTransport connect(ClientTransportContext context) throws IOException
    {
        if (context == null) {
            throw new IllegalArgumentException("The connect method cannot accept a context with the value null");
        }
        return connect(context.getConnectionDetail());
    }

    /**
     * Open a synchronous transport to an ums server using url.
     *
     * @throws IOException
     */
    protected static SynchronousTransport connect(String url) throws IOException
    {
        if (url == null) {
            throw new IllegalArgumentException("The connect method cannot accept a url with the value null");
        }

        try {
            return new SynchronousTransport(performConnect(url, false));
        }
        catch (fException e) {
            throw new IOException("Synchronous connect failed on " + url + " - " + e, e);
        }
    }

    /**
     * Perform the actual connection to the ums server. The connection will be synchronous if async is false or
     * asynchronous if async is true. A tcp or ssl url is converted to its nsp or nsps form.
     *
     * @throws fException
     */
    private static fDriver performConnect(String url, boolean async) throws fException
    {
        if (url.regionMatches(true, 0, SOCKET, 0, SOCKET.length())) {
            url = "nsp" + url.substring(SOCKET.length());
        } else if (url.regionMatches(true, 0, SECURE_SOCKET, 0, SECURE_SOCKET.length())) {
            url = "nsps" + url.substring(SECURE_SOCKET.length());
        }

        try {
            return fExtendedDriverFactory.connect(new fConnectionDetails(url), "", async);
        } catch (IOException e) {
            throw new fException(e);
        }

    }

    private static final class AsyncAcceptHandler implements fAcceptHandler
    {
        private final AcceptHandler acceptHandler;
        private final DataHandler dataHandler;
        private final CloseHandler closeHandler;

        public AsyncAcceptHandler(AcceptHandler acceptHandler, DataHandler dataHandler, CloseHandler closeHandler)
        {
            this.acceptHandler = acceptHandler;
            this.dataHandler = dataHandler;
            this.closeHandler = closeHandler;
        }

        @Override
        public void accept(fDriver driver, fServerDriver server)
        {
            try {
                AsynchronousTransport transport = new AsynchronousTransport(driver, dataHandler, closeHandler);
                if (!driver.supportAsyncReading() || !driver.supportAsyncWriting()) {
                    Logger.getLogger().log("ERROR> Returned driver does not support Async callbacks");
                    driver.close();
                    return;
                }
                transport.registerForRead();
                acceptHandler.onAccept(transport);
            }
            catch (Exception e) {
                Logger.getLogger().log(e);
                closeQuietly(driver);
            }
        }
    }

    private static final class SyncAcceptHandler implements fAcceptHandler
    {
        private final BlockingQueue<fDriver> AcceptQueue = new LinkedBlockingQueue<fDriver>();

        SyncAcceptHandler() { }

        public BlockingQueue<fDriver> getQueue()
        {
            return  AcceptQueue;
        }

        @Override
        public void accept(fDriver driver, fServerDriver server)
        {
            AcceptQueue.add(driver);
        }
    }
}
