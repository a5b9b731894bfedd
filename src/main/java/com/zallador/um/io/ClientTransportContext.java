package com.zallador.um.io;

import com.zallador.um.modules.transport.TransportContext;

/**
 * The ClientTransportContext<code></code> is the base class for data required to Connect across any type of
 * transport. It is extended to per-provider subclasses which allow SSL sockets, RDMA and other low level
 * transports to be used for client or server connection.
 */
public abstract class ClientTransportContext extends TransportContext {

	/**
	 * Returns the connection detail as a URL string.
	 * 
	 * @return The URL of the connection.
	 */
	protected abstract String getConnectionDetail();

	/**
	 * Validates the settings of this client transport context.
	 */
	protected abstract void validate();
}
