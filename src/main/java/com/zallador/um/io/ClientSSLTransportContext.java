/*
 * Extends the TCP context with trust store settings. The parent constructor checks host and port,
 * then a trust store path and password set on the builder are written into the standard
 * javax.net.ssl system properties.
 */
package com.zallador.um.io;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * The ClientSSLTransportContext<code></code> class stores information for connecting/communicating with a Universal Message server using the SSL communication protocol. To create a SSL transport context
 * use a ClientContextBuilderFactory.
 *
 */
public class ClientSSLTransportContext extends ClientSocketTransportContext {

	protected ClientSSLTransportContext(Builder builder) {
		// Host and port checks run first, so a missing host throws before any system property is
		// set.
		super(builder);

		//Set trust store and trust store password if defined
		if(builder.getTrustStore() != null) {
			// JVM-wide, and only set when non-null; a null leaves any value already set in place.
			System.setProperty("javax.net.ssl.trustStore", builder.getTrustStore());
		}

		if(builder.getTrustStorePassword() != null) {
			System.setProperty("javax.net.ssl.trustStorePassword", builder.getTrustStorePassword());
		}
	}

	@Override
	public boolean supportsAsync() {
		// Overrides the parent's true, so SSL contexts report no async support.
		return false;
	}

	@Override
	protected String getConnectionDetail() {
		return "ssl://" + this.serverHost + ":" + this.serverPort;
	}

	/**
	 * This builder class supports the builder pattern for complex types. The specific intent is to
	 * take the complexity out of the required types and allow only the pieces of the object to be 
	 * set specifically to allow immutable behaviour. The final square bracket is where the enclosing
	 * type is created as the "root".
	 */
	public static class Builder extends ClientSocketTransportContext.Builder {
		private String trustStore;
		private String trustStorePassword;

		public Builder() {
		}

		protected Builder(URL url) throws InvocationTargetException, IllegalAccessException {
			// The parent constructor parses the query, so truststore and truststorepassword can
			// also come from the URL query through withTrustStore and withTrustStorePassword.
			super(url);
		}

		/**
		 * Returns the SSL subclass under the parent's declared type.
		 */
		public ClientSocketTransportContext build() {
			return new ClientSSLTransportContext(this);
		}

		public Builder withTrustStore(String trustStore) {
			this.trustStore = trustStore;
			return this;
		}

		public String getTrustStore() {
			return this.trustStore;
		}

		public Builder withTrustStorePassword(String trustStorePassword) {
			this.trustStorePassword = trustStorePassword;
			return this;
		}

		public String getTrustStorePassword() {
			return this.trustStorePassword;
		}
	}
}
