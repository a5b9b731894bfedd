package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

import java.net.InetAddress;

/**
 * The base of the client login contexts: the user name and the extra principals the client logs
 * in with. A missing or empty user name stands for the account that runs this process.
 */
public abstract class AbstractClientLoginContext implements fLoginContext {
    protected final String myUsername;
    protected final String[] myPrincipals;

    /**
     * @param username the user, or null/empty for the account running this process
     * @param principals extra principals ({@code user} or {@code user@host}), or null
     */
    protected AbstractClientLoginContext(String username, String[] principals) {
        myUsername = (username == null || username.isEmpty()) ? System.getProperty("user.name") : username;
        myPrincipals = principals == null ? null : principals.clone();
    }

    /**
     * Builds the subject this client presents, sets it on the driver and returns it. Its
     * principals are the user and then each extra principal, all as {@code name@host}: a name
     * without a host gets this machine's name (the server replaces the host part with the one it
     * sees the connection come from).
     *
     * @param driver the driver being logged in
     * @return the subject
     */
    protected fSubject updateSubject(fDriver driver) {
        String host = localHostName();
        Vector<fPrincipal> principals = new Vector<>();
        principals.add(new fPrincipal(withHost(myUsername, host)));
        if (myPrincipals != null) {
            for (String principal : myPrincipals) {
                principals.add(new fPrincipal(withHost(principal, host)));
            }
        }
        fSubject subject = new fSubject(principals, false);
        driver.setSubject(subject);
        return subject;
    }

    private static String withHost(String name, String host) {
        return name.indexOf('@') < 0 ? name + "@" + host : name;
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
