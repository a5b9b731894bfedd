package com.zallador.um.modules.transport;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Encapsulates the connection detail for a Shared Memory Client Connection.
 * 
 * @see com.zallador.um.modules.transport.ClientTransportContext
 */
public class ClientSHMTransportContext extends ClientTransportContext {

  protected String filepath;

  /**
   * Builds a Shared Memory Client context
   * 
   * @param builder - created via a ClientSHMTransportContext.Builder
   * @see com.zallador.um.modules.transport.ClientSHMTransportContext.Builder
   */
  protected ClientSHMTransportContext(Builder builder) {

    filepath = builder.getFilePath();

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
   * @return Unsupported - always false for a SHM connection
   */
  @Override
  public boolean supportsAsync() {
    return false;
  }

  /**
   * Overrides method in superclass.
   * 
   * @return String connection protocol://filepath
   */
  @Override
  protected String getConnectionDetail() {
    return "shm://" + filepath;
  }

  @Override
  protected void validate() {
    // no SHM client parameters are validated
  }

  /**
   * Builder class used to construct ClientTransportContexts.
   * <p>
   * The following is a required parameter - filepath.
   * <p>
   * All other parameters are optional and will default if not set
   * 
   * @see com.zallador.um.modules.transport.ClientContextBuilder
   */
  public static class Builder extends ClientContextBuilder {

    private String filepath = null;
    private boolean enableLowLatency = true;

    public Builder() {
      super();
    }

    public Builder(URL url) throws InvocationTargetException, IllegalAccessException {

      String query = url.getQuery();

      parseQuery(query);

      filepath = url.getPath();
    }



    /**
     * @param filepath - path for filepath between Server and Client
     * @return ClientSHMTransportContext.Builder
     */
    public Builder withFilePath(String filepath) {
      this.filepath = filepath;
      return this;
    }

    /**
     * @param enableLowLatency determines if scheduler is affinity scheduler or not
     * @return ClientSHMTransportContext.Builder
     */
    public Builder withLowLatency(boolean enableLowLatency) {
      this.enableLowLatency = enableLowLatency;
      return this;
    }

    /**
     * @return ClientSHMTransportContext
     * @see com.zallador.um.modules.transport.ClientSHMTransportContext
     */
    @Override
    public ClientSHMTransportContext build() {
      return new ClientSHMTransportContext(this);
    }

    /**
     * @return String path
     */
    public String getFilePath() {
      return filepath;
    }

  }
}
