// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ConnectionInfo;

/**
 * A connection to the realm: who made it, how, and what the client said of itself.
 */
public class nConnectionDetails
{
    final ConnectionInfo myInfo;

    nConnectionDetails(ConnectionInfo info)
    {
        myInfo = info;
    }

    /** The connection's subjects; the first is user@host. */
    public String[] getSubject()
    {
        return new String[] { myInfo.subject };
    }

    public String getRealmName()
    {
        return myInfo.realmName;
    }

    /** The protocol the client connected with (nsp...). */
    public String getProtocol()
    {
        return myInfo.client == null ? null : myInfo.client.protocol;
    }

    /** The realm's id of the connection. */
    public String getId()
    {
        return myInfo.id;
    }

    /** The client's language and its version. */
    public String getLanguageVersion()
    {
        return myInfo.client == null ? null : myInfo.client.language;
    }

    public String getOSName()
    {
        return myInfo.client == null ? null : myInfo.client.osName;
    }

    public String getBuildNumber()
    {
        return myInfo.client == null ? null : myInfo.client.buildNumber;
    }

    /** The name the client gave its session, or null. */
    public String getSessionName()
    {
        return myInfo.client == null ? null : myInfo.client.sessionName;
    }
}
