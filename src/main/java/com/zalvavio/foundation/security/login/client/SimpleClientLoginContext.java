package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;

/**
 * Provides the simple or default login protocol, which sends the subject
 * to the server and reads back its response.
 *
 */

public class SimpleClientLoginContext extends AbstractClientLoginContext {	
	
	/**
	 * Create an instance of the simple client login context, will intialise
	 * the parameters of the instance to the supplied information
	 * @param username the username to authenticate with
	 * @param principals the different subjects defined for the user
	 */
	public SimpleClientLoginContext(String username, String[] principals) {
		super(username, principals);
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.zalvavio.foundation.security.login.client.AbstractClientLoginContext#login(fDriver, fEventInputStream, fEventOutputStream)
	 */
	@Override
	public fLoginResponse login(fDriver driver, fEventInputStream eiArgs, fEventOutputStream eoArgs) throws IOException, fAuthenticationException {
		fSubject subject = updateSubject(driver);
		
		if (fConstants.logger.isDebugEnabled()) {
			fConstants.logger.debug("Security: " + this.getClass().getSimpleName() + " Sending subject request to the server - " + subject);
		}
		
		subject.writeExternal(eoArgs);
		eoArgs.flush();
		fDefaultResponse response = new fDefaultResponse();
		response.readExternal(eiArgs);
		
		if (fConstants.logger.isDebugEnabled()) {
			fConstants.logger.debug("Security: Server response : Authenticated = " + response.authenticated());
		}
		
		if (response.authenticated()) {
			return response;
		}			
		throw new fAuthenticationException("Authentication failed with driver=" + driver.getClass().getName() + " server reject the authorization request");
	}

	

}
