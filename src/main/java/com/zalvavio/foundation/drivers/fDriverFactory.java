/*
 * Builds and opens client drivers from an ordered list of connection details, trying each entry in
 * turn until one connects and authenticates. connect delegates to doConnect. For nhps entries
 * behind an HTTPS proxy, doConnect first tries an nsps connection over a proxy socket, then falls
 * back to attemptConnection with the entry itself. attemptConnection chooses the releases to
 * offer, builds a connect header and login negotiator, creates the driver for the protocol type,
 * and opens it. SSL attributes are created lazily and shared by every SSL and HTTPS driver the
 * factory makes, and the details of the last successful connection are kept.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fSslCertificateConfiguration;
import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.drivers.rdma.fRDMADriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.fCustomHTTPRequestHeader;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.client.ClientLoginContextNegotiator;
import com.zalvavio.foundation.security.login.events.ConnectHeader;
import com.zalvavio.foundation.security.login.events.HeaderMap;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class fDriverFactory {
	private final Vector<fConnectionDetails> myConnectionList = new Vector<>();
	private final ReleaseIdentifiers lowestSupportedRelease;
	protected final String myUsername, myPassword;
	private boolean customSocketFactorySet = false;
	private String[] myPrincipals = null;
	private fLoginContextSSLAttributes mySSLAttributes;
	private final Set<fCustomHTTPRequestHeader> extraHeaders;
	private fConnectionDetails lastConnectedDetails = null;

	/**
	 * @param aUsername
	 * @param aPassword
	 *            an empty password is treated as not set
	 */
	public fDriverFactory(String aUsername, String aPassword,
			ReleaseIdentifiers lowestSupportedRelease,
			Set<fCustomHTTPRequestHeader> extraHeaders) {
		this.myUsername = aUsername;
		// An empty password becomes null, so checkAuthenticationMode later picks NONE instead of
		// SASL for it. A null password stays null.
		myPassword = (aPassword != null && aPassword.length() == 0) ? null
				: aPassword;
		// A null lowest release falls back to the library's lowest supported release, which later
		// filters the releases offered in non-admin connections.
		this.lowestSupportedRelease = lowestSupportedRelease != null ? lowestSupportedRelease
				: ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE;
		this.extraHeaders = extraHeaders;
	}

	public fDriverFactory(ReleaseIdentifiers lowestSupportedRelease,
			Set<fCustomHTTPRequestHeader> extraHeaders) {
		this(null, null, lowestSupportedRelease, extraHeaders);
	}

	/**
	 * Created on first use and then reused, so everything configureSSL sets lands on the one
	 * object passed to each SSL and HTTPS driver.
	 */
	private fLoginContextSSLAttributes getSSLAttributes() {
		if (mySSLAttributes == null) {
			mySSLAttributes = new fLoginContextSSLAttributes();
		}
		return mySSLAttributes;
	}

	/**
	 * Does nothing unless the configuration reports SSL as configured, leaving the drivers with
	 * default SSL attributes.
	 */
	public void configureSSL(fSslCertificateConfiguration fSslCertificateConfiguration) {
		if (fSslCertificateConfiguration.isSSLConfigured()) {
			setTrustStore(fSslCertificateConfiguration.getTrustStorePath(), fSslCertificateConfiguration.getTrustStorePassword());
			setKeyStore(fSslCertificateConfiguration.getKeyStorePath(), fSslCertificateConfiguration.getKeyStorePassword(), fSslCertificateConfiguration.getCertificateAlias());
			setEnabledCiphers(fSslCertificateConfiguration.getEnabledCiphers());
			setSSLProtocol(fSslCertificateConfiguration.getSslProtocol());
		}		
	}

	/**
	 * The JVM's standard trust store properties are read only when no filename is given. A
	 * password passed without a filename is kept; only a null one is replaced.
	 */
	private void setTrustStore(String filename, String password) {
		if (filename == null) {
			filename = fSystemConfiguration.getProperty("javax.net.ssl.trustStore");
			if (password == null) {
				password = fSystemConfiguration.getProperty("javax.net.ssl.trustStorePassword");
			}
		}

		getSSLAttributes().setTrustStore(filename, password);
	}

	private void setKeyStore(String filename, String password, String alias) {
		if (filename == null) {
			filename = fSystemConfiguration.getProperty("javax.net.ssl.keyStore");

			if (password == null) {
				password = fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword");
			}
		}
		// The alias fallback does not depend on the filename, so an explicit key store without an
		// alias still uses the global certificate alias.
		if (alias == null) {
			alias = fConnectionSettings.sCertificateAlias;
		}
		getSSLAttributes().setKeyStore(filename, password, alias);
	}

	private void setSSLProtocol(String protocol) {
		getSSLAttributes().setSSLProtocol(protocol);
	}

	private void setEnabledCiphers(String[] ciphers) {
		getSSLAttributes().setEnabledCiphers(ciphers);
	}

	public void addConnection(String dest) throws fException {
		try {
			myConnectionList.add(new fConnectionDetails(dest));
		} catch (Exception e) {
			throw new fException(e.getMessage());
		}
	}

	public void addConnection(fConnectionDetails dest) {
		myConnectionList.add(dest);
	}

	/**
	 * Rotates the list by one so the next connect starts at a different entry: [A, B, C] becomes
	 * [B, C, A]. A list with zero or one entry is left as is, and false is returned.
	 */
	public boolean incrementConnectionList(){
		synchronized (myConnectionList) {
			if(myConnectionList.size() > 1){
				myConnectionList.add(myConnectionList.remove(0));
				return true;
			}
		}
		return false;
	}

	/**
	 * A read-only view backed by the live list, so later additions and rotations show through it.
	 */
	public List<fConnectionDetails> getConnectionList(){
		return Collections.unmodifiableList(myConnectionList);
	}

	public void clearAndSetConnectionList(Collection<fConnectionDetails> connectionList){
		myConnectionList.clear();
		myConnectionList.addAll(connectionList);
	}

	/**
	 * A null from doConnect means every entry failed without throwing. This turns that case into
	 * an fException that names the whole list.
	 */
	public fDriver connect(boolean aAdmin) throws fException {
		fDriver aDriver = doConnect(aAdmin);
		if (aDriver == null)
			throw new fException(
					"Retry count=1 exceeded attempting to connect to host - "
							+ myConnectionList);

		if (fConstants.logger.isDebugEnabled())
			fConstants.logger
					.debug("Connected to remote server, we have a driver...");

		return aDriver;
	}

	/**
	 * Entries are tried in list order, and the first driver that opens is returned. An exception
	 * thrown out of attemptConnection, such as an authentication or SSL failure, ends the loop
	 * instead of moving on to the next entry.
	 */
	private fDriver doConnect(boolean aAdmin) throws fException {

		for (int i = 0; i < myConnectionList.size(); i++) {
			fConnectionDetails d = myConnectionList.elementAt(i);
			if (d.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps) {
				// The proxy path is taken only when the entry asks for CONNECT and an HTTP
				// settings factory is registered. Otherwise the entry goes straight to the plain
				// attempt below.
				if (d.useConnect() && fJDKHelper.getHTTPFactory() != null) {
					fHTTPSettingsFactory fac = fJDKHelper.getHTTPFactory();
					try {
						URL myURL = new URL("https://" + d.getHost() + ":"
								+ d.getPort());
						fProxyInfo pi = fac.getProxyInfo(myURL);
						if (pi != null) {
							Socket s = fJDKHelper.getProxySocket(pi, myURL);
							// Now try a direct connection to the Nirvana HTTP
							// Server...
							if (s != null) {
								s.setSoTimeout(0);
							}
							// The proxied socket is handed to an nsps driver for the same host and
							// port, with an empty file, rather than to an HTTP driver.
							fDriver aDriver = attemptConnection(
									new fConnectionDetails(
											fConnectionDetails.PROTOCOL_IDENTIFIER.nsps, d
													.getHost(), d.getPort(), ""),
									myPassword, s, aAdmin);
							if (aDriver != null) {
								fConstants.logger
										.log("Connection: Direct connect to server via proxy successful");
								return aDriver;
							}

							// When the proxied attempt yields no driver, the socket is closed
							// here. Any exception on this path is swallowed, and the plain attempt
							// below still runs.
							if (s != null) {
								s.close();
							}
						}
					} catch (Exception e) {
						// do nothing. This will simply cause us to go round
						// the normal nhp retry loop.
					}
				}
			}
			// Runs for every entry, including nhps entries whose proxied attempt failed.
			fDriver aDriver = attemptConnection(d, myPassword, null, aAdmin);
			if (aDriver != null)
				return aDriver;
		}

		return null;
	}

	private fDriver attemptConnection(fConnectionDetails aCD, String anAuthInfo,
	                                  Socket s, boolean aAdminMode) throws fException {
		fConstants.logger.info("Attempting connection to " + aCD.toString());
		fDriver aDriver = null;
		try {
			List<ReleaseIdentifiers> supportedReleases;
			// Admin connections offer only the highest release. Clients offer every
			// client-supported release at or above the configured lowest one.
			if (aAdminMode) {
				supportedReleases = Collections
						.singletonList(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE);
			} else {
				supportedReleases = ReleaseIdentifiers
						.getClientSupportedReleases().stream()
						.filter(releaseIdentifiers -> releaseIdentifiers
								.isReleaseGreatThanEqualTo(lowestSupportedRelease))
						.collect(Collectors.toList());

				// An empty list means the configured lowest release is above every release this
				// client supports.
				if (supportedReleases.isEmpty()) {
					throw new RuntimeException(
							"Illegal client supported release, cannot continue in this state");
				}
			}

			// The mode is SASL when credentials are present and NONE otherwise, so the
			// credential-less retry below also switches to NONE.
			final ConnectHeader serverConnectHeader = new ConnectHeader(
					checkAuthenticationMode(anAuthInfo), supportedReleases,
					aAdminMode ? ConnectionMode.NATIVE_ADMIN
							: ConnectionMode.NATIVE_CLIENT, new HeaderMap());

			final ClientLoginContextNegotiator clientLoginContextNegotiator = new ClientLoginContextNegotiator(
					serverConnectHeader, this.myUsername, anAuthInfo,
					this.myPrincipals);

			switch (aCD.getDriverType()) {
			case shm:
				aDriver = new fSHMDriver(aCD.getFile(),
						clientLoginContextNegotiator);
				break;
			case nsp:
				aDriver = new fSocketDriver(aCD.getHost(), aCD.getPort(),
						clientLoginContextNegotiator);
				break;
			case nsps: {
				if (s == null) {
					aDriver = new fSSLSocketDriver(aCD.getHost(), aCD.getPort(),
							clientLoginContextNegotiator, getSSLAttributes());
				} else {
					aDriver = new fSSLSocketDriver(aCD.getHost(), aCD.getPort(),
							clientLoginContextNegotiator, s,
							getSSLAttributes());
				}
			}
				break;

			case nhp:
				aDriver = new fURLDriver(aCD.getHost(), aCD.getPort(),
						aCD.getFile(), clientLoginContextNegotiator, null,
						extraHeaders);
				break;
			case nhps:
				// The JVM-wide default HTTPS socket factory is replaced at most once per factory
				// instance, and only when a non-empty global certificate alias is set.
				if (fConnectionSettings.sCertificateAlias != null
						&& fConnectionSettings.sCertificateAlias.length() != 0
						&& !customSocketFactorySet) {
					this.customSocketFactorySet = true;
					HttpsURLConnection.setDefaultSSLSocketFactory(new fSSLSocketFactory());
				}
				aDriver = new fURLDriver(aCD.getHost(), aCD.getPort(),
						aCD.getFile(), clientLoginContextNegotiator,
						getSSLAttributes(),
						extraHeaders);
				break;
			case rdma:
				aDriver = new fRDMADriver(aCD.getHost(), aCD.getPort(),
						clientLoginContextNegotiator);
				break;
			// Any other protocol type leaves the driver null, so null is returned without anything
			// being opened.
			default:
				break;
			}
			if (aDriver != null) {
				// The connect timeout covers open, which includes the login exchange. After open,
				// the timeout is set to 0, which overrides the value open sets after login.
				aDriver.setTimeout(fConnectionSettings
						.getSocketConnectTimeout());
				aDriver.open();
				aDriver.setTimeout(0);
			}
		} catch (Exception e) {
			// A partly opened driver is closed before the exception is handled, and any error from
			// closing is ignored.
			if (aDriver != null) {
				try {
					aDriver.close();
				} catch (Exception cle) {
					// do nothing....
				}
			}

			// reason 1: retry the connection without credentials
			if (fAuthenticationException.isReason(e, 1)) {
				// Retries the same details and socket with null credentials, which produces a
				// NONE-mode header and a login without a password.
				return attemptConnection(aCD, null, s, aAdminMode);
			} else {
				if (e instanceof fAuthenticationException) {
					throw (fAuthenticationException) e;
				}
				// An authentication failure found anywhere in the cause chain is rethrown as a new
				// fAuthenticationException that wraps e.
				for (Throwable cause = e; cause != null; cause = cause.getCause()) {
					if (cause instanceof fAuthenticationException) {
						throw new fAuthenticationException(e);
					}
				}
				// Read as: e is an SSLException, or its direct cause is one. Only these become an
				// fException. Other errors are logged and turn into a null return, so doConnect
				// moves on to the next entry.
				if ((e instanceof SSLException)
						|| (e.getCause() != null)
						&& (e.getCause() instanceof SSLException)) {
					throw new fException(
							"SSL exception received when connecting to - "
									+ this.myConnectionList
									+ " (check cause for underlying exception)",
							e);
				} else {
					// IO failures, whether direct or wrapped one level inside an fException, are
					// logged at error level; everything else is logged at warn.
					if ((e instanceof IOException)
							|| ((e instanceof fException) && (e
									.getCause() instanceof IOException))) {
						fConstants.logger.error(e);
					} else {
						fConstants.logger.warn(e);
					}
				}

				return null;
			}
		}
		// Set only on the success path, so a failed attempt keeps the previous value.
		lastConnectedDetails = aCD;
		return aDriver;
	}

	public String getUserName() {
		return this.myUsername;
	}

	public void setPrincipals(String[] principals) {
		myPrincipals = principals;
	}

	@Override
	public String toString() {
		return myConnectionList.toString();
	}

	/**
	 * Any non-null password, even an empty one, selects SASL. The constructor already maps an
	 * empty password to null for the factory's own credentials.
	 */
	public static AuthenticationMode checkAuthenticationMode(final String myPassword) {
		AuthenticationMode authenticationMode;
		if (myPassword != null) {
			authenticationMode = AuthenticationMode.SASL;
		} else {
			authenticationMode = AuthenticationMode.NONE;
		}
		return authenticationMode;
	}

	public fConnectionDetails getLastConnectedDetails() {
		return lastConnectedDetails;
	}
}
