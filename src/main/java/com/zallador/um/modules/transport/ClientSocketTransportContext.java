package com.zallador.um.modules.transport;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Encapsulates the connection detail for a TCP/IP Client Connection.
 * 
 * @see com.zallador.um.modules.transport.ClientTransportContext
 */
public class ClientSocketTransportContext extends ClientTransportContext {

  protected final String serverHost;
  protected final int serverPort;

  /**
   * Builds a TCP/IP Client context
   * 
   * @param builder - created via a ClientSocketTransportContext.Builder
   * @see com.zallador.um.modules.transport.ClientSocketTransportContext.Builder
   */
  protected ClientSocketTransportContext(Builder builder) {
    serverHost = builder.getHost();
    serverPort = builder.getPort();
    validate();
  }

  /**
   * @return String host
   */
  public String getHost() {
    return serverHost;
  }

  /**
   * @return int port
   */
  public int getPort() {
    return serverPort;
  }

  /**
   * Overrides method in superclass.
   * 
   * @return Supported - always true for a TCP connection
   */
  @Override
  public boolean supportsAsync() {
    return true;
  }

  /**
   * Overrides method in superclass.
   * 
   * @return String connection protocol://host:port
   */
  @Override
  protected String getConnectionDetail() {
    return "tcp://" + serverHost + ":" + serverPort;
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

    private String host = null;
    private int port = -1;

    public Builder() {
    }

    protected Builder(URL url) throws InvocationTargetException, IllegalAccessException {

      String query = url.getQuery();

      parseQuery(query);

      host = url.getHost();
      port = url.getPort();
    }

    /**
     * @param host - hostname or IP address to connect to
     * @return ClientSocketTransportContext.Builder
     */
    public Builder withHost(final String host) {
      this.host = host;
      return this;
    }

    /**
     * @param port - port to connect to
     * @return ClientSocketTransportContext.Builder
     */
    public Builder withPort(final int port) {
      this.port = port;
      return this;
    }

    /**
     * @return ClientSocketTransportContext
     * @see com.zallador.um.modules.transport.ClientSocketTransportContext
     */
    @Override
    public ClientSocketTransportContext build() {
      return new ClientSocketTransportContext(this);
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

  @Override
  protected void validate() {
    checkPort(serverPort);
    checkHost(serverHost);
  }

  private void checkHost(String host) {
    if (host == null || host.isEmpty()) {
      // host passed in doesnt really seen valid
      // probably because it isnt prefixed with a valid protocol
      throw new IllegalStateException(
          "Error parsing URL." + "  No host supplied. Please supply url in the form <protocol>"
              + "://<adapter/host>:<port>. ");
    }
  }

}
