// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.io.Serializable;

/**
 * One entry of an access control list: whom it is for (a security group, or a user at a host, "*"
 * matching any) and what it lets them do. This base class names the entry and carries the
 * permissions every kind of entry has; nRealmACLEntry and nChannelACLEntry add their own. An
 * entry made only to name someone (for nACL.find or removeACLEntry) grants nothing.
 */
public class nACLEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myName;
    private final String myHost;
    private final boolean isGroup;
    private boolean canList;
    private boolean canModify;
    private boolean hasFullPrivileges;

    /** An entry for the members of the group. */
    public nACLEntry(nSecurityGroup group)
    {
        myName = group.getName();
        myHost = null;
        isGroup = true;
    }

    /** An entry for user at host. */
    public nACLEntry(String user, String host)
    {
        myName = user == null ? "*" : user;
        myHost = host == null ? "*" : host;
        isGroup = false;
    }

    public boolean isGroup()
    {
        return isGroup;
    }

    /** The group's name, or the user. */
    public String getName()
    {
        return myName;
    }

    /** The host; null for a group entry. */
    public String getHost()
    {
        return myHost;
    }

    /** "user@host", or the group's name. */
    public String getSubject()
    {
        return isGroup ? myName : myName + "@" + myHost;
    }

    public boolean canList()
    {
        return canList || hasFullPrivileges;
    }

    public boolean canModify()
    {
        return canModify || hasFullPrivileges;
    }

    public boolean hasFullPrivileges()
    {
        return hasFullPrivileges;
    }

    public void setList(boolean flag)
    {
        canList = flag;
    }

    public void setModify(boolean flag)
    {
        canModify = flag;
    }

    public void setFullPrivileges(boolean flag)
    {
        hasFullPrivileges = flag;
    }

    /** Whether both entries are for the same group, or the same user and host (case ignored). */
    public boolean isFor(nACLEntry other)
    {
        return isGroup == other.isGroup && myName.equalsIgnoreCase(other.myName)
                && (isGroup || myHost.equalsIgnoreCase(other.myHost));
    }

    @Override
    public String toString()
    {
        return getSubject();
    }
}
