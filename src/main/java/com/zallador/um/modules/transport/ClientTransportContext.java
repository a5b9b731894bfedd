package com.zallador.um.modules.transport;

/**
 * Immutable class encapsulates the connection detail of a Transport used by a Client connection
 * 
 */
public abstract class ClientTransportContext extends TransportContext {

  protected abstract String getConnectionDetail();

  @Override
  protected abstract void validate();
}
