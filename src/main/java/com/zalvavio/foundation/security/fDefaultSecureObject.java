package com.zalvavio.foundation.security;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

/**
 * The rights every secured object starts with: its super users, who are exempt from
 * authentication and hold every right. The default super user is the account that runs this
 * process, on this host.
 */
public final class fDefaultSecureObject {
    private static final fSubject sDefaultSuperUser = new fSubject(System.getProperty("user.name"), localHostName());
    private static final List<fSubject> sSuperUsers = Collections.singletonList(sDefaultSuperUser);

    private fDefaultSecureObject() {
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static fSubject getDefaultSuperUser() {
        return sDefaultSuperUser;
    }

    public static Iterable<fSubject> getSuperUsers() {
        return sSuperUsers;
    }
}
