package com.zallador.um.io;

/**
 * <p>
 * The ClientContextBuilder<code></code> class partially implements the Builder
 * pattern for creation of a client transport context.
 * </p>
 */
public abstract class ClientContextBuilder extends ContextBuilder {
	/**
	 * <p>
	 * The interface to the client transport context builder is only made
	 * accessible through the use of a ClientContextBuilderFactory, not directly
	 * by the users.
	 * </p>
	 * 
	 * @see ClientContextBuilderFactory
	 */
	protected ClientContextBuilder() {
	}

	/**
	 * <p>
	 * Build the TransportContext based on the parameters set from the URL. This
	 * method is call on instances of builder classes.
	 * </p>
	 */
	public abstract ClientTransportContext build();
}
