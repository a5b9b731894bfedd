package com.zallador.um.modules.transport;

/**
 * Implemented by the carrier. Called by a ServerTransport when it has created a new connection.
 * 
 */
public interface AcceptHandler {
  /**
   * Called when a ServerTransport has created a new Transport for a client connection.<br>
   */
  public void onAccept(AsynchronousTransport transport);
}
