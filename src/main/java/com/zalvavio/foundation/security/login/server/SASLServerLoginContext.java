/*
 * Runs the server side of a SASL login over a driver's event streams and sets the authenticated
 * subject on the driver. login reads the client's mechanism, then either skips authentication,
 * checks PLAIN credentials itself through fAuthentication, or drives a javax SaslServer whose
 * CredentialsHandler fetches stored passwords from the adapter directory. Every server reply is a
 * status event followed by a challenge, and each is flushed, so client and server stay in step.
 * Mechanism filtering, alternative authorisation-IDs, the password charset and server host-name
 * resolution come from configuration read once at class load.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAdapterDirectory;
import com.zalvavio.foundation.security.auth.fAttribute;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.Defs;
import com.zalvavio.foundation.security.login.Status;
import com.zalvavio.foundation.security.login.events.sasl.SaslChallenge;
import com.zalvavio.foundation.security.login.events.sasl.SaslMechanism;
import com.zalvavio.foundation.security.login.events.sasl.StatusEvent;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * The SASL Server login context
 */
public class SASLServerLoginContext extends SimpleServerLoginContext {
	/**
	 * True only when the property is set to "Y" in any case. The default "N" makes it false, so a
	 * client may not act as an identity other than the one it authenticated as.
	 */
	public static final boolean ALT_AUTHID_PERMITTED="Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.auth.permit_altuser", "N"));
	/**
	 * Null when no mechanism list is configured, which isMechanismEnabled treats as allowing every
	 * mechanism.
	 */
	private static final String[] ENABLED_MECHANISMS=getEnabledMechanisms();	
	/**
	 * Boolean.parseBoolean returns true only for "true" in any case, so the default "True" enables
	 * the lookup and any other value disables it.
	 */
	private static final boolean SASL_LOCALHOST_REVERSE_RESOLVE=Boolean.parseBoolean(System.getProperty("Nirvana.sasl.server.localhostResolve", "True"));
	private static final String PASSWD_CHARSET=fSystemConfiguration.getProperty("Nirvana.password.charset", "UTF-8");
	/**
	 * The local canonical host name is resolved once in the static block below and falls back to
	 * "localhost" on any error. It is the default server name handed to the SASL layer.
	 */
	private static final String URI_hostname;

	static {
		String hn;
		try {
			hn=InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception ex) {
			fConstants.logger.info("SaslServerLoginContext failed to determine local hostname - "+ex);
			hn="localhost";
		}
		
		URI_hostname=hn;
	}
	
	/**
	 *   @deprecated {@link #authenticationMandatory} is now based on the value of {@link fAuthentication#authenticationMandatory}
	 */
	@Deprecated
	public static final boolean authenticationMandatory=fAuthentication.authenticationMandatory;
	
	@SuppressWarnings({"javadoc"})
	public static class CredentialsHandler implements CallbackHandler {
		private final fAdapterDirectory directory=fAdapterDirectory.getInstance();
		private String username;
		private char[] password;

		@SuppressWarnings("synthetic-access")
		@Override
		public void handle(Callback[] callbacks) throws IOException {
			for (Callback cb : callbacks) {
				if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix("")+"Callback="+cb+"/"+callbacks.length);
				if (cb instanceof AuthorizeCallback) {
					AuthorizeCallback acb=(AuthorizeCallback)cb;
					if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix("")+"AuthorizeCallback: AuthenticationID="+acb.getAuthenticationID()+", AuthorisationID="+acb.getAuthorizationID()+"/"+acb.getAuthorizedID()+"/"+acb.isAuthorized());
					String authzId=acb.getAuthorizationID();
					// A null authorisation-ID counts as the same identity as the
					// authentication-ID.
					boolean sameIdentity=authzId==null || authzId.equals(acb.getAuthenticationID());
					// Authorization requires that a NameCallback has already set a non-null
					// username. For example, an authorisation-ID "bob" with authentication-ID
					// "alice" is authorized only when ALT_AUTHID_PERMITTED is true.
					acb.setAuthorized(username!=null && (sameIdentity || ALT_AUTHID_PERMITTED));
				} else if (cb instanceof NameCallback) {
					NameCallback ncb=(NameCallback)cb;
					if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix("")+"NameCallback: Default="+ncb.getDefaultName()+", Current="+ncb.getName());
					// Takes the default name, which is the name the mechanism supplies, and looks
					// up its stored password straight away. Any directory failure becomes an
					// IOException that aborts the SASL exchange.
					username=ncb.getDefaultName();
					try {
						this.password=(char[])getDirectoryPassword(username);
					} catch (Exception ex) {
						throw new IOException("SASL-Server failed on Directory="+this.directory+" lookup for username="+username+" - "+ex);
					}
				} else if (cb instanceof PasswordCallback) {
					((PasswordCallback)cb).setPassword(password);
					// The password is handed over once and then dropped, so a second
					// PasswordCallback receives null.
					password=null;
				} else if (cb instanceof RealmCallback) {
					RealmCallback rcb=(RealmCallback)cb;
					if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix("")+"RealmCallback: "+rcb.getPrompt()+" Default="+rcb.getDefaultText()+", Current="+rcb.getText());
					// Always accepts the mechanism's default realm.
					rcb.setText(rcb.getDefaultText());
				}
			}
		}
		
		// Returns null when the directory has no PASSWORD attribute. Otherwise it normalizes the
		// value to a char array: a null value becomes an empty array, a String is copied, and
		// bytes are decoded with the configured charset, which is UTF-8 by default. Any other type
		// raises fAuthenticationException.
		private Object getDirectoryPassword(String username) throws fAuthenticationException, IOException, NamingException {
			fAttribute attribute=this.directory.lookup(username, "PASSWORD");
			if (attribute==null) return null;
			
			Object passwd=attribute.getValue();
			if (passwd==null) passwd="";
			if (passwd instanceof String) {
				return ((String)passwd).toCharArray();
			} else if (passwd instanceof char[]) {
				return passwd;
			} else if (passwd instanceof byte[]) {
				ByteBuffer buf=ByteBuffer.wrap((byte[])passwd);
				CharBuffer cb=Charset.forName(PASSWD_CHARSET).decode(buf);
				// The decoder's backing array is returned directly only when it holds exactly the
				// decoded characters. If 3 bytes decode into a buffer of capacity 6 with limit 3,
				// the 3 characters are copied into a fresh array instead.
				if (cb.hasArray() && cb.arrayOffset()==0 && cb.position()==0 && cb.limit()==cb.array().length) return cb.array();			
	
				char[] arr=new char[cb.length()];
				cb.get(arr);
				return arr;
			} else {
				if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix("")+"Directory password has unexpected type="+passwd.getClass().getName()+" - "+char[].class.getName()+" for username="+username);
				throw new fAuthenticationException("Sasl-ServerLoginContext failed to resolve password type="+passwd.getClass().getName()+" as "+char[].class.getName()+" for username="+username);
			}
		}
	}	
	
	private static String debugPrefix(String contextService) {
		return "SASL-ServerLoginContext/"+contextService+": [debug] ";
	}

	/**
	 * Reads the mechanism first, and its name decides the path. With authentication disabled, HTTP
	 * sessions are closed and refused, while other drivers fall through to
	 * SimpleServerLoginContext. PLAIN is checked in-house and any other enabled mechanism goes to
	 * loginJavaAPI. On success the subject carries the lower-cased username and the remote
	 * address.
	 */
	@Override
	public fLoginResponse login(fDriver driver, fEventInputStream input, fEventOutputStream output) throws IOException, fAuthenticationException {
		String addr=driver.getConnectionDetails().getHost(), qualifiedReverseDns=URI_hostname;
		// When reverse resolution is on, the server name comes from
		// Defs.checkAgainstLocalHostNames, given the client host and the cached name. Otherwise
		// the cached canonical name is used.
		if (SASL_LOCALHOST_REVERSE_RESOLVE) qualifiedReverseDns=Defs.checkAgainstLocalHostNames(addr, URI_hostname);
		
		SaslMechanism mech=new SaslMechanism(null);
		mech.readExternal(input);
		if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix(toString())+"New session with mechanism="+mech.getMechanismName()+"/enabled="+fAuthentication.authenticationEnabled+"/"+isMechanismEnabled(mech.getMechanismName())+", remote="+addr+", srvname="+qualifiedReverseDns+" - driver="+driver.getClass().getName());
		if (!fAuthentication.authenticationEnabled) {
			// The client's first challenge is read and discarded so the input stream stays aligned
			// before the REDIRECT_NOAUTH reply.
			new SaslChallenge().readExternal(input);
			new StatusEvent(Status.REDIRECT_NOAUTH).writeExternal(output);
			new SaslChallenge().writeExternal(output);
			output.flush();

			if (driver instanceof fHTTPDSession) {
				driver.close();
				throw new fAuthenticationException(2);
			} else {
				if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix(toString())+"Accepted user without authentication - Subject="+driver.getSubject());
				return new SimpleServerLoginContext().login(driver, input, output);
			}
		}
		// FAIL is written before throwing so the waiting client receives a reply.
		if (!isMechanismEnabled(mech.getMechanismName())) {
			sendFail(output);
			throw new SaslException("SASL-"+mech.getMechanismName()+" not enabled");
		}
		
		// The comparison is exact and case-sensitive, so any other spelling of PLAIN takes the
		// SaslServer path.
		boolean simpleAuth=mech.getMechanismName().equals("PLAIN");
		String username;
		if (simpleAuth) {
			SagCredentials sagCreds=new SagCredentials();
			// The credentials object is filled from the driver first, and loginSaslPlain then adds
			// the username, password and any authorisation-ID.
			Util.extractDriverCredentials(sagCreds, driver);

			username=loginSaslPlain(input, output, sagCreds);
			// PASS is sent only after loginSaslPlain returns, because a failed check has already
			// sent FAIL and thrown.
			new StatusEvent(Status.PASS).writeExternal(output);
			new SaslChallenge().writeExternal(output);
			output.flush();
		} else {
			username=loginJavaAPI(mech.getMechanismName(), qualifiedReverseDns, input, output);
		}

		driver.setSubject(new fSubject(username.toLowerCase(), getRemoteAddress(driver), true));
		if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix(toString())+"Authenticated user="+username+" as "+driver.getSubject());
		return new fDefaultResponse(true);
	}
	
	/**
	 * Login using the Java API (SaslServer)
	 * @return String the login name
	 */
	private String loginJavaAPI(String mechanism, String qualifiedReverseDns, fEventInputStream input, fEventOutputStream output) throws IOException {
		// Directory support is required because CredentialsHandler reads passwords from the
		// adapter directory.
		if (!fAuthentication.isEnabledDirectory()) throw new SaslException("SASL-"+mechanism+" requires Directory support");
		
		SaslServer saslServer;
		CredentialsHandler handler=new CredentialsHandler();
		Map<String, Object> props=null;
		// Only DIGEST-MD5 receives a properties map carrying the realm; every other mechanism gets
		// null properties.
		if (mechanism.equalsIgnoreCase("DIGEST-MD5")) {
			props=new HashMap<String, Object>();
			props.put("com.sun.security.sasl.digest.realm", Defs.DIGESTMD5_REALM);
		}
		
		// Null means no installed factory supports the mechanism. FAIL is then sent before
		// throwing.
		saslServer=Sasl.createSaslServer(mechanism, "NirvanaSASL", qualifiedReverseDns, props, handler);
		if (saslServer==null) {
			sendFail(output);
			throw new SaslException("SASL-"+mechanism+" not supported");
		}

		try {
			// Each round reads one client challenge and evaluates it, with a null challenge
			// replaced by Defs.NULLMSG. It then replies MORE, or PASS once the server is complete,
			// followed by the server's challenge. An evaluation error sends FAIL and rethrows.
			while (!saslServer.isComplete()) {
				SaslChallenge clientChallenge=new SaslChallenge();
				clientChallenge.readExternal(input);
				
				if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix(toString())+"Received response="+(clientChallenge.getChallenge()==null ? null : clientChallenge.getChallenge().length+"/"+new String(clientChallenge.getChallenge())));
				byte[] rsp;
				try {
					rsp=saslServer.evaluateResponse(clientChallenge.getChallenge()==null?Defs.NULLMSG:clientChallenge.getChallenge());
				} catch (SaslException ex) {
					sendFail(output);
					throw ex;
				}

				if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix(toString())+"Sending challenge="+(rsp==null ? null : rsp.length+"/"+new String(rsp))+" - complete="+saslServer.isComplete());
				
				new StatusEvent(saslServer.isComplete() ? Status.PASS : Status.MORE).writeExternal(output);
				new SaslChallenge(rsp).writeExternal(output);
				output.flush();
			}
			
			// This is the authorisation-ID the server settled on, which CredentialsHandler allowed
			// to differ from the authenticated name only when alternative IDs are permitted.
			return saslServer.getAuthorizationID();
		} finally {
			// dispose runs on every exit, and its failure is only logged so it cannot replace the
			// login result or exception.
			try {
				saslServer.dispose();
			} catch (Throwable t) {
				fConstants.logger.log(debugPrefix(toString())+"Failed to dispose of "+saslServer.getClass().getName()+" for mech="+mechanism+" - "+t);
			}
		}
	}
	
	/**
	 * Keeps the status-then-challenge shape of every reply, with an empty challenge.
	 */
	private void sendFail(fEventOutputStream output) throws IOException {
		new StatusEvent(Status.FAIL).writeExternal(output);
		new SaslChallenge().writeExternal(output);
		output.flush();
	}
	
	/**
	 * Perform SASL PLAIN auth
	 * 
	 * @param input the driver's input stream
	 * @param output the driver's output stream
	 * @param credentials the credentials
	 * @return String the username
	 * @throws fAuthenticationException if an error occurs
	 * @throws IOException if an I/O error occurs
	 */
	private String loginSaslPlain(fEventInputStream input, fEventOutputStream output, SagCredentials credentials) throws fAuthenticationException, IOException {
		// PLAIN takes a single round: one client challenge in, and FAIL is sent out if processing
		// throws fAuthenticationException.
		SaslChallenge clientChallenge=new SaslChallenge();
		clientChallenge.readExternal(input);

		if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix(toString())+"Received PLAIN response="+clientChallenge.getChallenge().length);
		try {
			return processSaslPlainResponse(clientChallenge.getChallenge(), toString(), credentials);
		} catch (fAuthenticationException ex) {
			sendFail(output);
			throw ex;
		}
	}
	
	/**
	 * Process a SASL plain response, extracting the authorisation-ID,
	 * authentication-ID and password and return the username
	 * 
	 * @param bytes the SASL plain bytes
	 * @param length the length of the bytes
	 * @param prefix the prefix (for debugging)
	 * @param credentials the credentials - username/password/altid values will be set into this object
	 * @return String the username 
	 * @throws fAuthenticationException if a parse error occurs
	 * @throws IOException if an I/O error occurs
	 */
	private static String processSaslPlainResponse(byte[] bytes, int length, String prefix, SagCredentials credentials) throws fAuthenticationException, IOException {
		// The elements are, in order, the authorisation-ID, the authentication-ID and the
		// password, and an empty element arrives as null. For "\0alice\0pw" the result is null,
		// "alice", "pw", so the name returned by fAuthentication.authenticate is used. For
		// "bob\0alice\0pw" the result is "bob" only when alternative IDs are permitted.
		ArrayList<String> els=parseSaslPlainResponse(bytes, 0, length);
		String authId=els.get(0);
		String authcId=els.get(1);
		String password=els.get(2);
		if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix(prefix)+"Authenticating PLAIN username="+authcId+" - authorisation-ID="+authId+"/allowed="+ALT_AUTHID_PERMITTED);

		credentials.setUserName(authcId);
		credentials.setPassword(password==null?null:password.toCharArray());
		if (authId!=null) credentials.setExtendedProperty("SASL_AUTHORIZATION_ID", authId);
		// authcId is replaced by the name fAuthentication.authenticate returns, and the
		// authorisation-ID check below compares against that returned name.
		authcId=fAuthentication.authenticate(credentials);
		
		if (authId!=null && !authId.equals(authcId)) {
			if (!ALT_AUTHID_PERMITTED) 
				throw new fAuthenticationException("SASL-PLAIN authentication failed - rejecting alternative authorisation-ID="+authId+" for user="+authcId);
			
			if (fAuthConstants.sDebug) fConstants.logger.log(debugPrefix(prefix)+"authorisation-ID="+authId+" is acting identity for authentication-ID="+authcId);
			return authId;
		} 
		
		return authcId;
	}
	
	/**
	 * Process SASL plain response
	 * 
	 * @param bytes the bytes
	 * @param offset the offset into the byte array
	 * @param length the length
	 * @return {@link ArrayList} the elements
	 * @throws fAuthenticationException if an error occurs, e.g. invalid SASL plain response
	 */
	public static ArrayList<String> parseSaslPlainResponse(byte[] bytes, int offset, int length) throws fAuthenticationException {
		// Splits the range on every zero byte, so there is always one more element than NULs, and
		// exactly 3 are required. "a\0b" gives 2 elements and fails with "NULs=1", while "a\0b\0"
		// gives "a", "b" and null.
		ArrayList<String> els=new ArrayList<String>();
		int start=offset, end=offset+length;
		for (int x=offset; (x!=end); x++) {
			if (bytes[x]==0) {
				els.add(parseResponseElement(bytes, start, x));
				start=x+1;
			}
		}
		
		// the final element follows the last NUL
		els.add(parseResponseElement(bytes, start, end));

		if (els.size()!=3) throw new fAuthenticationException("Invalid SASL-Plain response - NULs="+(els.size()-1));
		return els;
	}
	
    /**
     * Processes a SaslPlain response and returns the username
     * 
     * @param bytes
     *            the SaslPlain response
     * @param credentials the credentials - this must not be null
     * @return String the username
     * @throws fAuthenticationException if a parse error occurs
     * @throws IOException if an I/O error occurs
     */
    public static String processSaslPlainResponse(byte[] bytes, SagCredentials credentials) throws fAuthenticationException, IOException {
        return processSaslPlainResponse(bytes, bytes.length, "", credentials);
    }

	private static String processSaslPlainResponse(byte[] bytes, String prefix, SagCredentials credentials) throws fAuthenticationException, IOException {
		return processSaslPlainResponse(bytes, bytes.length, prefix, credentials);
	}
	
	/**
	 * Process SASL plain response
	 * 
	 * @param bytes the bytes
	 * @return {@link ArrayList} the elements
	 * @throws fAuthenticationException if an error occurs, e.g. invalid SASL plain response
	 */
	public static ArrayList<String> parseSaslPlainResponse(byte[] bytes) throws fAuthenticationException {
		return parseSaslPlainResponse(bytes, 0, bytes.length);
	}
	
	private static String parseResponseElement(byte[] bytes, int begin, int end) {
		int length=end-begin;
		if (length==0) return null;
		// Decodes as UTF-8, the encoding SASL PLAIN specifies.
		return new String(bytes, begin, length, Charset.forName("UTF-8"));
	}
	
	private static boolean isMechanismEnabled(String mechanism) {
		// Matching ignores case, and a null list enables everything.
		if (ENABLED_MECHANISMS==null) return true;
		for (int x=0; (x!=ENABLED_MECHANISMS.length); x++) {
			if (mechanism.equalsIgnoreCase(ENABLED_MECHANISMS[x])) return true;
		}
		
		return false;
	}
	
	/**
	 * Get the first enabled mechanism from the array of specified mechanism names
	 * 
	 * @param mechs the mechanism names
	 * 
	 * @return the first enabled mechanism, or null if none of the mechanisms are enabled
	 */
	public static String getEnabledMechanism(String[] mechs) {
		// Returns the first enabled entry in the caller's order, not the configured order.
		for (int x=0; (x!=mechs.length); x++) {
			String mech=mechs[x];
			if (isMechanismEnabled(mech)) {
				return mech;
			}
		}
		
		return null;
	}
	
	private static String[] getEnabledMechanisms() {
		String mechs=fSystemConfiguration.getProperty("Nirvana.sasl.server.mechanisms");
		// An unset property means all mechanisms are enabled.
		if (mechs==null) return null;
		String[] enabled=mechs.split(",");
		for (int x=0; (x!=enabled.length); x++) enabled[x]=enabled[x].trim();
		// A blank value such as "" or " " splits into one empty element and is treated as unset.
		// "PLAIN, DIGEST-MD5" becomes "PLAIN" and "DIGEST-MD5" after trimming.
		if (enabled.length==1 && enabled[0].length()==0) return null;
		return enabled;
	}
}
