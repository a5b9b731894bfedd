/*
 * Chooses a client context builder from the scheme of a URL-like string. The scheme is cut off and
 * replaced with http so java.net.URL can parse host, port, path and query, then matched
 * case-insensitively against tcp, ssl, shm and rdma.
 */
package com.zallador.um.io;

import java.net.URL;

/**
 * <p>
 * The ClientContextBuilderFactory<code></code> is factory class used to return
 * an appropriate instance of a context builder based on the supplied URL.
 * </p>
 */
public class ClientContextBuilderFactory {
	/**
	 * <p>
	 * Return an appropriate version of the context builder based on the string
	 * supplied. Note the string should look like a standard URL.
	 * </p>
	 * 
	 * @param urlStr String version of the URL to use to build the transport
	 *               context from.
	 * @return ClientContextBuilder derived instance that will be used to
	 *         construct a context based on the url parameters.
	 * @see ClientContextBuilder
	 */
	public static ClientContextBuilder getBuilder(String urlStr) {
		ClientContextBuilder builder = null;
		// A string without a colon makes substring throw, and a null string throws too; both end
		// up as the IllegalArgumentException below.
		try {
			// Attempt to detrermine a URL type which we can deal with
			String protocol = urlStr.substring(0, urlStr.indexOf(":"));

			// Replace the scheme with http so that java.net.URL can parse the rest;
			// the protocol is compared case-insensitively below.
			urlStr = "http" + urlStr.substring(protocol.length());

			// Creating a URL object simplifies processing of urls.
			URL url = new URL(urlStr);

			if (protocol.equalsIgnoreCase("tcp"))
				builder = new ClientSocketTransportContext.Builder(url);
			else if (protocol.equalsIgnoreCase("ssl"))
				builder = new ClientSSLTransportContext.Builder(url);
			else if (protocol.equalsIgnoreCase("shm"))
				builder = new ClientSHMTransportContext.Builder(url);
			else if (protocol.equalsIgnoreCase("rdma"))
				builder = new ClientRDMATransportContext.Builder(url);
			else
				throw new IllegalArgumentException("Invalid protocol : " + protocol);
		} catch (Exception e) {
			// Every failure, including an unknown scheme, is wrapped here; once the rewrite has
			// run, the message shows the http form of the string.
			throw new IllegalArgumentException("Invalid URL : " + urlStr, e);
		}

		return builder;
	}
}
