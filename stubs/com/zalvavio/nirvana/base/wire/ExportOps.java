// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

/**
 * Operations the realm's XML export needs beyond the client API's (served by server.RealmXmlOps).
 */
public final class ExportOps
{
    private ExportOps()
    {
    }

    /** () -> DataGroupStatus[] of every data group, by name */
    public static final String DATAGROUPS = "export.datagroups";
}
