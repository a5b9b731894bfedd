/*
 * Works out the client address that server-side login contexts record for an authenticated
 * connection, and holds the connection validator those contexts share through its setter and
 * getter. The address comes from the HTTP session or shared-memory protocol where that applies,
 * and otherwise from the driver's connection ID.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fConnectionValidator;
import com.zalvavio.foundation.security.fLoginContext;

public abstract class AbstractServerLoginContext implements fLoginContext {

	private fConnectionValidator myValidator;

	public void setConnectionValidator(fConnectionValidator validator) {
		this.myValidator = validator;
	}

	public fConnectionValidator getConnectionValidator() {
		return myValidator;
	}
	
	/**
	 * Derives the remote connection address
	 * 
	 * @param driver the remote connection to be derived
	 * @return connection remote address
	 * @throws fAuthenticationException if the connection ID is invalid (i.e. parsing fails) for the specified driver
	 */
	String getRemoteAddress(fDriver driver) throws fAuthenticationException {
		String remoteAddress = null;
		// Both HTTP protocol identifiers are cast to fHTTPDSession, so any driver reporting them
		// must implement that type.
		if (driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp || driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps) {
			remoteAddress = ((fHTTPDSession) driver).getClientHost();
		} else if (driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.shm) {
			remoteAddress = "localhost";
		}
		
		if (remoteAddress == null || remoteAddress.equalsIgnoreCase("unknown")) {
			String id = driver.getId();
			int index = id.lastIndexOf(":");
			if (index == -1) {
				throw new fAuthenticationException("Authentication failed on remote address, connection ID was: " + id);
			} else {
				remoteAddress = id.substring(0, index);
			}
		}

		return remoteAddress;
	}
}
