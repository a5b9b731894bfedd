// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;

/**
 * A session for administering a realm; the admin API (nRealmNode) works through one.
 */
public class nAdminSession extends nSession
{
    nAdminSession(nSessionAttributes attributes, String user)
    {
        super(attributes, user, null);
    }

    /** The realm's diagnostics of one kind: 5 channels, 6 environment (key=value lines), 7 threads, 8 cluster. */
    public String diagnosticRequest(int code) throws com.zalvavio.nirvana.client.nBaseClientException
    {
        return (String) call(com.zalvavio.nirvana.base.wire.DiagOps.DIAGNOSTIC, code);
    }
}
