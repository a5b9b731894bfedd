/*
 * Holds one HTTP plugin's name, mount path and string properties, and turns them into and back
 * from the event streams. fHTTPConfig writes the plugin count, then calls write for each plugin,
 * and rebuilds each one with read.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Map;

/**
 * A plugin served by an HTTP interface: its name, the path it is mounted on and its properties.
 */
public class fPluginConfig
{
    private final String myName;
    private final String myMount;
    private final Hashtable<String, String> myProperties;

    public fPluginConfig(String name, String mount, Hashtable<String, String> properties)
    {
        myName = name;
        myMount = mount;
        // A null table becomes an empty one, so write can always call size. A non-null table is
        // kept as given, not copied.
        myProperties = properties != null ? properties : new Hashtable<String, String>();
    }

    public String getName()
    {
        return myName;
    }

    /**
     * @return the path under which the interface serves the plugin, for example {@code /health/}
     */
    public String getMount()
    {
        return myMount;
    }

    void write(fEventOutputStream out) throws IOException
    {
        out.writeString(myName);
        out.writeString(myMount);
        // The layout is name, mount, count, then key and value pairs. For example, two properties
        // give the int 2 followed by four strings.
        out.writeInt(myProperties.size());
        for (Map.Entry<String, String> entry : myProperties.entrySet())
        {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }

    static fPluginConfig read(fEventInputStream in) throws IOException
    {
        String name = in.readString();
        String mount = in.readString();
        int count = in.readInt();
        Hashtable<String, String> properties = new Hashtable<String, String>();
        for (int i = 0; i < count; i++)
        {
            // The key is read into a local first so that each pair is read key then value. With a
            // duplicate key, the later value replaces the earlier one.
            String key = in.readString();
            properties.put(key, in.readString());
        }
        return new fPluginConfig(name, mount, properties);
    }

    @Override
    public String toString()
    {
        return myName + " on " + myMount;
    }
}
