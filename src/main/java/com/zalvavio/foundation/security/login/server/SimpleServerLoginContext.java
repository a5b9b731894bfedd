/*
 * Performs the simple login. It reads the client's subject, replaces the host part of each
 * principal with the name resolved from the remote address, decides whether the subject counts as
 * authenticated, writes that result to the client and stores the subject on the driver.
 * Credentials are checked through fAuthentication.authenticate only when the static switch is on.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.IOException;

public class SimpleServerLoginContext extends AbstractServerLoginContext
{
	/**
	 * Read once when the class loads, from system configuration, with a default of false; a
	 * non-default value is logged at info level.
	 */
	private static final boolean simpleAuthenticationEnabled = loadSimpleAuthenticationEnabled();
	
	private static boolean loadSimpleAuthenticationEnabled()
	{
		final boolean defaultFlag = false;
		final boolean simpleAuthFlag = fSystemConfiguration.getBoolean("com.zallador.um.server.authentication.simpleAuthenticationEnabled", defaultFlag);
		if (simpleAuthFlag != defaultFlag && fConstants.logger.isInfoEnabled())
		{
			fConstants.logger.info("Simple authentication enable flag set to : '" + simpleAuthFlag + "'");
		}
		return simpleAuthFlag;
	}
	
	@Override
	public fLoginResponse login(fDriver myDriver, fEventInputStream inputStream, fEventOutputStream outputStream)
			throws IOException, fAuthenticationException
	{   
		fSubject sub = new fSubject();
		sub.readExternal(inputStream);

		Vector clientPrincipals = sub.getPrincipals();
		Vector principals;
        // With client authentication the list starts from the principals of the driver's subject
        // and the client's principals are added to them; without it the list starts empty.
        if(myDriver.isRequireClientAuth()) {
            if(myDriver.getSubject()==null) {
                throw new fAuthenticationException("We require a subject from the client authentication, an issue occured and we were unable to create it.");
            }
            principals=myDriver.getSubject().getPrincipals();
        } else {
             principals = new Vector();
        }

		// Update domain portion of subject principals
		String host = null;
		int idx;
		for (int i = 0; i < clientPrincipals.size(); i++)
		{
			Object obj = clientPrincipals.elementAt(i);
			fPrincipal p = (fPrincipal) obj;
			String name = p.getName();
			// Each client principal must have the form user@host. The part after the first @ is
			// replaced by the reverse-DNS name of the remote address, which is resolved once when
			// first needed; e.g. guest@anything becomes guest@ followed by that name.
			idx = name.indexOf("@");
			if (idx < 0)
				throw new fAuthenticationException("The client principal name is not in the expected user@host format.");
			if (host == null)
				host = fReverseDNSUtility.resolveAddress(getRemoteAddress(myDriver));
			principals.add(new fPrincipal(name.substring(0, idx) + "@" + host));
		}

		// The subject starts out authenticated; the block below may replace it.
		sub = new fSubject(principals,true);
		// Under mandatory authentication, a non-exempt subject is either checked through
		// fAuthentication, whose returned identity becomes the new subject, or, without client
		// authentication, marked unauthenticated. With client authentication and the switch off,
		// it stays authenticated.
		if (fAuthentication.authenticationMandatory && fAuthentication.isNotExempt(sub))
		{
			if (simpleAuthenticationEnabled) {
				final SagCredentials creds = new SagCredentials();
				Util.extractDriverCredentials(creds, myDriver);
				creds.setUserName(sub.getUser());
				final String authzid = fAuthentication.authenticate(creds);
				if (host == null)
					host = fReverseDNSUtility.resolveAddress(getRemoteAddress(myDriver));
				sub = new fSubject(authzid, host, true);
			} else if(!myDriver.isRequireClientAuth()) {
				sub = new fSubject(principals, false);
			}
		}
		// The result is written and flushed to the client before the subject is stored on the
		// driver.
		fDefaultResponse response = new fDefaultResponse(sub.isAuthenticated());    
		outputStream.writeExternalable(response);
		outputStream.flush();
		myDriver.setSubject(sub);
		// If we get this far then all is good, we can continue
		return response;
	}
}
