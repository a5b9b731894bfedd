package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.io.fOutOfBandEventHandler;

/**
 *
 * The one multicast manager of the JVM. Each connection registers it as the
 * handler of its multicast out-of-band messages (id 121).
 *
 */
public final class fMulticastManager implements fOutOfBandEventHandler {
	private static final fMulticastManager sInstance = new fMulticastManager();

	private fMulticastManager() {}

	public static fMulticastManager getInstance() {
		return sInstance;
	}
}
