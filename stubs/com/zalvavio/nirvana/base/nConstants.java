// Stand-in for the realm's shared constants: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base;

import java.io.File;

/**
 * Constants shared by the realm client and the stand-in realm server.
 */
public final class nConstants
{
    /** Store type codes, as nChannelAttributes.getType() returns them. */
    public static final int CHAN_RELIABLE = 1;
    public static final int CHAN_PERSISTENT = 2;
    public static final int CHAN_MIXED = 3;
    public static final int CHAN_SIMPLE = 4;

    /** Display names of the store types, indexed by type code. */
    public static final String[] CHAN_TYPES = { "Unknown", "Reliable", "Persistent", "Mixed", "Simple" };

    /** Name of the file a running realm server holds in its data directory. */
    public static final String LOCK_FILE_NAME = "RealmServer.lck";

    private nConstants()
    {
    }

    /**
     * The lock file of a realm whose data directory is dataDir. It exists while a realm server
     * runs on that directory; its first line is the server's process id.
     */
    public static File getNewLockFileRef(String dataDir)
    {
        return new File(dataDir, LOCK_FILE_NAME);
    }
}
