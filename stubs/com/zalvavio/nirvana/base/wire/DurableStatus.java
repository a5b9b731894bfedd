// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * A durable's settings and state as the realm reports them.
 */
public final class DurableStatus implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String channel;
    public final String name;
    /** "Named", "Shared" or "Serial". */
    public final String type;
    public final String selector;
    public final long uniqueId;
    /** Events of the channel the durable has not had acknowledged yet. */
    public final long outstanding;
    /** Events delivered to a consumer and not acknowledged yet. */
    public final long inFlight;
    /** Bytes of the outstanding events. */
    public final long storeSize;
    /** Highest EID acknowledged, -1 when none. */
    public final long lastEID;
    /** Last delivery to a consumer (or creation) and last event stored, epoch ms. */
    public final long lastReadTime;
    public final long lastWriteTime;

    public DurableStatus(String channel, String name, String type, String selector, long uniqueId, long outstanding,
            long inFlight, long storeSize, long lastEID, long lastReadTime, long lastWriteTime)
    {
        this.channel = channel;
        this.name = name;
        this.type = type;
        this.selector = selector;
        this.uniqueId = uniqueId;
        this.outstanding = outstanding;
        this.inFlight = inFlight;
        this.storeSize = storeSize;
        this.lastEID = lastEID;
        this.lastReadTime = lastReadTime;
        this.lastWriteTime = lastWriteTime;
    }
}
