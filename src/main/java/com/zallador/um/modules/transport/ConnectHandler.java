package com.zallador.um.modules.transport;

/**
 * Implemented by the carrier. Called by an AsynchronousTransport when it has made a connection
 * successfully.
 * 
 */
public interface ConnectHandler {
  /**
   * Called when an AsynchronousTransport has made a successful connection.
   * 
   * @param transport - The AsynchronousTransport that was connected
   */
  public void onConnect(final AsynchronousTransport transport);
}
