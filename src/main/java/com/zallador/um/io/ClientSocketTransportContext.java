/*
 * Holds the host and port for a plain TCP client connection. The builder fills them by hand or
 * from a parsed URL, and the constructor validates them at once. This is the only context here
 * that reports async support, and the SSL context builds on it.
 */
package com.zallador.um.io;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * The ClientSocketTransportContext<code></code> class stores information for connecting/communicating with a Universal Message server using the native TCP/IP communication protocol. To create a native
 * transport context use a ClientContextBuilderFactory.
 */
public class ClientSocketTransportContext extends ClientTransportContext {
	protected final String serverHost;
	protected final int serverPort;

	protected ClientSocketTransportContext(Builder builder) {
		this.serverHost = builder.getHost();
		this.serverPort = builder.getPort();

		// Runs in the constructor, so a context that fails validation is never returned; the SSL
		// subclass passes through here too via super.
		validate();
	}

	public String getHost() {
		return serverHost;
	}

	public int getPort() {
		return serverPort;
	}

	public boolean supportsAsync() {
		return true;
	}

	protected String getConnectionDetail() {
		return "tcp://" + this.serverHost + ":" + this.serverPort;
	}

	/**
	 * Checks that a valid port and host have been supplied.
	 */
	protected void validate() {
		checkPort(this.serverPort);
		checkHost(this.serverHost);
	}

	/**
	 * This method simply checks the validity of the host supplied
	 */
	private void checkHost(String theHost) {
		if (theHost == null || theHost.isEmpty()) {
			throw new IllegalStateException("Error parsing URL.  No host supplied. Please supply url in " + 
					"the form <protocol>://<adapter/host>:<port>. ");
		}
	}

	/**
	 * This builder class supports the default build pattern for complex types. The enclosing type of the 
	 * builder will be built and returned. 
	 */
	public static class Builder extends ClientContextBuilder {
		private String host = null;
		private int port = -1;

		public Builder() {
		}

		protected Builder(URL url) throws InvocationTargetException, IllegalAccessException {
			// The query is parsed first, so the host and port from the URL override any given as
			// query parameters.
			this.parseQuery(url.getQuery());
			this.host = url.getHost();
			this.port = url.getPort();
		}

		public Builder withHost(String host) {
			this.host = host;
			return this;
		}

		public Builder withPort(int port) {
			this.port = port;
			return this;
		}

		public ClientSocketTransportContext build() {
			return new ClientSocketTransportContext(this);
		}

		public String getHost() {
			return this.host;
		}

		public int getPort() {
			return this.port;
		}
	}
}
