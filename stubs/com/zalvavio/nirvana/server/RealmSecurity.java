// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.wire.AdminOps;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The realm's access control lists (its own, each channel's and queue's, each container's) and
 * its security groups, kept in security.state in the data directory.
 *
 * <p>An ACL nobody has changed yet holds one entry, *@* with full privileges, so a new realm lets
 * everyone do everything. The entries that apply to a subject user@host are those of the most
 * specific kind that has any: entries for exactly user@host, else entries with a wildcard that
 * match it (user@* or *@host), else entries for groups it is a member of (members may use
 * wildcards too), else *@*; their permissions add up. The realm's ACL decides who may administer
 * the realm (isAuthorised): a subject that may access the realm and use the admin API.
 */
final class RealmSecurity
{
    static final String STATE_FILE = "security.state";
    private static final int STATE_VERSION = 1;

    private final File myDataDir;
    private final Realm myRealm;
    /** Changed ACLs by scope:path. */
    private final Map<String, List<nACLEntry>> myACLs = new TreeMap<>();
    /** Groups and their members ("user@host"), by group name. */
    private final Map<String, Set<String>> myGroups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private RealmSecurity(Realm realm) throws IOException
    {
        myRealm = realm;
        myDataDir = realm.dataDir;
        load();
    }

    static void register(Dispatcher d, Realm realm) throws IOException
    {
        RealmSecurity security = new RealmSecurity(realm);
        realm.authoriser = security::isAuthorised;
        d.register(AdminOps.ACL_GET, (link, a) -> new nACL(security.acl((String) a[0], (String) a[1])));
        d.register(AdminOps.ACL_ADD, (link, a) -> security.change((String) a[0], (String) a[1], (nACLEntry) a[2], 1));
        d.register(AdminOps.ACL_MOD, (link, a) -> security.change((String) a[0], (String) a[1], (nACLEntry) a[2], 0));
        d.register(AdminOps.ACL_REMOVE, (link, a) -> security.change((String) a[0], (String) a[1], (nACLEntry) a[2], -1));
        d.register(AdminOps.GROUP_GET, (link, a) -> security.group((String) a[0]));
        d.register(AdminOps.GROUP_LIST, (link, a) -> security.groupNames());
        d.register(AdminOps.GROUP_ADD, (link, a) -> security.addGroup((String) a[0]));
        d.register(AdminOps.GROUP_DELETE, (link, a) -> security.deleteGroup((String) a[0]));
        d.register(AdminOps.GROUP_ADD_MEMBER, (link, a) -> security.member((String) a[0], (String) a[1], true));
        d.register(AdminOps.GROUP_REMOVE_MEMBER, (link, a) -> security.member((String) a[0], (String) a[1], false));
    }

    /** Whether the subject may administer the realm (access it and use the admin API). */
    synchronized boolean isAuthorised(String subject)
    {
        boolean access = false;
        boolean admin = false;
        List<nACLEntry> acl = myACLs.getOrDefault(AdminOps.SCOPE_REALM + ":/", List.of(defaultEntry(AdminOps.SCOPE_REALM)));
        for (nACLEntry entry : applying(acl, subject))
        {
            nRealmACLEntry realmEntry = (nRealmACLEntry) entry;
            access |= realmEntry.canAccessTheRealm();
            admin |= realmEntry.canUseAdminAPI();
        }
        return access && admin;
    }

    /** The entries of acl that apply to subject (see the class comment). */
    List<nACLEntry> applying(List<nACLEntry> acl, String subject)
    {
        List<List<nACLEntry>> levels = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (nACLEntry entry : acl)
        {
            if (entry.isGroup())
            {
                Set<String> members = myGroups.get(entry.getName());
                if (members != null && members.stream().anyMatch(member -> matches(member, subject)))
                {
                    levels.get(2).add(entry);
                }
                continue;
            }
            if (!matches(entry.getSubject(), subject))
            {
                continue;
            }
            int wildcards = (entry.getName().equals("*") ? 1 : 0) + (entry.getHost().equals("*") ? 1 : 0);
            levels.get(wildcards == 0 ? 0 : wildcards == 1 ? 1 : 3).add(entry);
        }
        for (List<nACLEntry> level : levels)
        {
            if (!level.isEmpty())
            {
                return level;
            }
        }
        return new ArrayList<>();
    }

    /** Whether pattern ("user@host", "*" matching either part) covers subject. */
    static boolean matches(String pattern, String subject)
    {
        int p = pattern.lastIndexOf('@');
        int s = subject.lastIndexOf('@');
        if (p < 0 || s < 0)
        {
            return false;
        }
        return part(pattern.substring(0, p), subject.substring(0, s)) && part(pattern.substring(p + 1), subject.substring(s + 1));
    }

    private static boolean part(String pattern, String value)
    {
        return pattern.equals("*") || pattern.equalsIgnoreCase(value);
    }

    /** The ACL of the scope and path (a copy); a store's only while the store exists. */
    synchronized List<nACLEntry> acl(String scope, String path) throws Exception
    {
        String key = key(scope, path);
        List<nACLEntry> acl = myACLs.get(key);
        return new ArrayList<>(acl != null ? acl : List.of(defaultEntry(scope)));
    }

    /** Adds (how 1), replaces (0) or removes (-1) the entry for entry's subject; a refusal is the value. */
    synchronized Object change(String scope, String path, nACLEntry entry, int how) throws Exception
    {
        if (how >= 0 && (scope.equals(AdminOps.SCOPE_REALM) ? !(entry instanceof nRealmACLEntry) : !(entry instanceof nChannelACLEntry)))
        {
            return new nAdminIllegalArgumentException("A " + scope + " ACL takes " + (scope.equals(AdminOps.SCOPE_REALM) ? "realm" : "channel") + " ACL entries");
        }
        if (entry.isGroup() && !myGroups.containsKey(entry.getName()))
        {
            return new nAdminIllegalArgumentException("There is no security group " + entry.getName());
        }
        List<nACLEntry> acl = acl(scope, path);
        int index = -1;
        for (int i = 0; i < acl.size(); i++)
        {
            if (acl.get(i).isFor(entry))
            {
                index = i;
            }
        }
        String where = scope.equals(AdminOps.SCOPE_REALM) ? "the realm's ACL" : "the ACL of " + path;
        if (how > 0 && index >= 0)
        {
            return new nAdminIllegalArgumentException(entry.getSubject() + " already has an entry in " + where);
        }
        if (how <= 0 && index < 0)
        {
            return new nAdminIllegalArgumentException(entry.getSubject() + " has no entry in " + where);
        }
        if (how > 0)
        {
            acl.add(entry);
        }
        else if (how == 0)
        {
            acl.set(index, entry);
        }
        else
        {
            acl.remove(index);
        }
        myACLs.put(key(scope, path), acl);
        save();
        return null;
    }

    synchronized ArrayList<String> groupNames()
    {
        return new ArrayList<>(myGroups.keySet());
    }

    synchronized nSecurityGroup group(String name)
    {
        Set<String> members = myGroups.get(name);
        if (members == null)
        {
            return null;
        }
        List<nSubject> subjects = new ArrayList<>();
        for (String member : members)
        {
            subjects.add(new nSubject(member));
        }
        return new nSecurityGroup(myGroups.keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name), subjects);
    }

    synchronized Object addGroup(String name) throws IOException
    {
        if (name == null || name.trim().isEmpty())
        {
            return new nAdminIllegalArgumentException("A security group needs a name");
        }
        if (myGroups.containsKey(name))
        {
            return new nAdminIllegalArgumentException("The security group " + name + " exists already");
        }
        myGroups.put(name, new LinkedHashSet<>());
        save();
        return null;
    }

    /** Removes the group and every ACL entry given to it. */
    synchronized Object deleteGroup(String name) throws IOException
    {
        if (myGroups.remove(name) == null)
        {
            return new nAdminIllegalArgumentException("There is no security group " + name);
        }
        for (List<nACLEntry> acl : myACLs.values())
        {
            acl.removeIf(entry -> entry.isGroup() && entry.getName().equalsIgnoreCase(name));
        }
        save();
        return null;
    }

    synchronized Object member(String groupName, String subject, boolean add) throws IOException
    {
        Set<String> members = myGroups.get(groupName);
        if (members == null)
        {
            return new nAdminIllegalArgumentException("There is no security group " + groupName);
        }
        boolean present = members.stream().anyMatch(subject::equalsIgnoreCase);
        if (add == present)
        {
            return new nAdminIllegalArgumentException(subject + (add ? " is already a member of " : " is not a member of ") + groupName);
        }
        if (add)
        {
            members.add(subject);
        }
        else
        {
            members.removeIf(subject::equalsIgnoreCase);
        }
        save();
        return null;
    }

    private String key(String scope, String path) throws Exception
    {
        switch (scope)
        {
        case AdminOps.SCOPE_REALM:
            return scope + ":/";
        case AdminOps.SCOPE_STORE:
            myRealm.find(path);
            return scope + ":" + path;
        case AdminOps.SCOPE_CONTAINER:
            return scope + ":" + path;
        default:
            throw new nAdminIllegalArgumentException("Unknown ACL scope " + scope);
        }
    }

    /** The entry of an unchanged ACL: *@* with full privileges. */
    private static nACLEntry defaultEntry(String scope)
    {
        nACLEntry entry = scope.equals(AdminOps.SCOPE_REALM) ? new nRealmACLEntry("*", "*") : new nChannelACLEntry("*", "*");
        entry.setFullPrivileges(true);
        return entry;
    }

    private void save() throws IOException
    {
        StateFile.save(new File(myDataDir, STATE_FILE), STATE_VERSION, out -> {
            out.writeObject(new TreeMap<>(myACLs));
            Map<String, ArrayList<String>> groups = new TreeMap<>();
            myGroups.forEach((name, members) -> groups.put(name, new ArrayList<>(members)));
            out.writeObject(groups);
        });
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException
    {
        StateFile.load(new File(myDataDir, STATE_FILE), STATE_VERSION, in -> {
            myACLs.putAll((Map<String, List<nACLEntry>>) in.readObject());
            ((Map<String, List<String>>) in.readObject()).forEach((name, members) -> myGroups.put(name, new LinkedHashSet<>(members)));
        });
    }
}
