package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.nio.fPipedOutputStream;
import com.zallador.um.modules.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Client side Transport. Can be used to connect to a server or be created by a ServerTransport once
 * a authorised connect has happened.
 * 
 */
public class AsynchronousTransport implements Transport {

  private final fDriver driver;
  private final DataHandler dataHandler;
  private final CloseHandler closeHandler;
  private final AsyncCallbackProxy callbackProxy;
  private final InputStream is;
  private final OutputStream os;

  /**
   * Needs to be called via a subclass.
   * 
   * @param driver
   * @param dataHandler Transport will callback to this with any async data
   * @param closeHandler Transport will callback to this on close
   * @throws IOException
   */
  protected AsynchronousTransport(fDriver driver, DataHandler dataHandler, CloseHandler closeHandler)
      throws IOException {
    this.dataHandler = dataHandler;
    this.closeHandler = closeHandler;
    this.driver = driver;

    is = this.driver.getInputStream();
    os = this.driver.getOutputStream();

    callbackProxy = new AsyncCallbackProxy();
    if (os instanceof fPipedOutputStream) {
      ((fPipedOutputStream) os).registerCallback(callbackProxy);
    }
  }

  protected void registerForRead() throws IOException {
    try {
      driver.registerListener(callbackProxy, false);
    } catch (Exception e) {
      throw new IOException("Transport failed to register async reader for driver="
          + driver.getClass().getName() + " - " + e, e);
    }
  }


  public void write(final ByteBuffer bb) throws IOException {
    int length = bb.remaining();
    byte[] buffer;
    if (bb.hasArray()) {
      buffer = bb.array();
      os.write(buffer, bb.arrayOffset() + bb.position(), length);
      bb.position(bb.position() + length);
    } else {
      buffer = new byte[length];
      bb.get(buffer);
      os.write(buffer);
    }

    os.flush();

  }


  /**
   * @return true if this Transport is closed
   */
  public boolean isClosed() {
    return driver.isClosed();
  }

  /**
   * Close this Transport.
   */
  public void close() {
    try {
      driver.abortAllIO();
      driver.close();
    } catch (Exception e) {
      Logger.getLogger().log(e);
    }
  }

  private final class AsyncCallbackProxy implements fAsyncReadListener, fWriteReadyCallback {

    @Override
    public void dataReady() throws IOException {
      if (dataHandler == null) {
        return;
      }
      synchronized (is) {
        final int avail = is.available();
        if (avail <= 0) {
          driver.resumeReading();
          return;
        } else {

          final ByteBuffer bb = ByteBuffer.allocate(avail);
          byte[] buffer;
          int currPos = 0;
          if (bb.hasArray()) {
            buffer = bb.array();
            currPos = bb.arrayOffset();
          } else {
            buffer = new byte[avail];
          }
          int read = is.read(buffer, currPos, currPos + avail);
          if (read == 0) {
            // Lost this packets - ignore completely
            driver.resumeReading();
            return;
          }
          if (read == -1) {
            close();
            return;
          }
          if (bb.hasArray()) {
            bb.position(0);
            bb.limit(read);
          } else {
            // we did a buffer.put in relative mode
            // need to non relatively flip
            bb.put(buffer, 0, read);
            bb.flip();
          }
          driver.resumeReading();
          dataHandler.onRead(bb, AsynchronousTransport.this);
        }
      }

    }

    @Override
    public void close() {
      AsynchronousTransport.this.close();

      if (closeHandler != null) {
        closeHandler.onClose(AsynchronousTransport.this);
      }
    }

    @Override
    public void writeReady() {

    }


  }
}
