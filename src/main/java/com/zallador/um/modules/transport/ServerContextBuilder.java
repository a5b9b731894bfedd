package com.zallador.um.modules.transport;

/**
 * Base Builder class used to construct ServerTransportContexts.
 * 
 * @see com.zallador.um.modules.transport.ServerContextBuilderFactory
 */
public abstract class ServerContextBuilder extends ContextBuilder {

  protected ServerContextBuilder() {
  }

  public abstract ServerTransportContext build();
}
