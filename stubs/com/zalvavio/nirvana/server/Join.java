// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import java.io.Serializable;

/**
 * An outgoing join of a channel: events matching the selector are copied to the destination
 * (a store of this realm, or of a known remote realm when realm is set).
 */
final class Join implements Serializable
{
    private static final long serialVersionUID = 1L;

    final String destination;
    /** The destination's realm; null for this realm. */
    final String realm;
    final boolean destinationIsQueue;
    final boolean routed;
    final int hops;
    final String selector;
    final boolean allowPurge;
    /** The source's EID up to which every event has been copied or passed over (see Realm.publish). */
    long lastEID = -1;
    /** Set once a copy failed: the events it lost hold lastEID back from then on. */
    boolean behind;

    Join(String destination, String realm, boolean destinationIsQueue, boolean routed, int hops, String selector, boolean allowPurge)
    {
        this.destination = destination;
        this.realm = realm;
        this.destinationIsQueue = destinationIsQueue;
        this.routed = routed;
        this.hops = hops;
        this.selector = selector;
        this.allowPurge = allowPurge;
    }

    /** "name" or "name@realm". */
    String target()
    {
        return realm == null ? destination : destination + "@" + realm;
    }
}
