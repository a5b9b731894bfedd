// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.Serializable;

/**
 * A release of the client library or the realm server: its version ("major.minor") and its
 * protocol number (higher is newer).
 */
public class ReleaseIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myVersion;
    private final int myProtocol;

    public ReleaseIdentifier(String version, int protocol)
    {
        myVersion = version;
        myProtocol = protocol;
    }

    /** The identifier of one of the foundation's known releases. */
    public static ReleaseIdentifier of(ReleaseIdentifiers release)
    {
        com.zalvavio.foundation.security.login.ReleaseIdentifier id = release.getReleaseIdentifier();
        return new ReleaseIdentifier(id.getMajor() + "." + id.getMinor(), id.getProtocol());
    }

    public String getReleaseVersion()
    {
        return myVersion;
    }

    public int getProtocol()
    {
        return myProtocol;
    }

    @Override
    public String toString()
    {
        return myVersion + " (protocol " + myProtocol + ")";
    }
}
