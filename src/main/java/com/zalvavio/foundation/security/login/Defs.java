package com.zalvavio.foundation.security.login;

import java.net.InetAddress;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * Definitions and helpers shared by the SASL and JAAS logins.
 */
public final class Defs {
    /**
     * The realm the DIGEST-MD5 server offers.
     */
    public static final String DIGESTMD5_REALM = "NirvanaSASL";

    /**
     * The empty message: the first challenge a SASL client with an initial response evaluates,
     * and what a SASL server evaluates when the client sent none.
     */
    public static final byte[] NULLMSG = new byte[0];

    private Defs() {
    }

    /**
     * Describes a JAAS login for the debug log: the user presented and the principals of the
     * resulting subject.
     *
     * @param lc the login context, after login
     * @param username the user name that was presented
     * @return the description
     */
    public static String JAASLoginContext2String(LoginContext lc, String username) {
        StringBuilder sb = new StringBuilder("JAAS-LoginContext: username=").append(username);
        Subject subject = lc.getSubject();
        if (subject == null) {
            return sb.append(", no subject").toString();
        }
        sb.append(", principals=[");
        boolean first = true;
        for (Principal p : subject.getPrincipals()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(p.getClass().getSimpleName()).append(':').append(p.getName());
            first = false;
        }
        return sb.append(']').toString();
    }

    /**
     * Maps a host name that denotes this machine to one name, so both ends of a local connection
     * name the server alike in the SASL exchange (the DIGEST-MD5 digest-uri). A host that resolves
     * to a loopback or wildcard address, or to one of this machine's own names or addresses, gives
     * the canonical name of this machine; any other host (or one that does not resolve) gives the
     * default.
     *
     * @param host the host to check
     * @param defaultName what to return when the host is not this machine
     * @return the canonical local name, or defaultName
     */
    public static String checkAgainstLocalHostNames(String host, String defaultName) {
        if (host == null) {
            return defaultName;
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.equals(local)) {
                    return local.getCanonicalHostName();
                }
            }
            if (host.equalsIgnoreCase(local.getHostName()) || host.equalsIgnoreCase(local.getCanonicalHostName())) {
                return local.getCanonicalHostName();
            }
        } catch (Exception e) {
            // a host that cannot be resolved is not this machine
        }
        return defaultName;
    }
}
