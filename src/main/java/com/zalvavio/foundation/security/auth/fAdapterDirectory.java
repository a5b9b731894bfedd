package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * The user directory the server authenticates against when authentication is enabled without a
 * JAAS key. It delegates to the {@link fLookupAdapter} named by the property
 * {@code Nirvana.directory.provider} (a class name; default {@link fLDAPAdapter}), which is made
 * on first use. If it cannot be made, every lookup fails with a NamingException and the next
 * lookup tries again.
 */
public final class fAdapterDirectory {
    private static final fAdapterDirectory sInstance = new fAdapterDirectory();

    private final String myProvider = fSystemConfiguration.getProperty("Nirvana.directory.provider", fLDAPAdapter.class.getName());
    private fLookupAdapter myAdapter;

    private fAdapterDirectory() {
    }

    public static fAdapterDirectory getInstance() {
        return sInstance;
    }

    private synchronized fLookupAdapter getAdapter() throws NamingException {
        if (myAdapter == null) {
            try {
                myAdapter = Class.forName(myProvider).asSubclass(fLookupAdapter.class).getDeclaredConstructor().newInstance();
            } catch (Exception | LinkageError e) {
                Throwable cause = (e instanceof java.lang.reflect.InvocationTargetException) ? e.getCause() : e;
                fConstants.logger.error("Directory: failed to create adapter " + myProvider + " - " + cause);
                NamingException ne = new NamingException("Directory adapter " + myProvider + " unavailable - " + cause);
                ne.setRootCause(cause);
                throw ne;
            }
        }
        return myAdapter;
    }

    /**
     * @return the named attribute of the user's entry, or null if the user or attribute is not found
     */
    public fAttribute lookup(String user, String attributeID) throws NamingException, IOException {
        return getAdapter().lookup(user, attributeID);
    }

    /**
     * @return true if the password is the user's
     */
    public boolean verifyPassword(String user, String password) throws NamingException, IOException {
        return getAdapter().verifyPassword(user, password);
    }

    @Override
    public String toString() {
        return "fAdapterDirectory[" + myProvider + "]";
    }
}
