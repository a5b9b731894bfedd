// Stand-in wire format between the realm admin API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

/**
 * Names of the admin operations on ACLs, security groups and interfaces (registered by the
 * server's RealmSecurity and RealmInterfaces). A refusal the admin API reports as an
 * nBaseAdminException comes back as the reply's value (the wire carries only client exceptions
 * as errors).
 */
public final class AdminOps
{
    private AdminOps()
    {
    }

    /** ACL scopes: the realm's own list (path ignored), a channel's or queue's, a container's. */
    public static final String SCOPE_REALM = "realm";
    public static final String SCOPE_STORE = "store";
    public static final String SCOPE_CONTAINER = "container";

    /** (String scope, String path) -> nACL */
    public static final String ACL_GET = "acl.get";
    /** (String scope, String path, nACLEntry) -> null; refused when the subject has an entry */
    public static final String ACL_ADD = "acl.add";
    /** (String scope, String path, nACLEntry) -> null; replaces the subject's entry */
    public static final String ACL_MOD = "acl.mod";
    /** (String scope, String path, nACLEntry) -> null; removes the subject's entry */
    public static final String ACL_REMOVE = "acl.remove";

    /** (String name) -> nSecurityGroup, or null when there is none */
    public static final String GROUP_GET = "group.get";
    /** () -> ArrayList<String>, the names of the realm's security groups */
    public static final String GROUP_LIST = "group.list";
    /** (String name) -> null */
    public static final String GROUP_ADD = "group.add";
    /** (String name) -> null; the group's ACL entries go too */
    public static final String GROUP_DELETE = "group.delete";
    /** (String group, String subject) -> null */
    public static final String GROUP_ADD_MEMBER = "group.addmember";
    /** (String group, String subject) -> null */
    public static final String GROUP_REMOVE_MEMBER = "group.removemember";

    /** () -> nInterfaceStatus[] */
    public static final String IFACE_LIST = "iface.list";
    /** (nInterface) -> null; the realm names it, and starts it when it auto-starts */
    public static final String IFACE_ADD = "iface.add";
    /** (nInterface) -> null; takes the interface's new settings, restarting it when it runs */
    public static final String IFACE_MOD = "iface.mod";
    /** (String name) -> null */
    public static final String IFACE_DELETE = "iface.delete";
    /** (String name) -> null */
    public static final String IFACE_START = "iface.start";
    /** (String name) -> null */
    public static final String IFACE_STOP = "iface.stop";
}
