// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import com.zalvavio.nirvana.client.nConsumeEvent;

import java.io.Serializable;

/**
 * One window of a queue browse: the events, the last EID looked at, and whether more follow.
 */
public final class PeekResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final nConsumeEvent[] events;
    public final long lastEID;
    public final boolean more;

    public PeekResult(nConsumeEvent[] events, long lastEID, boolean more)
    {
        this.events = events;
        this.lastEID = lastEID;
        this.more = more;
    }
}
