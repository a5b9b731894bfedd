// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * An entry of the realm's access control list. Full privileges grant every permission.
 */
public class nRealmACLEntry extends nACLEntry
{
    private static final long serialVersionUID = 1L;

    private boolean canUseAdminAPI;
    private boolean canManageRealm;
    private boolean canManageJoins;
    private boolean canManageChannels;
    private boolean canAccess;
    private boolean canOverrideConnectionCount;
    private boolean canConfigure;

    public nRealmACLEntry(nSecurityGroup group)
    {
        super(group);
    }

    public nRealmACLEntry(String user, String host)
    {
        super(user, host);
    }

    public boolean canUseAdminAPI()
    {
        return canUseAdminAPI || hasFullPrivileges();
    }

    public boolean canManageRealm()
    {
        return canManageRealm || hasFullPrivileges();
    }

    public boolean canManageJoins()
    {
        return canManageJoins || hasFullPrivileges();
    }

    public boolean canManageChannels()
    {
        return canManageChannels || hasFullPrivileges();
    }

    public boolean canAccessTheRealm()
    {
        return canAccess || hasFullPrivileges();
    }

    public boolean canOverrideConnectionCount()
    {
        return canOverrideConnectionCount || hasFullPrivileges();
    }

    public boolean canConfigureRealm()
    {
        return canConfigure || hasFullPrivileges();
    }

    public void setUseAdminAPI(boolean flag)
    {
        canUseAdminAPI = flag;
    }

    public void setManageRealm(boolean flag)
    {
        canManageRealm = flag;
    }

    public void setManageJoins(boolean flag)
    {
        canManageJoins = flag;
    }

    public void setManageChannels(boolean flag)
    {
        canManageChannels = flag;
    }

    public void setAccessTheRealm(boolean flag)
    {
        canAccess = flag;
    }

    public void setOverrideConnectionCount(boolean flag)
    {
        canOverrideConnectionCount = flag;
    }

    public void setConfigureRealm(boolean flag)
    {
        canConfigure = flag;
    }
}
