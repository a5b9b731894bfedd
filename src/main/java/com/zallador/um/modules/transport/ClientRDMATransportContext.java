package com.zallador.um.modules.transport;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Encapsulates the connection detail for a RDMA Client Connection.
 * 
 * @see com.zallador.um.modules.transport.ClientTransportContext
 */
public class ClientRDMATransportContext extends ClientTransportContext {

  protected String host;
  protected int port;

  /**
   * Builds a RDMA Client context
   * 
   * @param builder - created via a ClientRDMATransportContext.Builder
   * @see com.zallador.um.modules.transport.ClientRDMATransportContext.Builder
   */
  protected ClientRDMATransportContext(final Builder builder) {
    host = builder.getHost();
    port = builder.getPort();

    if (builder.enableLowLatency) {
      System.setProperty("CORE_SPIN", "TRUE");
      System.setProperty("SPIN_COUNT", "1000000000");
      System.setProperty("SPIN_WAIT", "1");
    }

    validate();
  }

  /**
   * Overrides method in superclass.
   * 
   * @return Unsupported - always false for a RDMA connection
   */
  @Override
  public boolean supportsAsync() {
    return false;
  }

  /**
   * Overrides method in superclass.
   * 
   * @return String connection protocol://host:port
   */
  @Override
  protected String getConnectionDetail() {
    return "rdma://" + host + ":" + port;
  }

  @Override
  protected void validate() {
    // no RDMA client parameters are validated
  }

  /**
   * Builder class used to construct ClientTransportContexts.
   * <p>
   * The following are required parameters - host and port.
   * <p>
   * All other parameters are optional and will default if not set
   * 
   * @see com.zallador.um.modules.transport.ClientContextBuilder
   */
  public static class Builder extends ClientContextBuilder {

    private boolean enableLowLatency = true;
    private String host = null;
    private int port = -1;

    public Builder() {
      super();
    }

    protected Builder(final URL url) throws InvocationTargetException, IllegalAccessException {
      super();

      final String query = url.getQuery();

      parseQuery(query);

      host = url.getHost();
      port = url.getPort();
    }

    /**
     * @param host - hostname or IP address to connect to
     * @return ClientRDMATransportContext.Builder
     */
    public Builder withHost(final String host) {
      this.host = host;
      return this;
    }

    /**
     * @param port - port to connect to
     * @return ClientRDMATransportContext.Builder
     */
    public Builder withPort(final int port) {
      this.port = port;
      return this;
    }

    /**
     * @param enableLowLatency determines if scheduler is affinity scheduler or not
     * @return ClientRDMATransportContext.Builder
     */
    public Builder withLowLatency(final boolean enableLowLatency) {
      this.enableLowLatency = enableLowLatency;
      return this;
    }


    /**
     * @return ClientRDMATransportContext
     * @see com.zallador.um.modules.transport.ClientRDMATransportContext
     */
    @Override
    public ClientRDMATransportContext build() {
      return new ClientRDMATransportContext(this);
    }

    /**
     * @return String host - hostname or IP adapter
     */
    public String getHost() {
      return host;
    }

    /**
     * @return int port
     */
    public int getPort() {
      return port;
    }
  }
}
