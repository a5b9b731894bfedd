/*
 * Holds the file path for a shared memory client connection, taken from a Builder that is filled
 * in by hand or from a parsed URL. As with RDMA, low latency is on by default and makes
 * construction set spin-related system properties.
 */
package com.zallador.um.io;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * The ClientSHMTransportContext<code></code> class stores information for connecting/communicating with a
 * Universal Message server using the SHM communication protocol. To create a SHM transport context use a
 * ClientContextBuilderFactory.
 */
public class ClientSHMTransportContext extends ClientTransportContext {
	protected String filepath;

	protected ClientSHMTransportContext(Builder builder) {
		this.filepath = builder.getFilePath();
		
		// These properties apply to the whole JVM and stay set after this context is gone;
		// withLowLatency(false) or lowlatency=false in the query skips them.
		if(builder.enableLowLatency) {
			//Shared memory relies on polling, and there is no need to use any JVM sleep
			// to reduce CPU load - using a spin lock will give the lowest latency 
			System.setProperty("CORE_SPIN", "TRUE");
			System.setProperty("SPIN_COUNT", "1000000000");
			System.setProperty("SPIN_WAIT", "1");
		}

		// validate does nothing, so a null filepath is accepted.
		this.validate();
	}

	public boolean supportsAsync() {
		return false;
	}

	protected String getConnectionDetail() {
		return "shm://" + this.filepath;
	}

	protected void validate() {
	}

	/**
	 * This builder class supports the builder pattern for complex types. The
	 * specific intent is to take the complexity out of the required types and
	 * allow only the pieces of the object to be set specifically to allow
	 * immutable behaviour. The final square bracket is where the enclosing type
	 * is created as the "root".
	 */
	public static class Builder extends ClientContextBuilder {
		private String filepath = null;
		private boolean enableLowLatency = true;

		public Builder() {
		}

		public Builder(URL url) throws InvocationTargetException, IllegalAccessException {
			// Query parsing runs first, so a filepath given in the query is replaced by
			// URL.getPath().
			this.parseQuery(url.getQuery());
			this.filepath = url.getPath();
		}

		public Builder withFilePath(String thePath) {
			this.filepath = thePath;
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

		public ClientSHMTransportContext build() {
			return new ClientSHMTransportContext(this);
		}

		public String getFilePath() {
			return this.filepath;
		}
	}
}
