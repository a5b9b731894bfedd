/*
 * Holds the host and port for an RDMA client connection, taken from a Builder that is filled in by
 * hand or from a parsed URL. Unless low latency is turned off, building the context also sets
 * spin-related system properties.
 */
package com.zallador.um.io;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * The ClientRDMATransportContext<code>></code> class stores information for connecting/communicating with a Universal Message server using the RDMA communication protocol through a certified RDMA adapter. 
 * To create a RDMA transport context use a ClientContextBuilderFactory.
 */
public class ClientRDMATransportContext extends ClientTransportContext {
	protected String host;
	protected int port;

	protected ClientRDMATransportContext(Builder builder) {
		this.host = builder.getHost();
		this.port = builder.getPort();

		// Low latency is on by default, so these JVM-wide properties are set unless
		// withLowLatency(false) or lowlatency=false in the query turned it off; nothing here
		// resets them.
		if(builder.enableLowLatency) {
			//RDMA relies on polling, and there is no need to use any JVM sleep
			// to reduce CPU load - using a spin lock will give the lowest latency 
			System.setProperty("CORE_SPIN", "TRUE");
			System.setProperty("SPIN_COUNT", "1000000000");
			System.setProperty("SPIN_WAIT", "1");
		}

		// validate is empty here, so host and port are not checked, and a URL without a port keeps
		// -1.
		this.validate();
	}

	public boolean supportsAsync() {
		return false;
	}

	protected String getConnectionDetail() {
		return "rdma://" + this.host + ":" + this.port;
	}

	protected void validate() {
	}

	/**
	 * This builder class supports the default build pattern for complex types.
	 */
	public static class Builder extends ClientContextBuilder {
		private String host = null;
		private int port = -1;
		private boolean enableLowLatency = true;

		public Builder() {
		}

		protected Builder(URL url) throws InvocationTargetException, IllegalAccessException {
			// The query is parsed before host and port are read from the URL, so the URL values
			// win: port=5 in the query of a URL with no port still ends as -1.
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

		/**
		 * Enable low latency core spin mode to attain very low latency.
		 * This will consume 100% CPU on the core which the thread is spinning on. 
		 * The default setting is 'true'
		 */
		public Builder withLowLatency(boolean enableLowLatency) {
			this.enableLowLatency = enableLowLatency;
			return this;
		}

		public ClientRDMATransportContext build() {
			return new ClientRDMATransportContext(this);
		}

		public String getHost() {
			return this.host;
		}

		public int getPort() {
			return this.port;
		}
	}
}
