// Stand-in wire format between the realm admin API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

/**
 * Names of the operations on the realm's configuration groups (registered by the server's
 * RealmConfig). A refusal comes back as the reply's value (an nAdminIllegalArgumentException).
 */
public final class ConfigOps
{
    private ConfigOps()
    {
    }

    /** (String group) -> nConfigGroup as the realm has it now, or null when it has no group of that name */
    public static final String CONFIG_GET = "config.get";
    /** () -> nConfigGroup[], the groups a realm's configuration export carries (not the read-only Environment Config) */
    public static final String CONFIG_LIST = "config.list";
    /** (String group, String entry, String value) -> null; refused for a read-only, unknown or ill-typed entry */
    public static final String CONFIG_SET = "config.set";
}
