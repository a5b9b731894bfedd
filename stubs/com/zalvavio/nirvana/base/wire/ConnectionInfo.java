// Stand-in wire format between the realm admin API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * A connection of the realm as the admin API sees it: who made it, from where, and the consumers
 * it has open.
 */
public final class ConnectionInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The realm's id of the connection. */
    public final String id;
    public final String realmName;
    /** user@host */
    public final String subject;
    /** What the client said of itself (null fields when it said nothing). */
    public final ClientDetails client;
    public final Consumer[] consumers;

    public ConnectionInfo(String id, String realmName, String subject, ClientDetails client, Consumer[] consumers)
    {
        this.id = id;
        this.realmName = realmName;
        this.subject = subject;
        this.client = client;
        this.consumers = consumers;
    }

    /** A reader the connection has open on a store. */
    public static final class Consumer implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final long id;
        public final String store;
        public final boolean queue;
        /** The durable it consumes, or null. */
        public final String durable;
        public final String selector;
        /** Whether the client takes events as they come (a listener) rather than one read at a time. */
        public final boolean async;
        /** Most events the client asked for at once (0 before its first read). */
        public final int window;
        /** Events acknowledged (or taken for good), events given back, events held unacknowledged. */
        public final long acked;
        public final long rolledBack;
        public final long held;
        /** Last delivery to it, epoch ms; 0 when none. */
        public final long lastRead;

        public Consumer(long id, String store, boolean queue, String durable, String selector, boolean async, int window, long acked,
                long rolledBack, long held, long lastRead)
        {
            this.id = id;
            this.store = store;
            this.queue = queue;
            this.durable = durable;
            this.selector = selector;
            this.async = async;
            this.window = window;
            this.acked = acked;
            this.rolledBack = rolledBack;
            this.held = held;
            this.lastRead = lastRead;
        }
    }
}
