package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Encapsulates the connection detail for a Shared Memory Server connection.
 * 
 * @see com.zallador.um.modules.transport.ServerContextBuilder
 * 
 */
public class ServerSHMTransportContext extends ServerTransportContext {
  private final fSharedMemoryConfig config =
      new fSharedMemoryConfig("shm", "shm", DEFAULT_READBUFFER_SIZE, DEFAULT_TIMEOUT, false);

  protected static final int DEFAULT_READBUFFER_SIZE = 1048576;
  protected static final int DEFAULT_TIMEOUT = 0;

  /**
   * Builds a Shared Memory Server context
   * 
   * @param builder - created via a ServerSHMTransportContext.Builder
   * @see com.zallador.um.modules.transport.ServerSHMTransportContext.Builder
   */
  private ServerSHMTransportContext(Builder builder) {
    config.setAdapter(builder.getFilePath());
    config.setBufferSize(builder.getBufferSize());
    config.setTimeout(builder.getTimeout());
    validate();
  }

  /**
   * @return String path
   */
  public String getFilePath() {
    return config.getAdapter();
  }

  /**
   * @return int bufferSize
   */
  public int getBufferSize() {
    return config.getBufferSize();
  }

  /**
   * @return int timeout
   */
  public int getTimeout() {
    return config.getTimeout();
  }


  /**
   * @return Unsupported - always false for a SHM connection
   */
  @Override
  public boolean supportsAsync() {
    return false;
  }

  @Override
  public fDriverConfig getConfig() {
    return config;
  }

  @Override
  protected void validate() throws IllegalStateException {
    checkPath();
    checkTimeout();
    checkBufferSize();
  }

  private void checkBufferSize() {
    if (config.getBufferSize() < 0) {
      throw new IllegalStateException("BufferSize cannot be negative.");
    }
  }

  private void checkTimeout() {
    if (config.getTimeout() < 0) {
      throw new IllegalStateException("Timeout cannot be negative.");
    }
  }

  private void checkPath() {
    if (config.getAdapter() == null) {
      throw new IllegalStateException("No path supplied.");
    }
  }


  /**
   * Builder class used to construct ServerSHMTransportContexts.
   * 
   * The following are required parameters - filepath
   * <p>
   * All other parameters are optional and will default if not set
   * <p>
   * 
   * @see com.zallador.um.modules.transport.ServerContextBuilder
   */
  public static final class Builder extends ServerContextBuilder {

    private String path;
    private int timeout = DEFAULT_TIMEOUT;
    private int bufferSize = DEFAULT_READBUFFER_SIZE;

    protected Builder(URL url)
        throws MalformedURLException, InvocationTargetException, IllegalAccessException {
      super();

      String query = url.getQuery();

      parseQuery(query);

      path = url.getPath();
    }

    public Builder() {
      super();
    }

    /**
     * @return ServerSHMTransportContext
     * @see com.zallador.um.modules.transport.ServerSHMTransportContext
     */
    @Override
    public ServerTransportContext build() {
      return new ServerSHMTransportContext(this);
    }

    /**
     * @param fullAdapter - full filepath between Client and Server
     */
    public Builder withFilePath(String fullAdapter) {
      path = fullAdapter;
      return this;
    }

    public String getFilePath() {
      return path;
    }

    /**
     * @param timeout - Server read timeout
     */
    public Builder withTimeout(int timeout) {
      this.timeout = timeout;
      return this;
    }

    public int getTimeout() {
      return timeout;
    }

    /**
     * @param bufferSize - Size of the buffer to read the file
     */
    public Builder withBufferSize(int bufferSize) {
      this.bufferSize = bufferSize;
      return this;
    }

    public int getBufferSize() {
      return bufferSize;
    }

  }

}
