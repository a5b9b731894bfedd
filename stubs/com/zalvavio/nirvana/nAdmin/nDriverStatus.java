// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;

/**
 * One configured interface of a realm, as kept in RealmSpecific/adapters.nst: its configuration.
 */
public class nDriverStatus
{
    private final fDriverConfig myConfig;

    public nDriverStatus(fDriverConfig config)
    {
        myConfig = config;
    }

    public fDriverConfig getConfig()
    {
        return myConfig;
    }

    /** The interface's name and URL (the text the offline tools write to the audit log). */
    @Override
    public String toString()
    {
        return String.valueOf(myConfig);
    }
}
