package com.zallador.um.modules.transport;

import java.nio.ByteBuffer;

/**
 * Implemented by the carrier. Called by an AsynchronousTransport when it has received data.
 * 
 */
public interface DataHandler {
  /**
   * Called when an AsynchronousTransport has received data.
   * 
   * @param buffer - the data received
   * @param transport - The AsynchronousTransport that has received the data
   */
  public void onRead(final ByteBuffer buffer, final AsynchronousTransport transport);
}
