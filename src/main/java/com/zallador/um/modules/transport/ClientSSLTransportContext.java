package com.zallador.um.modules.transport;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Encapsulates the connection detail for a SSL Client Connection.
 * 
 * @see com.zallador.um.modules.transport.ClientTransportContext
 */
public class ClientSSLTransportContext extends ClientSocketTransportContext {

  /**
   * Builds a SSL Client context
   * 
   * @param builder - created via a ClientSSLTransportContext.Builder
   * @see com.zallador.um.modules.transport.ClientSSLTransportContext.Builder
   */
  protected ClientSSLTransportContext(Builder builder) {
    super(builder);
    if (builder.getTrustStore() != null) {
      System.setProperty("javax.net.ssl.trustStore", builder.getTrustStore());
    }
    if (builder.getTrustStorePassword() != null) {
      System.setProperty("javax.net.ssl.trustStorePassword", builder.getTrustStorePassword());
    }
  }

  /**
   * Overrides method in superclass.
   * 
   * @return Unsupported - always false for a SSL connection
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
    return "ssl://" + serverHost + ":" + serverPort;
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
  public static class Builder extends ClientSocketTransportContext.Builder {

    private String trustStore;
    private String trustStorePassword;

    public Builder() {
    }

    protected Builder(URL url) throws InvocationTargetException, IllegalAccessException {
      super(url);
    }

    @Override
    public ClientSocketTransportContext build() {
      return new ClientSSLTransportContext(this);
    }

    public Builder withTrustStore(String trustStore) {
      this.trustStore = trustStore;
      return this;
    }

    public String getTrustStore() {
      return trustStore;
    }

    public Builder withTrustStorePassword(String trustStorePassword) {
      this.trustStorePassword = trustStorePassword;
      return this;
    }

    public String getTrustStorePassword() {
      return trustStorePassword;
    }

  }

}
