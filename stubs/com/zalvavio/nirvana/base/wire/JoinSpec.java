// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * A join to create from a channel to a channel or queue, on this realm or on a remote one.
 */
public final class JoinSpec implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String destination;
    /** Realm of the destination; null or the realm's own name for a local destination. */
    public final String destinationRealm;
    public final boolean destinationIsQueue;
    public final boolean routed;
    public final int hops;
    public final String selector;
    public final boolean allowPurge;

    public JoinSpec(String destination, String destinationRealm, boolean destinationIsQueue, boolean routed, int hops,
            String selector, boolean allowPurge)
    {
        this.destination = destination;
        this.destinationRealm = destinationRealm;
        this.destinationIsQueue = destinationIsQueue;
        this.routed = routed;
        this.hops = hops;
        this.selector = selector;
        this.allowPurge = allowPurge;
    }
}
