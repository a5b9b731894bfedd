// Stand-in wire format between the realm admin API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

/**
 * Names of the operations on the realm's statistics, connections and diagnostics (registered by
 * the server's RealmDiagnostics).
 */
public final class DiagOps
{
    private DiagOps()
    {
    }

    /** (ClientDetails) -> null; the client tells the realm about itself right after the session opens */
    public static final String CLIENT_DETAILS = "diag.client";
    /** () -> RealmStats, the server process's figures now */
    public static final String STATS = "diag.stats";
    /** () -> ConnectionInfo[], every connection of the realm with its consumers */
    public static final String CONNECTIONS = "diag.connections";
    /** () -> String, a dump of every thread of the server process */
    public static final String THREAD_DUMP = "diag.threaddump";
    /** (Integer code) -> String: 5 channels, 6 environment (key=value lines), 7 threads, 8 cluster */
    public static final String DIAGNOSTIC = "diag.request";
}
