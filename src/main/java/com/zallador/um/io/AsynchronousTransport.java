package com.zallador.um.io;

import com.zallador.um.modules.transport.Transport;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.nio.fPipedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Transport implementation that is used for asynchronous client and server
 * sessions. The transport is instantiated in several ways:
 * <ul>
 * <li>By a accept handler after accepting a connection on an
 * {@link AsynchronousServerTransport}</li>
 * <li>By the system, after calling the connect methods on
 * {@link TransportFactory} that accept a {@link ConnectHandler}. In this case
 * the AsynchronousTransport is passed in as an argument to the
 * {@link ConnectHandler#onConnect(AsynchronousTransport)} method before it is
 * registered for reading.</li>
 * </ul>
 */
public class AsynchronousTransport implements Transport {
  private final fDriver driver;
  private final DataHandler dataHandler;
  private final CloseHandler closeHandler;
  private final AsyncCallbackProxy callbackProxy;
  private final InputStream is;
  private final OutputStream os;

  /**
   * Creates a new transport that fires callbacks on the provided handlers.
   * 
   * @param driver the connected driver
   * @param dataHandler notified when data is read, may be null
   * @param closeHandler notified when the transport is closed, may be null
   * @throws IOException if the driver streams cannot be obtained
   */
  protected AsynchronousTransport(final fDriver driver,
      final DataHandler dataHandler, final CloseHandler closeHandler)
      throws IOException {
    this.dataHandler = dataHandler;
    this.closeHandler = closeHandler;
    this.driver = driver;
    this.is = this.driver.getInputStream();
    this.os = this.driver.getOutputStream();
    this.callbackProxy = new AsyncCallbackProxy();
    if (this.os instanceof fPipedOutputStream) {
      ((fPipedOutputStream) this.os).registerCallback(this.callbackProxy);
    }
  }

  /**
   * Called by TransportFactory to register the async read listener with the
   * configured driver. Pushed out to the TransportFactory so it can be called
   * after the onConnect callback has been fired.
   * 
   * @throws IOException if the driver fails to register the listener
   */
  protected void registerForRead() throws IOException {
    try {
      this.driver.registerListener(this.callbackProxy, false);
    } catch (final Exception e) {
      throw new IOException(
          "Transport failed to register async reader for driver="
              + this.driver.getClass().getName() + " - " + e, e);
    }
  }

  /**
   * Writes the contents of the buffer to the outgoing connection
   * 
   * @param src the data to write
   * @throws IOException if the write fails
   */
  public void write(final ByteBuffer src) throws IOException {
    final int remaining = src.remaining();
    if (src.hasArray()) {
      this.os.write(src.array(), src.arrayOffset() + src.position(), remaining);
      src.position(src.position() + remaining);
    } else {
      final byte[] data = new byte[remaining];
      src.get(data);
      this.os.write(data);
    }
    this.os.flush();
  }

  /**
   * Is the underlying driver closed
   */
  @Override
  public boolean isClosed() {
    return this.driver.isClosed();
  }

  /**
   * Closes the driver
   */
  @Override
  public void close() {
    try {
      this.driver.abortAllIO();
      this.driver.close();
    } catch (final Exception e) {
      Logger.getLogger().log(e);
    }
  }

  private final class AsyncCallbackProxy implements fAsyncReadListener,
      fWriteReadyCallback {
    @Override
    public void dataReady() throws IOException {
      if (AsynchronousTransport.this.dataHandler == null) {
        return;
      }
      synchronized (AsynchronousTransport.this.is) {
        final int available = AsynchronousTransport.this.is.available();
        if (available <= 0) {
          AsynchronousTransport.this.driver.resumeReading();
          return;
        }
        int read;
        final ByteBuffer returnBuffer = ByteBuffer.allocate(available);
        byte[] backingArray;
        int offset = 0;
        if (returnBuffer.hasArray()) {
          backingArray = returnBuffer.array();
          offset = returnBuffer.arrayOffset();
        } else {
          backingArray = new byte[available];
        }
        read = AsynchronousTransport.this.is.read(backingArray, offset, offset
            + available);
        if (read == 0) {
          AsynchronousTransport.this.driver.resumeReading();
          return;
        } else if (read == -1) {
          close();
          return;
        } else {
          if (returnBuffer.hasArray()) {
            returnBuffer.position(0);
            returnBuffer.limit(read);
          } else {
            returnBuffer.put(backingArray, 0, read);
            returnBuffer.flip();
          }
        }
        AsynchronousTransport.this.driver.resumeReading();
        AsynchronousTransport.this.dataHandler.onRead(returnBuffer,
            AsynchronousTransport.this);
      }
    }

    @Override
    public void close() {
      AsynchronousTransport.this.close();
      if (AsynchronousTransport.this.closeHandler != null) {
        AsynchronousTransport.this.closeHandler
            .onClose(AsynchronousTransport.this);
      }
    }

    @Override
    public void writeReady() {
    }
  }
}
