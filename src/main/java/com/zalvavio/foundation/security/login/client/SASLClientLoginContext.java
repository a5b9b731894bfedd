package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.auth.fSAGInternalUserRepositoryAdapter;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.login.Defs;
import com.zalvavio.foundation.security.login.Status;
import com.zalvavio.foundation.security.login.events.sasl.SaslChallenge;
import com.zalvavio.foundation.security.login.events.sasl.SaslMechanism;
import com.zalvavio.foundation.security.login.events.sasl.StatusEvent;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * The SASL client login context
 *
 */
public class SASLClientLoginContext extends AbstractClientLoginContext {
	private static final String[] MECHPREFS = {
		"PLAIN",
		"CRAM-MD5",
		"DIGEST-MD5",
		"EXTERNAL"
	};
	
	
	/**
	 * Flag to determine if we should reverse resolve the hostname used by the client and compare against a list of recognised
	 * localhost aliases
	 */
	private static boolean SASL_LOCALHOST_REVERSE_RESOLVE = Boolean.parseBoolean(System.getProperty("Nirvana.sasl.client.localhostResolve", "True"));
	/**
	 * Override the preferences with a user supplied mechanism e.g. PLAIN
	 */
	private static String MECH_OVERRIDE = fSystemConfiguration.getProperty("Nirvana.sasl.client.mechanism");
	
	/**
	 * An external caller can set the preference, usually the client should only use this API
	 * @param mechOverride
	 */
	static void setMechOverride(String mechOverride) {
		MECH_OVERRIDE = mechOverride;
	}

	/**
	 * Pre-hash the password when the mechanism is CRAM-MD5 or DIGEST-MD5
	 */
	 private static boolean PASSWORD_PREHASH = fSystemConfiguration.getBoolean("Nirvana.sasl.client.enablePrehash", false);
	 
	 /**
	  * An external caller can set the preference, usually the client should only use this API
	  * @param prehash
	  */
	 public static void setPasswordPrehash(boolean prehash) {
		PASSWORD_PREHASH = prehash;
	}
	 
	/**
	 * The hash type to use when pre-hashing the password
	 */
    private static final String HASH_TYPE = fSystemConfiguration.getProperty("Nirvana.sasl.client.prehashtype");
	/**
	 * Credentials holding object
	 */
	final CredentialsHolder creds;
	/**
	 * Flag to show the required auth type is a CRAM/DIGEST
	 */
	private boolean isCramOrDigest = false;
	/**
	 * The result of the login
	 */
	private fLoginResponse response = null;

    private static String debugPrefix(SASLClientLoginContext context){
        return "SASL-ClientLoginContext/" + context + ": [debug] ";
    }
    /**
     * Create an instance of the SASL login context for the client, sets the expected subject principals users password
     * for a given SASL service
     * @param username the user name to login with
     * @param password the password to use to login with
     * @param principals the different classes of authentication available
     */
	public SASLClientLoginContext(String username, String password, String[] principals) {
		super(username, principals);
		this.creds = new CredentialsHolder(password, this);
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.zalvavio.foundation.security.login.client.AbstractClientLoginContext#login(fDriver, fEventInputStream, fEventOutputStream)
	 */
	@Override
	public fLoginResponse login(fDriver driver, fEventInputStream eiArgs, fEventOutputStream eoArgs) throws IOException, fAuthenticationException {
		
		updateSubject(driver);
		
		if (fAuthConstants.sDebug) {
			fConstants.logger.log(debugPrefix(this) + "Authenticating user=" + myUsername + " - driver=" + (driver == null ? null : driver.getClass().getName()));
		}
			
		try {
			doLogin(driver, eiArgs, eoArgs);
		} catch (Exception e) {
			if (fAuthConstants.sDebug) {
				fConstants.logger.log(debugPrefix(this) + "SASL negotiation failed - " + e);
			}
			if (e instanceof fAuthenticationException) {
				throw (fAuthenticationException) e;
			} else if (e instanceof IOException) {
				throw new fAuthenticationException("SASL-Authentication failed with driver=" + (driver == null ? null : driver.getClass().getName()), e);
			} else {
				throw new fAuthenticationException(e);
			}
		}	

		return this.response;
		
	}
	
	/**
	 * Internal login implementation
	 * @param driver the driver being used to authenticate
	 * @param eiArgs the input stream to and from the server
	 * @param eoArgs the output stream to and from the server
	 * @throws IOException
	 * @throws fAuthenticationException
	 * @throws SaslException
	 */
	void doLogin(fDriver driver, fEventInputStream eiArgs, fEventOutputStream eoArgs) throws IOException, fAuthenticationException {
		final String[] mechs = (MECH_OVERRIDE == null ? MECHPREFS : new String[] { MECH_OVERRIDE });
			
		String protocol = "NirvanaSASL";
        String digestURI = driver.getConnectionDetails().getHost();
        if(SASL_LOCALHOST_REVERSE_RESOLVE) {
            digestURI = Defs.checkAgainstLocalHostNames(digestURI, digestURI);
        }
        
        fConstants.logger.debug(debugPrefix(this) + "client using Digest URI for server: " + digestURI);
		
		SaslClient client = null;
		for (String mech : mechs) {
			isCramOrDigest= mech.equalsIgnoreCase("DIGEST-MD5") || mech.equalsIgnoreCase("CRAM-MD5"); 
			client = Sasl.createSaslClient(new String[] { mech }, null, protocol, digestURI, null, creds);
			if (client != null) {
				break;
			}
		}
		
		if (client == null) {
			throw new SaslException("Failed to create SASL client for mechs=" + Arrays.asList(mechs) + ", proto=" + protocol);
		}
		
		final StatusEvent state = new StatusEvent(Status.MORE);		
		try {
			byte[] msg = null;
			if (client.hasInitialResponse()) {
				msg = processChallenge(Defs.NULLMSG, client, state);
			}
			new SaslMechanism(client.getMechanismName()).writeExternal(eoArgs);				
			eoArgs.flush();
		
			while (state.getStatus() == Status.MORE) {
				msg = processChallengeResponse(msg, state, client, driver, eiArgs, eoArgs);				
			}				
		} finally {
			try {
				client.dispose();
			} catch (Throwable t) {
				fConstants.logger.log(debugPrefix(this) + "Failed to dispose of " + client.getClass().getName() + " for mech=" + client.getMechanismName() + " - " + t);
			}
		}
		if (state.getStatus() != Status.PASS && state.getStatus() != Status.REDIRECT_NOAUTH) {
			throw new fAuthenticationException("Authentication failed during SASL-" + client.getMechanismName() + " for user=" + myUsername);
		}
		if (state.getStatus() == Status.PASS) {
			this.response = new fDefaultResponse(true);
		}
	}

	private byte[] processChallengeResponse(byte[] msg, StatusEvent state, SaslClient client, fDriver driver, fEventInputStream eiArgs, fEventOutputStream eoArgs) throws IOException, fAuthenticationException {
		if (!client.isComplete() || (msg != null)) {
			new SaslChallenge(msg).writeExternal(eoArgs);
			eoArgs.flush();
		}
		
		//process the response from the server
		state.readExternal(eiArgs);
		
		switch (state.getStatus()) {
			case MORE :
				return processChallenge(readChallenge(eiArgs, state), client, state);
			case REDIRECT_NOAUTH :
				readChallenge(eiArgs, state);
				//redirect
				if (driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp || driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps) {
					throw new fAuthenticationException(1);
				}

				this.response = new SimpleClientLoginContext(this.myUsername, this.myPrincipals).login(driver, eiArgs, eoArgs);
				return null;
			case PASS :
				byte[] remnant = readChallenge(eiArgs, state);
				remnant = processChallenge(remnant, client, state); // complete the challenge exchange one way or another
				if (remnant != null) {
					throw new SaslException("Protocol out of sync during SASL-" + client.getMechanismName() + " for user=" + myUsername + " - " + new String(remnant));
				}
				return null;
			default :
				throw new fAuthenticationException("Authentication failed during SASL-" + client.getMechanismName() + " for user=" + myUsername);
		}
		
	}

	private byte[] processChallenge(byte[] msg, SaslClient client, StatusEvent e) throws SaslException {
		byte[] sendBack = null;
		if (msg != null) {
			sendBack = client.evaluateChallenge(msg);
		}
				
		if (fAuthConstants.sDebug) {
			// the response may carry credentials, so only its length is logged
			fConstants.logger.log(debugPrefix(this) + "Constructed response=" + (sendBack == null ? null : sendBack.length + "/<hidden>") + " - state=" + e.getStatus() + ", complete=" + client.isComplete());
		}
		
		return sendBack;
	}

	private byte[] readChallenge(fEventInputStream eiArgs, StatusEvent e) throws IOException {
		SaslChallenge challenge = new SaslChallenge();		
		challenge.readExternal(eiArgs);
		byte[] msg = challenge.getChallenge();
		if (fAuthConstants.sDebug) {
			fConstants.logger.log(debugPrefix(this) + "Received challenge=" + ( msg == null ? null : msg.length + "/" + new String(msg) ) + " - state=" + e.getStatus());
		}
		return msg;
	}
	
	/**
	 * Small UM specific holder for login credentials, also sets the correct
	 * password type if mech type is CRAM/DIGEST and pre-hash request is true.
	 *
	 */
	class CredentialsHolder implements CallbackHandler {
		final String password;
		private final SASLClientLoginContext loginContext;
		
		CredentialsHolder(String password, SASLClientLoginContext loginContext) {
			this.password = password;
			this.loginContext = loginContext;
		}
		
		@Override
		public void handle(Callback[] callbacks) {
			for (Callback c : callbacks) {
				if (fAuthConstants.sDebug) {
					fConstants.logger.log(debugPrefix(loginContext) + "Callback=" + c + "/" + callbacks.length);
				}
				
				if (c instanceof NameCallback) {
					final NameCallback ncb = (NameCallback) c;
					
					if (fAuthConstants.sDebug) {
						fConstants.logger.log(debugPrefix(loginContext) + "NameCallback: Default=" + ncb.getDefaultName() + ", Current=" + ncb.getName());
					}
					
					ncb.setName(loginContext.myUsername);
				} else if (c instanceof PasswordCallback) {
					final PasswordCallback pcb = (PasswordCallback) c;
					if (isCramOrDigest && PASSWORD_PREHASH) {
						pcb.setPassword(fSAGInternalUserRepositoryAdapter.hashedPassword(loginContext.myUsername, password, HASH_TYPE).toCharArray());
					} else {
						pcb.setPassword(password.toCharArray());
					}
				} else if (c instanceof RealmCallback) {
					final RealmCallback rcb = (RealmCallback) c;
					if (fAuthConstants.sDebug) {
						fConstants.logger.log(debugPrefix(loginContext) + "RealmCallback: " + rcb.getPrompt() + " Default=" + rcb.getDefaultText() + ", Current=" + rcb.getText());						
					}
					
					rcb.setText(rcb.getDefaultText());
					
				} else if (c instanceof RealmChoiceCallback) {
					final RealmChoiceCallback rccb = (RealmChoiceCallback) c;
					if (fAuthConstants.sDebug) {
						fConstants.logger.log(debugPrefix(loginContext) + "RealmChoiceCallback: " + rccb.getPrompt() + " Choices=" + Arrays.asList(rccb.getChoices()) + "/Default=" + rccb.getDefaultChoice() + ", Selected=" + Collections.singletonList(rccb.getSelectedIndexes()) + "/allowmult=" + rccb.allowMultipleSelections());
					}
					
					rccb.setSelectedIndex(rccb.getDefaultChoice());
				}
			}
		}
	}
}
