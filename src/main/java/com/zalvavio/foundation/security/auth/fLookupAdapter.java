package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public abstract class fLookupAdapter
{
	
	
	/**
	 * <p>
	 * Flag indicating whether the username/password validation should be
	 * done using a bind operation (default: no).
	 * </p>
	 * <p>
	 * A "true" value here indicates that a "bind" operation should be used to
	 * verify the username/password and 'false' means that it should be done
	 * using a 'lookup' operation only.
	 * </p>
	 */
	private final boolean VALIDATE_WITH_BIND = "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.directory.bind", "N"));
	
	
	
	public abstract List<fAttribute> lookup(String user, List<String> attrIds) throws NamingException,IOException;

	/**
     * Bind-based validation of the supplied user and password.
     * 
     * <p>
     * This base implementation always rejects the credentials.
     * </p>
	 * @param  user
	 * @param  password
	 * @return <b>false</b>
	 * @throws NamingException
 	 * @throws IOException
	 */
	boolean validateWithBind(String user, String password) throws NamingException, IOException
	{
		return false;
	}

	/**
	 * Will perform a lookup of the password for the specified user and compare it to the provided
	 * password argument.
	 * 
	 * @return <b>true</b> if the password was found to match
	 * <p>
	 * <b>false</b> otherwise
	 * </p>
	 * @param  user
	 * @param  password
	 * @throws NamingException
 	 * @throws IOException
	 */
	public boolean verifyPassword(String user, String password)
	throws NamingException,IOException {
        if (VALIDATE_WITH_BIND)
            return validateWithBind(user, password);

        else {
            boolean verified = false;
            List<String> ids = new ArrayList<String>();
            ids.add("PASSWORD");
            List<fAttribute> lookups = lookup(user, ids);
            if (lookups == null || lookups.size() == 0)
                return verified;

            Object pw = null;
            if (lookups.size() == 0)
                pw = null;
            else
                pw = lookups.get(0).getValue();

            if (pw instanceof char[])
                pw = new String((char[]) pw);
            else if (pw instanceof byte[])
                pw = new String((byte[]) pw);

            if (password == null || password.length() == 0) {
                verified = pw == null
                        ? false
                        : (pw instanceof String && ((String) pw).length() == 0);
            }

            else
                verified = password.equals(pw);

            return verified;
        }
	}
	
	/**
	 * Will lookup a single attribute in an entry
	 * @param  user
	 * @param  attributeID
	 * @return Attribute
	 * @throws NamingException
 	 * @throws IOException
	 */
	public final fAttribute lookup(String user, String attributeID)
	throws NamingException,IOException
	{
		List<String> ids = new ArrayList<String>();
		ids.add(attributeID);
		List<fAttribute> lookups = lookup(user,ids);
		if (lookups == null || lookups.size() == 0)
			return null;
		
		return lookups.get(0);
	}
	
	protected fLookupAdapter() {
	    if (fAuthConstants.sDebug)
	        fConstants.logger.log("Directory=" + this.getClass().getName()
	                + " instantiated with validation method=" + (VALIDATE_WITH_BIND? "Bind" : "Lookup"));
	}

	/**
	 * Shutdown any connections to the directory (optional).
	 */
	public void shutdown() {
	}
}
