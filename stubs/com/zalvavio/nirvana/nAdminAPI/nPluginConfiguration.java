// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.io.Serializable;

/**
 * A plugin an HTTP interface serves: its name and the path it is mounted on.
 */
public class nPluginConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myName;
    private final String myMountPoint;

    public nPluginConfiguration(String name, String mountPoint)
    {
        myName = name;
        myMountPoint = mountPoint;
    }

    public String getName()
    {
        return myName;
    }

    public String getMountPoint()
    {
        return myMountPoint;
    }
}
