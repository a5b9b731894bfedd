package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Encapsulates the connection detail for a RDMA Server connection.
 * 
 * @see com.zallador.um.modules.transport.ServerTransportContext
 * 
 */
public final class ServerRDMATransportContext extends ServerTransportContext {
  private final fRDMAConfig config = new fRDMAConfig("rdma", "0.0.0.0", 0, false);

  /**
   * Builds a RDMA Server context
   * 
   * @param builder - created via a ServerRDMATransportContext.Builder
   * @see com.zallador.um.modules.transport.ServerRDMATransportContext.Builder
   */
  private ServerRDMATransportContext(Builder builder) {
    this.config.setPort(builder.getPort());
    this.config.setAdapter(builder.getAdapter());
  }

  public String getAdapter() {
    return config.getAdapter();
  }

  public int getPort() {
    return config.getPort();
  }

  @Override
  public fDriverConfig getConfig() {
    return config;
  }

  /**
   * @return Unsupported - always false for a RDMA connection
   */
  @Override
  public boolean supportsAsync() {
    return false;
  }

  @Override
  protected void validate() {
    checkPort(config.getPort());
    checkAdapter(config.getAdapter());
  }

  /**
   * Builder class used to construct ServerRDMATransportContexts.
   * 
   * The following are required parameters when creating a factory directly - adapter, port
   * <p>
   * All other parameters not required
   * 
   * @see com.zallador.um.modules.transport.ServerContextBuilder
   */
  public static class Builder extends ServerContextBuilder {

    private int myPort;
    private String myAdapter;

    protected Builder(URL url) throws InvocationTargetException, IllegalAccessException {
      super();

      String query = url.getQuery();

      parseQuery(query);

      myPort = url.getPort();
      myAdapter = url.getHost();
    }

    public Builder() {
    }

    /**
     * @return ServerRDMATransportContext
     * @see com.zallador.um.modules.transport.ServerRDMATransportContext
     */
    @Override
    public ServerRDMATransportContext build() {
      return new ServerRDMATransportContext(this);
    }

    /**
     * @param port - port for connection
     */
    public Builder withPort(int port) {
      myPort = port;
      return this;
    }

    public int getPort() {
      return myPort;
    }

    /**
     * @param adapter - adapter with interface in which you wish the Server to bind to
     */
    public Builder withAdapter(String adapter) {
      myAdapter = adapter;
      return this;
    }

    public String getAdapter() {
      return myAdapter;
    }

  }

}
