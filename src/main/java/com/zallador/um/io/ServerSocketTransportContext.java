package com.zallador.um.io;

import com.zallador.um.modules.transport.ServerTransportContext;
import com.zallador.um.modules.transport.ServerContextBuilder;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Server Transport Context used for configuring Server Transport instances.
 * These are typically used with the
 * {@link TransportFactory#bind(com.zallador.um.io.ServerTransportContext)}
 * methods.
 * 
 * @see TransportFactory
 */
public class ServerSocketTransportContext extends ServerTransportContext {
  /**
   * Constructor. A builder should be used to construct this class.
   * 
   * @param builder A {@link Builder} holding the configuration
   * @see Builder
   */
  private ServerSocketTransportContext(final Builder builder) {
    this(builder, new fSocketConfig("NSP",
        fConnectionDetails.PROTOCOL_IDENTIFIER.nsp, "", 0, false));
  }

  /**
   * Protected constructor that allows subclasses to construct with their own
   * fSocketConfig subtype.
   * 
   * @param builder A {@link Builder} holding the configuration
   * @param config An fSocketConfig instance
   */
  protected ServerSocketTransportContext(final Builder builder,
      final fSocketConfig config) {
    super();
    this.config = config;
    this.config.setAdapterAlias("raw");
    this.config.setPort(builder.getPort());
    this.config.setAdapter(builder.getAdapter());
    this.config.setReadBufferSize(builder.getReadBufferSize());
    this.config.setWriteBufferSize(builder.getWriteBufferSize());
    this.config.setAuthTimeOut(builder.getTimeout());
    validate();
  }

  /**
   * Get the local IP address on which the Server Transport will be listening
   * for new connections.
   * 
   * @return String representation of the local IP address
   */
  public final String getAdapter() {
    return this.config.getAdapter();
  }

  /**
   * Get the local port number on which the Server Transport will be listening
   * for new connections.
   * 
   * @return Port number on which new connection will be received
   */
  public final int getPort() {
    return this.config.getPort();
  }

  /**
   * Return the buffer size to be used for reading data from connecting clients. 
   * 
   * @return Read buffer size
   */
  public final int getReadBufferSize() {
    return this.config.getReadBufferSize();
  }

  /**
   * Return the buffer size to be used for writing data to connecting clients. 
   * 
   * @return Write buffer size
   */
  public final int getWriteBufferSize() {
    return this.config.getWriteBufferSize();
  }

  @Override
  public void enableAsync() {
    this.config.setAllowNIO(true);
  }

  @Override
  protected void validate() {
    checkPort(this.config.getPort());
    checkAdapter(this.config.getAdapter());
  }

  @Override
  public boolean supportsAsync() {
    return true;
  }

  protected final fSocketConfig config;

  @Override
  public final fBaseDriverConfig getConfig() {
    return this.config;
  }

  /**
   * Builder implementation used to embed a configuration for a Server
   * Transport. Client code should use a Builder to construct
   * {@link ServerSocketTransportContext} instances.
   * <p>
   * The read buffer size determines the size, in bytes, to be used to read
   * data from connecting clients. The default value is 1310720.
   * <p>
   * The write buffer size determines the size, in bytes, to be used to
   * write data to connecting clients. The default value is 1310720.
   * 
   * @see TransportFactory
   */
  public static class Builder extends ServerContextBuilder {
    private int myPort;
    private String myAdapter;
    private int readBufferSize = 1310720;
    private int writeBufferSize = 1310720;
    private int timeout = 0;

    
    /**
     * Constructs a Builder instance from a supplied URL. Once
     * {@link #build()} is called on this instance, a new
     * ServerSocketTransportContext instance is constructed and returned.
     * 
     * @param url URL from which the Builder will configure the Server Transport context
     * 
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws MalformedURLException
     */
    protected Builder(final URL url) throws InvocationTargetException,
    IllegalAccessException, MalformedURLException {
      super();
      parseQuery(url.getQuery());
      myAdapter = url.getHost();
      myPort = url.getPort();
    }

    /**
     * Basic constructor. Creates a Builder with default settings.
     */
    @SuppressWarnings("javadoc")
    public Builder() {
      super();
    }

    /**
     * Set the port that the future Server Context will listen on.
     */
    public Builder withPort(final int port) {
      myPort = port;
      return this;
    }

    /**
     * Returned the port that is configured to be used for the Server Transport.
     */
    public int getPort() {
      return myPort;
    }

    /**
     * Specifies the client timeout value
     */
    public Builder withTimeout(final int timeToWaitInSeconds){
      timeout = timeToWaitInSeconds;
      return this;
    }
    
    /**
     * Returns the client timeout value
     */
    public int getTimeout(){
      return timeout;
    }
    
    /**
     * Set the adaptor that the future Server Context will be bind to, 
     * specified as a local IP address or host name
     */
    public Builder withAdapter(final String adapter) {
      myAdapter = adapter;
      return this;
    }

    /**
     * Returned the network adaptor that is configured to be used for the Server
     * Transport.
     * 
     * @return A String representation of a network adaptor
     */
    public String getAdapter() {
      return myAdapter;
    }

    /**
     * Set the read buffer size that should be configured for the Server
     * Transport. The read buffer size determines the size, in bytes, to be used
     * to read data from connecting clients. The default value is 1310720.
     * 
     * @param readBufferSize Size for the read buffer in bytes
     */
    public Builder withReadBufferSize(final int readBufferSize) {
      this.readBufferSize = readBufferSize;
      return this;
    }

    /**
     * Returned the read buffer size that is configured to be used for the
     * Server Transport.
     * 
     * @return the read buffer length
     */
    public int getReadBufferSize() {
      return this.readBufferSize;
    }

    /**
     * Return the configured write buffer size.
     * 
     * @return the write buffer length
     */
    public int getWriteBufferSize() {
      return this.writeBufferSize;
    }

    /**
     * Set the write buffer size that should be configured for future
     * TransportServer instances. The write buffer size determines the size, in
     * bytes, to be used to write data to connecting clients. The default value
     * is 1310720.
     * 
     * @param writeBufferSize A length for the write buffer
     */
    public Builder withWriteBufferSize(final int writeBufferSize) {
      this.writeBufferSize = writeBufferSize;
      return this;
    }

    @Override
    public ServerSocketTransportContext build() {
      return new ServerSocketTransportContext(this);
    }
  }
}
