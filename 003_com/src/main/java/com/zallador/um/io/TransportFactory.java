package com.zallador.um.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.fExtendedDriverFactory;
import com.zalvavio.foundation.drivers.rdma.RDMACommon;
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.foundation.security.fServerLoginContextFactory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Helper methods for connecting to give server endpoints
 */
public class TransportFactory {
    /** A URL prefix explicitly indicating that the protocol is TCP */
    public static final String SOCKET = "tcp";

    /** A URL prefix explicitly indicating that the protocol is SSL over TCP */
    public static final String SECURE_SOCKET = "ssl";

    /** A URL prefix explicitly indicating that the protocol is Same Host Memory */
    public static final String SHM = "shm";

    /** A URL prefix explicitly indicating that the protocol is RDMA */
    public static final String RDMA = "rdma";

    static {
        fServerLoginContextFactory.getInstance().reset();
        fClientLoginContext.reset();

        fJDKHelper.setupEnvironment();

        Logger.getLogger();
    }

    /**
     * Utility method to check if a requested transport is supported
     * @param protocol the protocol to test, should be one of "tcp, ssl, shm, rdma"
     * @return true if the transport is supported
     */
    public static boolean TransportSupported(String protocol) {
        if (protocol.equalsIgnoreCase(SOCKET)) {
            return true;
        } else if (protocol.equalsIgnoreCase(SECURE_SOCKET)) {
            return true;
        } else if (protocol.equalsIgnoreCase(SHM)) {
            return true;
        } else if (protocol.equalsIgnoreCase(RDMA)) {
            return RDMACommon.sEnabled;
        } else {
            return false;
        }
    }

    /**
     * Asynchronous version of the bind method
     *
     * @param context     the context to bind.
     * @param accept      the accept handler to associate with the connection.
     * @param data        the data handler to associate with the connection.
     * @param close       the close handler to associate with the connection.
     * @return the asynchronous instance of the transport.
     * @throws IOException  will throw an IOException if there was a problem connecting.
     */
    public static AsynchronousServerTransport bind(ServerTransportContext context, AcceptHandler accept, DataHandler data, CloseHandler close) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("The bind method cannot accept a context with the value null");
        }

        AsyncAcceptHandler ah = new AsyncAcceptHandler(accept, data, close);
        context.enableAsync();

        fServerDriver sd = fServerDriverFactory.getServerDriver(context.getConfig(), ah, null);

        return new AsynchronousServerTransport(sd);
    }

    /**
     * Asynchronous version of the connect method
     *
     * @param context      the client transport context to connect with.
     * @param connect      the connect handler to associate with the connection.
     * @param data         the data handler to associate with the connection.
     * @param close        the close handler to associate with the connection.
     * @return the asynchronous instance of the transport.
     * @throws IOException  will throw an IOException if there was a problem connecting.
     */
    public static AsynchronousTransport connect(ClientTransportContext context, ConnectHandler connect, DataHandler data, CloseHandler close) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("The connect method cannot accept a context with the value null");
        }

        String connectUrl =  context.getConnectionDetail();
        return connect(connectUrl, connect, data, close);
    }

    protected static AsynchronousTransport connect(String connectUrl, ConnectHandler connect, DataHandler data, CloseHandler close) throws IOException {
        if (connectUrl == null) {
            throw new IllegalArgumentException("The connect method cannot accept a url with the value null");
        }

        try {
            fDriver driver = performConnect(connectUrl, true);
            try {
                AsynchronousTransport trans = new AsynchronousTransport(driver, data, close);
                if (connect != null) {
                    connect.onConnect(trans);
                }

                // Deffer till the calbacks are registered.
                trans.registerForRead();
                return trans;
            } catch (IOException | RuntimeException e) {
                driver.close();
                throw e;
            }
        } catch (fException e) {
            throw new IOException("Async connect failed on " + connectUrl + " - " + e, e);
        }

    }

    /**
     * Syncronous version of the bind method
     *
     * @param context      the transport context to bind to.
     * @return the synchronous instance of the transport.
     * @throws IOException  will throw an IOException if there was a problem connecting.
     */
    public static SynchronousServerTransport bind(ServerTransportContext context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("The bind method cannot accept a context with the value null");
        }

        SyncAcceptHandler sh = new SyncAcceptHandler();

        // Driver sleep multiplier set to zero
        fJDKHelper.sNanoMultiplier = 0;

        fServerDriver sd = fServerDriverFactory.getServerDriver(context.getConfig(), sh, null);
        return new SynchronousServerTransport(sd, sh.getQueue());
    }

    /**
     * Syncronous version of the connect method
     *
     * @param context  the client transport context to connect with.
     * @return the synchronous instance of the transport.
     * @throws IOException  will throw an IOException if there was a problem connecting.
     */
    public static SynchronousTransport connect(ClientTransportContext context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("The connect method cannot accept a context with the value null");
        }

        return connect(context.getConnectionDetail());
    }

    protected static SynchronousTransport connect(String connectUrl) throws IOException {
        if (connectUrl == null) {
            throw new IllegalArgumentException("The connect method cannot accept a url with the value null");
        }

        try {
            return new SynchronousTransport(performConnect(connectUrl, false));
        } catch (fException e) {
            throw new IOException("Synchronous connect failed on " + connectUrl + " - " + e, e);
        }
    }

    private static fDriver performConnect(String connectTo, boolean async) throws fException {
        if (connectTo.regionMatches(true, 0, SOCKET, 0, SOCKET.length())) {
            connectTo = "nsp" + connectTo.substring(SOCKET.length());
        } else if (connectTo.regionMatches(true, 0, SECURE_SOCKET, 0, SECURE_SOCKET.length())) {
            connectTo = "nsps" + connectTo.substring(SECURE_SOCKET.length());
        }

        fDriverFactory df = new fExtendedDriverFactory("");
        df.addConnection(connectTo);

        return df.connect(1, async);

    }

    private static final class AsyncAcceptHandler implements fAcceptHandler {
        private final AcceptHandler acceptHandler;
        private final DataHandler dataHandler;
        private final CloseHandler closeHandler;

        public AsyncAcceptHandler(AcceptHandler accept, DataHandler data, CloseHandler close) {
            this.acceptHandler = accept;
            this.dataHandler = data;
            this.closeHandler = close;
        }

        @Override
        public void accept(fDriver driver, fServerDriver serverDriver) {
            try {
                AsynchronousTransport ts = new AsynchronousTransport(driver, dataHandler, closeHandler);

                if (driver.supportAsyncReading() == false || driver.supportAsyncWriting() == false) {
                    // If the driver we are given does not support Async callbacks, then the users callback structure will not function
                    Logger.getLogger().log("ERROR> Returned driver does not support Async callbacks");
                    driver.close();
                } else {
                    // Hand the transport to the user's accept handler, then register for reads
                    acceptHandler.onAccept(ts);
                    ts.registerForRead();
                }
            } catch (Exception e) {
                Logger.getLogger().log(e);
                try {
                    driver.close();
                } catch (Exception ce) {
                    Logger.getLogger().log(ce);
                }
            }
        }

    }

    private static final class SyncAcceptHandler implements fAcceptHandler {
        private final BlockingQueue<fDriver> AcceptQueue = new LinkedBlockingQueue<fDriver>();

        public SyncAcceptHandler() {
        }

        public BlockingQueue<fDriver> getQueue() {
            return AcceptQueue;
        }

        @Override
        public void accept(fDriver driver, fServerDriver serverDriver) {
            AcceptQueue.add(driver);
        }
    }

}
