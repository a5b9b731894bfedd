package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the JVM's proxy authentication requests with fixed credentials.
 */
final class fDefaultAuthenticator extends Authenticator
{
    private final PasswordAuthentication myCredentials;

    private fDefaultAuthenticator(String user, char[] password)
    {
        myCredentials = new PasswordAuthentication(user, password);
    }

    /**
     * Installs the credentials as the JVM's default authenticator, for proxies only.
     *
     * @param userAndPassword {@code user:password}
     * @throws IllegalArgumentException if the value has no ':'
     */
    static void setAuthenticator(String userAndPassword)
    {
        int colon = userAndPassword.indexOf(':');
        if (colon < 0)
        {
            throw new IllegalArgumentException("Proxy credentials must be given as user:password");
        }
        Authenticator.setDefault(new fDefaultAuthenticator(userAndPassword.substring(0, colon),
                userAndPassword.substring(colon + 1).toCharArray()));
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        return getRequestorType() == RequestorType.PROXY ? myCredentials : null;
    }
}
