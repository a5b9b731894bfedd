// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.wire.ConfigOps;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The realm's configuration groups, kept in config.state in the data directory.
 *
 * <p>"Server Protection" holds the flow control settings (stored, not applied: the stand-in does not
 * throttle publishers); a value set must be of the entry's kind (true/false, or milliseconds).
 * "Environment Config" is read-only and describes the running server: its release (ServerVersion
 * "major.minor.servicepack.fix", ServerBuildNumber the release's protocol number, ServerReleaseDetails
 * both joined by a dot) and the JVM and operating system it runs on.
 */
final class RealmConfig
{
    static final String STATE_FILE = "config.state";
    static final String ENVIRONMENT = "Environment Config";
    static final String SERVER_PROTECTION = "Server Protection";
    private static final int STATE_VERSION = 1;

    /** The settable groups' entries with their defaults; a default of true/false makes a boolean entry, else one in ms. */
    private static final Map<String, Map<String, String>> DEFAULTS = new LinkedHashMap<>();

    static
    {
        Map<String, String> protection = new LinkedHashMap<>();
        protection.put("EnableFlowControl", "false");
        protection.put("FlowControlWaitTimeOne", "500");
        protection.put("FlowControlWaitTimeTwo", "1000");
        protection.put("FlowControlWaitTimeThree", "2000");
        DEFAULTS.put(SERVER_PROTECTION, protection);
    }

    private final File myDataDir;
    /** The settable groups' current values, by group and entry. */
    private final Map<String, Map<String, String>> myValues = new LinkedHashMap<>();

    private RealmConfig(Realm realm) throws IOException
    {
        myDataDir = realm.dataDir;
        DEFAULTS.forEach((group, entries) -> myValues.put(group, new LinkedHashMap<>(entries)));
        load();
    }

    static void register(Dispatcher d, Realm realm) throws IOException
    {
        RealmConfig config = new RealmConfig(realm);
        d.register(ConfigOps.CONFIG_GET, (link, a) -> config.group((String) a[0]));
        d.register(ConfigOps.CONFIG_LIST, (link, a) -> config.groups());
        d.register(ConfigOps.CONFIG_SET, (link, a) -> config.set((String) a[0], (String) a[1], (String) a[2]));
    }

    /** The group of that name as it is now, or null. */
    synchronized nConfigGroup group(String name)
    {
        if (ENVIRONMENT.equals(name))
        {
            return environment();
        }
        Map<String, String> values = myValues.get(name);
        if (values == null)
        {
            return null;
        }
        List<nConfigEntry> entries = new ArrayList<>();
        values.forEach((entry, value) -> entries.add(new nConfigEntry(entry, value)));
        return new nConfigGroup(name, entries);
    }

    /** The settable groups, as an export of the realm's configuration carries them. */
    synchronized nConfigGroup[] groups()
    {
        List<nConfigGroup> groups = new ArrayList<>();
        for (String name : myValues.keySet())
        {
            groups.add(group(name));
        }
        return groups.toArray(new nConfigGroup[0]);
    }

    /** Sets an entry of a settable group; a refusal is returned (see ConfigOps). */
    synchronized Object set(String group, String entry, String value) throws IOException
    {
        if (ENVIRONMENT.equals(group))
        {
            return new nAdminIllegalArgumentException("Config group " + group + " is read-only");
        }
        Map<String, String> values = myValues.get(group);
        if (values == null)
        {
            return new nAdminIllegalArgumentException("The realm has no config group " + group);
        }
        if (!values.containsKey(entry))
        {
            return new nAdminIllegalArgumentException("Config group " + group + " has no entry " + entry);
        }
        String kind = DEFAULTS.get(group).get(entry);
        boolean isBoolean = kind.equals("true") || kind.equals("false");
        if (value == null || (isBoolean ? !value.equals("true") && !value.equals("false") : !value.matches("\\d{1,18}")))
        {
            return new nAdminIllegalArgumentException(group + " " + entry + " takes " + (isBoolean ? "true or false" : "a time in ms")
                    + ", not " + value);
        }
        values.put(entry, value);
        save();
        return null;
    }

    private nConfigGroup environment()
    {
        ReleaseIdentifier release = ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier();
        String version = release.getMajor() + "." + release.getMinor() + "." + release.getServicePack() + "." + release.getFix();
        String build = String.valueOf(release.getProtocol());
        List<nConfigEntry> entries = new ArrayList<>();
        entries.add(new nConfigEntry("ServerVersion", version));
        entries.add(new nConfigEntry("ServerBuildNumber", build));
        entries.add(new nConfigEntry("ServerReleaseDetails", version + "." + build));
        entries.add(new nConfigEntry("JavaVendor", System.getProperty("java.vendor")));
        entries.add(new nConfigEntry("JavaVersion", System.getProperty("java.version")));
        entries.add(new nConfigEntry("OSName", System.getProperty("os.name")));
        entries.add(new nConfigEntry("OSVersion", System.getProperty("os.version")));
        entries.add(new nConfigEntry("OSArchitecture", System.getProperty("os.arch")));
        entries.add(new nConfigEntry("AvailableProcessors", String.valueOf(Runtime.getRuntime().availableProcessors())));
        return new nConfigGroup(ENVIRONMENT, entries);
    }

    private void save() throws IOException
    {
        StateFile.save(new File(myDataDir, STATE_FILE), STATE_VERSION, out -> {
            Map<String, LinkedHashMap<String, String>> values = new LinkedHashMap<>();
            myValues.forEach((group, entries) -> values.put(group, new LinkedHashMap<>(entries)));
            out.writeObject(values);
        });
    }

    /** Takes the stored values of the entries this server knows. */
    @SuppressWarnings("unchecked")
    private void load() throws IOException
    {
        StateFile.load(new File(myDataDir, STATE_FILE), STATE_VERSION, in ->
            ((Map<String, Map<String, String>>) in.readObject()).forEach((group, entries) -> {
                Map<String, String> values = myValues.get(group);
                if (values != null)
                {
                    entries.forEach((entry, value) -> values.replace(entry, value));
                }
            }));
    }
}
