package com.zallador.um.io;

import com.zallador.um.modules.transport.ServerTransportContext;
import com.zallador.um.modules.transport.SynchronousServerTransport;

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

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Static factory for connecting and binding Application Connectivity Transport
 * instances. Transports can be provisioned in either a synchronous or
 * asynchronous manner allowing consumers to work with their preferred method.
 * 
 */
public class TransportFactory {
  static {
    /* Set the serialised login context to be bypassed */
    ServerLoginContextFactory.bypassLoginContext();
    ClientLoginContextFactory.reset();
    fJDKHelper.setupEnvironment();
    /* Setup a logger */
    Logger.getLogger();
  }

  /** Socket transport designator */
  public static final String SOCKET = "tcp";
  /** Secure socket transport designator */
  public static final String SECURE_SOCKET = "ssl";
  /** Shared memory transport designator */
  public static final String SHM = "shm";
  /** RDMA transport designator */
  public static final String RDMA = "rdma";

  /**
   * Tests if the supplied scheme is supported. Transports are supplied as
   * strings with the first segment of a URL. If true is returned, it is safe to
   * construct a TransportContext object using that transport.
   * 
   * @param scheme Transport to test
   * @return true if the transport is supported, false otherwise
   */
  public static boolean TransportSupported(final String scheme) {
    boolean rVal = false;
    if (scheme.equalsIgnoreCase(SOCKET)) {
      rVal = true;
    } else if (scheme.equalsIgnoreCase(SECURE_SOCKET)) {
      rVal = true;
    } else if (scheme.equalsIgnoreCase(SHM)) {
      rVal = true;
    } else if (scheme.equalsIgnoreCase(RDMA)) {
      rVal = RDMACommon.sEnabled;
    }
    return rVal;
  }

  /**
   * Binds an asynchronous server on the supplied transport context. When a new
   * connection is accepted onto the server, the accept handler
   * will be called with an AsynchronousTransport instance. The events fired
   * on accepted transports are onRead and onClose.
   * 
   * @param context Context object specifying server-side transport
   *        configuration.
   * @param acceptHandler The callback that will be notified when this
   *        AsynchronousServerTransport has accepted a new client connecting on
   *        the bound interface.
   * @param dataHandler The callback that will be notified when data is read
   *        from the provided driver.
   * @param closeHandler After the close method on any accepted
   *        AsynchronousTransports has been called.
   * 
   * @return The new AsynchronousServerTransport.
   * @throws IOException If the transport framework fails to bind to the
   *         configured interface
   * 
   * @see ServerRDMATransportContext
   * @see ServerSocketTransportContext
   */
  public static AsynchronousServerTransport bind(
      final ServerTransportContext context, final AcceptHandler acceptHandler,
      final DataHandler dataHandler, final CloseHandler closeHandler)
          throws IOException {
    if (context == null) {
      throw new IllegalArgumentException(
          "The bind method cannot accept a context with the value null");
    }
    final AsyncAcceptHandler onAccept = new AsyncAcceptHandler(acceptHandler,
        dataHandler, closeHandler);
    context.enableAsync();
    final fServerDriver driver = fServerDriverFactory.getServerDriver(
        context.getConfig(), onAccept, null);
    return new AsynchronousServerTransport(driver);
  }

  /**
   * Connects to a resource specified by the transport provided in the supplied
   * context. The Transport is constructed synchronously but subsequent fired
   * events are onRead, onClose which will happen asynchronously on the
   * underlying transport library. The supplied ConnectHandler is notified
   * that the transport is ready to use.
   * 
   * @param context Context object specifying client-side transport
   *        configuration.
   * @param connectHandler The callback that will be notified that the
   *        AsynchronousTransport has been constructed and is available.
   * @param dataHandler The callback that will be notified when data is read
   *        from the provided driver.
   * @param closeHandler After the close method on the returned
   *        AsynchronousTransport has been called.
   * @return The new AsynchronousTransport.
   * @throws IOException If the transport framework fails to connect to the
   *         requested URL context
   */
  public static AsynchronousTransport connect(
      final ClientTransportContext context,
      final ConnectHandler connectHandler, final DataHandler dataHandler,
      final CloseHandler closeHandler) throws IOException {
    if (context == null) {
      throw new IllegalArgumentException(
          "The connect method cannot accept a context with the value null");
    }
    return connect(context.getConnectionDetail(),
        connectHandler, dataHandler, closeHandler);
  }

  /**
   * Connects to a resource specified by the provided url. The Transport is
   * constructed synchronously but subsequent fired events are onRead, onClose
   * which will happen asynchronously on the underlying transport library. The
   * supplied ConnectHandler is notified that the transport is ready to use.
   * 
   * @param url A URL specifying a client-side location and transport.
   * @param connectHandler The callback that will be notified that the
   *        AsynchronousTransport has been constructed and is available.
   * @param dataHandler The callback that will be notified when data is read
   *        from the provided driver.
   * @param closeHandler After the close method on the returned
   *        AsynchronousTransport has been called.
   * @return The new AsynchronousTransport.
   * @throws IOException If the transport framework fails to connect to the
   *         requested resource
   */
  protected static AsynchronousTransport connect(final String url,
      final ConnectHandler connectHandler, final DataHandler dataHandler,
      final CloseHandler closeHandler) throws IOException {
    if (url == null) {
      throw new IllegalArgumentException(
          "The connect method cannot accept a url with the value null");
    }
    try {
      final fDriver driver = performConnect(url, true);
      try {
        final AsynchronousTransport newTransport = new AsynchronousTransport(
            driver, dataHandler, closeHandler);
        if (connectHandler != null) {
          connectHandler.onConnect(newTransport);
        }
        newTransport.registerForRead();
        return newTransport;
      } catch (final IOException | RuntimeException e) {
        driver.close();
        throw e;
      }
    } catch (final fException e) {
      throw new IOException("Async connect failed on " + url + " - " + e, e);
    }
  }

  /**
   * Binds a server on the supplied transport. Accepted connections are
   * queued on the returned SynchronousServerTransport.
   * 
   * @param context Context object specifying server-side transport
   *        configuration.
   * @return The new {@link SynchronousServerTransport}.
   * @throws IOException If the transport framework fails to bind to the
   *         configured interface.
   * 
   * @see SynchronousServerTransport
   * @see ServerRDMATransportContext
   * @see ServerSocketTransportContext
   */
  public static SynchronousServerTransport bind(
      final ServerTransportContext context) throws IOException {
    if (context == null) {
      throw new IllegalArgumentException(
          "The bind method cannot accept a context with the value null");
    }
    final SyncAcceptHandler onAccept = new SyncAcceptHandler();
    fJDKHelper.sNanoMultiplier = 0;
    final fServerDriver driver = fServerDriverFactory.getServerDriver(
        context.getConfig(), onAccept, null);
    return new SynchronousServerTransport(driver, onAccept.getQueue());
  }

  /**
   * Connects to a resource specified by the transport provided in the supplied
   * context to establish a new SynchronousTransport.
   * 
   * @param context Context object specifying client-side transport
   *        configuration.
   * @return The new SynchronousTransport.
   * @throws IOException If the transport framework fails to connect to the
   *         requested resource.
   */
  public static SynchronousTransport connect(
      final ClientTransportContext context) throws IOException {
    if (context == null) {
      throw new IllegalArgumentException(
          "The connect method cannot accept a context with the value null");
    }
    return connect(context.getConnectionDetail());
  }

  /**
   * Connects to a resource specified by the supplied URL to establish a new
   * SynchronousTransport.
   * 
   * @param url URL specifying a client-side location and transport.
   * @return The new SynchronousTransport.
   * @throws IOException If the transport framework fails to connect to the
   *         requested resource.
   */
  protected static SynchronousTransport connect(final String url)
      throws IOException {
    if (url == null) {
      throw new IllegalArgumentException(
          "The connect method cannot accept a url with the value null");
    }
    try {
      return new SynchronousTransport(performConnect(url, false));
    } catch (final fException e) {
      throw new IOException("Synchronous connect failed on " + url + " - " + e,
          e);
    }
  }

  private static fDriver performConnect(String url, final boolean async)
      throws fException {
    /* Map the tcp and ssl schemes onto the driver's nsp and nsps schemes */
    if (url.regionMatches(true, 0, TransportFactory.SOCKET, 0,
        TransportFactory.SOCKET.length())) {
      url = "nsp" + url.substring(TransportFactory.SOCKET.length());
    } else if (url.regionMatches(true, 0, TransportFactory.SECURE_SOCKET, 0,
        TransportFactory.SECURE_SOCKET.length())) {
      url = "nsps" + url.substring(TransportFactory.SECURE_SOCKET.length());
    }
    try {
      return fExtendedDriverFactory.connect(new fConnectionDetails(url), "",
          async);
    } catch (final IOException e) {
      throw new fException(e);
    }
  }

  private static final class AsyncAcceptHandler implements fAcceptHandler {
    AsyncAcceptHandler(final AcceptHandler acceptHandler,
        final DataHandler dataHandler, final CloseHandler closeHandler) {
      this.acceptHandler = acceptHandler;
      this.dataHandler = dataHandler;
      this.closeHandler = closeHandler;
    }

    private final AcceptHandler acceptHandler;
    private final DataHandler dataHandler;
    private final CloseHandler closeHandler;

    @Override
    public void accept(final fDriver cDriver, final fServerDriver sDriver) {
      try {
        final AsynchronousTransport transport = new AsynchronousTransport(cDriver,
            this.dataHandler, this.closeHandler);
        if (!cDriver.supportAsyncReading() || !cDriver.supportAsyncWriting()) {
          Logger
              .getLogger()
              .log(
              "ERROR> Returned driver does not support Async callbacks");
          cDriver.close();
          return;
        }
        transport.registerForRead();
        this.acceptHandler.onAccept(transport);
      } catch (final Exception e) {
        Logger.getLogger().log(e);
        try {
          cDriver.close();
        } catch (final Exception ce) {
          Logger.getLogger().log(ce);
        }
      }
    }
  }

  private static final class SyncAcceptHandler implements fAcceptHandler {
    private final BlockingQueue<fDriver> AcceptQueue = new LinkedBlockingQueue<fDriver>();

    public BlockingQueue<fDriver> getQueue() {
      return this.AcceptQueue;
    }

    @Override
    public void accept(final fDriver cDriver, final fServerDriver sDriver) {
      this.AcceptQueue.add(cDriver);
    }
  }
}
