package com.zalvavio.foundation.drivers.http;

import java.security.SecureRandom;

/**
 * Names the session cookies of this process's HTTP interfaces, so that the cookies of two servers
 * on one host do not collide in a browser.
 */
public final class fCookieGenerator
{
    private static final long sInterfaceIdentifier = new SecureRandom().nextInt() & 0x7FFFFFFFL;

    private fCookieGenerator()
    {
    }

    /**
     * @return a positive number, drawn once per process
     */
    public static long getInterfaceIdentifier()
    {
        return sInterfaceIdentifier;
    }
}
