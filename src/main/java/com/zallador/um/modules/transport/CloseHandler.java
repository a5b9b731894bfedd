package com.zallador.um.modules.transport;

/**
 * Implemented by the carrier. Called by an AsynchronousTransport when it has been closed.
 * 
 */
public interface CloseHandler {

  /**
   * Called when the AsynchronousTransport has been closed, either locally or on the remote end
   * 
   * @param transport
   */
  public void onClose(final AsynchronousTransport transport);

}
