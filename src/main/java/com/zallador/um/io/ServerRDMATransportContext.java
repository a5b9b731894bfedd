package com.zallador.um.io;

import com.zallador.um.modules.transport.ServerTransportContext;
import com.zallador.um.modules.transport.ServerContextBuilder;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Server Transport Context used for configuring Server Transport instances.
 * These are typically used with the {@link TransportFactory#bind(com.zallador.um.io.ServerTransportContext)} methods.
 * 
 * @see TransportFactory
 */
public final class ServerRDMATransportContext extends ServerTransportContext {
  private final fRDMAConfig config;

  /**
   * Constructor. A builder should be used to construct this class.
   * @param builder the builder holding the configuration
   * @see Builder
   */
  private ServerRDMATransportContext(final Builder builder) {
    config = new fRDMAConfig("rdma", "0.0.0.0", 0, false);
    config.setPort(builder.getPort());
    config.setAdapter(builder.getAdapter());
  }

  /**
   * Get the local IP address on which the Server Transport will be listening for new connections.  
   * 
   * @return String representation of the local IP address
   */
  public String getAdapter() {
    return config.getAdapter();
  }

  /**
   * Get the local port number on which the Server Transport will be listening for new connections.
   * 
   * @return Port number on which new connection will be received
   */
  public int getPort() {
    return config.getPort();
  }

  @Override
  public fDriverConfig getConfig() {
    return config;
  }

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
   * Builder implementation used to embed a configuration for a Server Transport.
   * Client code should use a Builder to construct {@link ServerRDMATransportContext} instances.
   * 
   * @see TransportFactory
   */
  public static class Builder extends ServerContextBuilder {
    private int myPort;
    private String myAdapter;

    /**
     * Constructs a Builder instance from a supplied URL. Once
     * {@link #build()} is called on this instance, a new
     * {@link ServerRDMATransportContext} instance is constructed and returned.
     * 
     * @param url URL from which the Builder will configure the Server Transport context
     * 
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    protected Builder(final URL url) throws InvocationTargetException,
    IllegalAccessException {
      super();
      parseQuery(url.getQuery());
      myPort = url.getPort();
      myAdapter = url.getHost();
    }

    /**
     * Basic constructor. Creates a Builder with default settings.
     */
    @SuppressWarnings("javadoc")
    public Builder() {
      super();
    }

    @Override
    public ServerRDMATransportContext build() {
      return new ServerRDMATransportContext(this);
    }

    /**
     * Set the port that the future Server Context will listen on.
     */
    public Builder withPort(final int port) {
      myPort = port;
      return this;
    }

    /**
     * Returns the port that is configured to be used for the Server Transport.
     */
    public int getPort() {
      return myPort;
    }

    /**
     * Set the adaptor that the future Server Context will be bind to, specified as a local IP address or host name
     */
    public Builder withAdapter(final String adapter) {
      myAdapter = adapter;
      return this;
    }

    /**
     * Returns the network adaptor that is configured to be used for the Server Transport. 
     */
    public String getAdapter() {
      return myAdapter;
    }

  }
}
