// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nIllegalArgumentException;

import java.io.Serializable;

/**
 * A permission entry given to a store when it is created: a subject (user@host, '*' allowed as
 * either part) or a security group, and a mask from nStorePermissionGenerator.
 */
public class nStorePermission implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mySubject;
    private final boolean isGroup;
    private final long myPermissions;

    private nStorePermission(String subject, boolean group, long permissions)
    {
        mySubject = subject;
        isGroup = group;
        myPermissions = permissions;
    }

    public static nStorePermission createForUser(String subject, long permissions) throws nIllegalArgumentException
    {
        int at = subject == null ? -1 : subject.indexOf('@');
        if (at <= 0 || at == subject.length() - 1 || subject.indexOf('@', at + 1) >= 0)
        {
            throw new nIllegalArgumentException("The subject '" + subject + "' is not of the form user@host");
        }
        return new nStorePermission(subject, false, permissions);
    }

    public static nStorePermission createForGroup(String group, long permissions) throws nIllegalArgumentException
    {
        if (group == null || group.trim().isEmpty())
        {
            throw new nIllegalArgumentException("A group permission needs a group name");
        }
        return new nStorePermission(group, true, permissions);
    }

    /** user@host, or the group name. */
    public String getSubject()
    {
        return mySubject;
    }

    public boolean isGroup()
    {
        return isGroup;
    }

    public long getPermissions()
    {
        return myPermissions;
    }
}
