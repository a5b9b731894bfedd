// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * What a client tells the realm about itself when its session opens.
 */
public final class ClientDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The protocol of the address the client connected through (nsp...). */
    public final String protocol;
    /** The client's language and its version ("Java 17.0.9"). */
    public final String language;
    public final String osName;
    /** The client library's release protocol number. */
    public final String buildNumber;
    /** The name the session was given (nSessionAttributes.setName), or null. */
    public final String sessionName;

    public ClientDetails(String protocol, String language, String osName, String buildNumber, String sessionName)
    {
        this.protocol = protocol;
        this.language = language;
        this.osName = osName;
        this.buildNumber = buildNumber;
        this.sessionName = sessionName;
    }
}
