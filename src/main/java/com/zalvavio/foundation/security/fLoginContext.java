package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;

import java.io.IOException;

public interface fLoginContext {

	/** 
	 * Performs the login exchange for the given driver, interacting only with
	 *   the provided fEventInputStream and fEventOutputStream
	 * 
	 * @return the login response
	 * 
	 * @throws IOException 
	 * @throws fAuthenticationException
	 */
	public fLoginResponse login(fDriver driver, fEventInputStream eis, fEventOutputStream eos) throws IOException,fAuthenticationException;
	

}
