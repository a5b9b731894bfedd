// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.AdminOps;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSubject;

/**
 * The realm's security groups: named sets of subjects that ACL entries can be given to.
 */
public class nSecurityGroupManager
{
    private final nSession mySession;

    nSecurityGroupManager(nSession session)
    {
        mySession = session;
    }

    /** The group as the realm has it now, or null when there is none. */
    public nSecurityGroup getGroup(String name) throws nBaseAdminException
    {
        return (nSecurityGroup) AdminCalls.call(mySession, AdminOps.GROUP_GET, name);
    }

    /** Refused when a group of that name exists. */
    public void registerSecurityGroup(String name) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.GROUP_ADD, name);
    }

    /** Removes the group and every ACL entry given to it; refused when there is no such group. */
    public void deregisterSecurityGroup(String name) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.GROUP_DELETE, name);
    }

    /**
     * @throws IllegalArgumentException when the subject is not "user@host" or is a member already
     */
    public void registerGroupMember(nSecurityGroup group, nSubject subject) throws nBaseAdminException
    {
        String name = subject.getName();
        int at = name.indexOf('@');
        if (at <= 0 || at == name.length() - 1 || name.indexOf('@', at + 1) >= 0)
        {
            throw new IllegalArgumentException("A subject is user@host, not " + name);
        }
        try
        {
            AdminCalls.call(mySession, AdminOps.GROUP_ADD_MEMBER, group.getName(), name);
        }
        catch (nAdminIllegalArgumentException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Refused when the subject is not a member of the group. */
    public void removeSecurityGroupMember(nSecurityGroup group, nSubject subject) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.GROUP_REMOVE_MEMBER, group.getName(), subject.getName());
    }
}
