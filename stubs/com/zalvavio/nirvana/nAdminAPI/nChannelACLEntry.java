// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * An entry of a channel's, queue's or container's access control list (for a queue, read is
 * peek, write is push). Full privileges grant every permission.
 */
public class nChannelACLEntry extends nACLEntry
{
    private static final long serialVersionUID = 1L;

    private boolean canGetLastEID;
    private boolean canRead;
    private boolean canWrite;
    private boolean canPurge;
    private boolean canUseNamed;
    private boolean canPop;

    public nChannelACLEntry(nSecurityGroup group)
    {
        super(group);
    }

    public nChannelACLEntry(String user, String host)
    {
        super(user, host);
    }

    public boolean canGetLastEID()
    {
        return canGetLastEID || hasFullPrivileges();
    }

    public boolean canRead()
    {
        return canRead || hasFullPrivileges();
    }

    public boolean canWrite()
    {
        return canWrite || hasFullPrivileges();
    }

    public boolean canPurge()
    {
        return canPurge || hasFullPrivileges();
    }

    public boolean canUseNamedSubscription()
    {
        return canUseNamed || hasFullPrivileges();
    }

    public boolean canPop()
    {
        return canPop || hasFullPrivileges();
    }

    public void setGetLastEID(boolean flag)
    {
        canGetLastEID = flag;
    }

    public void setRead(boolean flag)
    {
        canRead = flag;
    }

    public void setWrite(boolean flag)
    {
        canWrite = flag;
    }

    public void setPurge(boolean flag)
    {
        canPurge = flag;
    }

    public void setUseNamedSubscription(boolean flag)
    {
        canUseNamed = flag;
    }

    public void setPop(boolean flag)
    {
        canPop = flag;
    }
}
