// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * What the realm tells a client when its session opens.
 */
public final class SessionInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String realmName;
    public final String releaseVersion;
    public final int protocol;
    public final boolean authorised;

    public SessionInfo(String realmName, String releaseVersion, int protocol, boolean authorised)
    {
        this.realmName = realmName;
        this.releaseVersion = releaseVersion;
        this.protocol = protocol;
        this.authorised = authorised;
    }
}
