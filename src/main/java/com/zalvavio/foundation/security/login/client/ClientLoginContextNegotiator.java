package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.Constants;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;
import com.zalvavio.foundation.security.login.events.ConnectHeader;

import java.io.IOException;

/**
 * A login negotiator for the Nirvana client, communicates with the server
 * to find out what login context the server wants to use for the
 * authentication process
 *
 */
public class ClientLoginContextNegotiator extends AbstractClientLoginContext {
	/**
	 * The connect header the client will use to provide the protocol and
	 * protocol version to the server
	 */
	private final ConnectHeader connectHeader;
	/**
	 * The clients password
	 */
	private final String myPassword;

	/**
	 * Create a login negotiator for the client to identify and begin login
	 * protocol negotiation with the server
	 * 
	 * @param aConnectHeader
	 *        the connect header defining the protocol to use
	 * @param aUserName
	 *        the username
	 * @param aPassword
	 *        the password
	 * @param aPrincipalsList
	 *        the list of principals
	 */
	public ClientLoginContextNegotiator(ConnectHeader aConnectHeader, String aUserName
                                        , String aPassword,
                                        String[] aPrincipalsList) {
		super(aUserName, aPrincipalsList);
		connectHeader = aConnectHeader;
		myPassword = aPassword;
	}


	/**
	 * {@inheritDoc}
	 *
	 * @see com.zalvavio.foundation.security.login.client.AbstractClientLoginContext#login(fDriver, fEventInputStream, fEventOutputStream)
	 */
	@Override
	public fLoginResponse login(fDriver aDriver, fEventInputStream eArgs
                                , fEventOutputStream aEventOutputStream) throws IOException, fAuthenticationException {
		aEventOutputStream.write(Constants.UM_HEADER_START);
		connectHeader.writeExternal(aEventOutputStream);
		aEventOutputStream.flush();
		ConnectHeader lNirvanaHeader = new ConnectHeader();
		lNirvanaHeader.readExternal(eArgs);
		/*
		 * Check to see if the remote knows what we are talking about
		 */
		if (lNirvanaHeader.getSupportedReleases().contains(
				ReleaseIdentifiers.UNKNOWN)) {
			throw new fAuthenticationException(
					"Connected to an unsupported endpoint, we support releases " + connectHeader.getSupportedReleases() + " remote provided release " + lNirvanaHeader.getRemoteReleaseVersion());			
		}
		/*
		 * Check the connection point is actually an UM server
		 */
		if (lNirvanaHeader.getConnectionMode() != ConnectionMode.UM_SERVER) {
			throw new fAuthenticationException(
					"Connected to a unsupported endpoint, expected "
							+ ConnectionMode.UM_SERVER + " however it is "
							+ lNirvanaHeader.getConnectionMode());			
		}
		
		fLoginContext lLoginContext = null;
		switch (lNirvanaHeader.getAuthenticationMode()) {
			case NONE : {
				if(connectHeader.getAuthenticationMode() != AuthenticationMode.NONE){
					fConstants.logger.warn("Server does not support the authentication mode request : " + connectHeader.getAuthenticationMode());
				}				
				lLoginContext = new SimpleClientLoginContext(myUsername, myPrincipals); 
				break;
			}
			case SASL : {
				if(connectHeader.getAuthenticationMode() == AuthenticationMode.SASL){
					lLoginContext = new SASLClientLoginContext(myUsername, myPassword, myPrincipals);
				} else {
					throw new fAuthenticationException("Requested authentication mode " + connectHeader.getAuthenticationMode() + " is not supported by the server " + AuthenticationMode.SASL);
				}				
				break;
			}
			default : {
				throw new fAuthenticationException(
						"No mutually negotiated login protocol, please check client and server configuration");				
			}			
		}
		
		fLoginResponse lResponse = lLoginContext.login(aDriver, eArgs, aEventOutputStream);
		if(lResponse.authenticated()){
			return new ServerCompletedLoginResponse(lNirvanaHeader.getSupportedReleases().get(0), lNirvanaHeader.getConnectionMode(), lNirvanaHeader.getRemoteReleaseVersion());
		}
		return lResponse;
			
	}

}
