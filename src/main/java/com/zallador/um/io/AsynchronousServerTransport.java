/*
 * Wraps a server driver so the server side can be shut down through the transport API; close is
 * its only operation.
 */
package com.zallador.um.io;

import com.zallador.um.modules.transport.ServerTransport;

import com.zalvavio.foundation.drivers.fServerDriver;

import java.io.IOException;

/**
 * This derived implementation of ServerTransport is concerned with seeting up asynchronous
 * communication handles for the server side. To do this it uses an embedded fServerDriver class
 * which is the core of the IO currently used by Universal Messaging itself. 
 *
 */
public class AsynchronousServerTransport implements ServerTransport {

	private final fServerDriver driver;

	protected AsynchronousServerTransport(fServerDriver driver) {
		this.driver = driver;
	}

	public void close() {
		try {
			// Close failures are logged rather than thrown, so callers never see the IOException.
			driver.close();
		} catch (IOException e) {
			Logger.getLogger().log(e);
		}
	}
}
