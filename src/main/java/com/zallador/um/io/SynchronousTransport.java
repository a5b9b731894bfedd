package com.zallador.um.io;

import com.zallador.um.modules.transport.Transport;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transport implementation that is used for synchronous client sessions. The
 * transport is instantiated by the system, after calling one of the
 * synchronous connect methods on {@link TransportFactory}.
 * 
 */
public class SynchronousTransport implements Transport {
  private final fDriver driver;

  /**
   * Creates a new transport using the provided configured driver
   * 
   * @param driver the connected driver
   */
  protected SynchronousTransport(final fDriver driver) {
    this.driver = driver;
  }

  /**
   * Is the underlying driver closed, calls
   * {@link fDriver#isClosed()}.
   */
  @Override
  public boolean isClosed() {
    return this.driver.isClosed();
  }

  /**
   * Closes the driver. Calls {@link fDriver#close()}, logging any
   * exception to {@link Logger}.
   */
  @Override
  public void close() {
    try {
      this.driver.close();
    } catch (final IOException e) {
      Logger.getLogger().log(e);
    }
  }

  /**
   * Returns the input stream
   * 
   * @return The InputStream for this transport
   */
  public InputStream getInputStream() {
    return this.driver.getInputStream();
  }

  /**
   * Returns the output stream
   * 
   * @return The OutputStream for this transport
   */
  public OutputStream getOutputStream() {
    return this.driver.getOutputStream();
  }
}
