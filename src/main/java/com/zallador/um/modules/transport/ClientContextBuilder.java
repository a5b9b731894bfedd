package com.zallador.um.modules.transport;

/**
 * Builder class used to construct ClientTransportContexts.
 * 
 * @see com.zallador.um.modules.transport.ClientContextBuilder
 */
public abstract class ClientContextBuilder extends ContextBuilder {

  protected ClientContextBuilder() {
    super();
  }

  public abstract ClientTransportContext build();
}
