// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.wire.RealmConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A state file of the realm (realm.state, security.state, config.state): a version number, then
 * serialised objects. It is written whole into a temporary file that then takes its place, and read
 * through the wire's class filter.
 */
final class StateFile
{
    interface Writer
    {
        void write(ObjectOutputStream out) throws IOException;
    }

    interface Reader
    {
        void read(ObjectInputStream in) throws IOException, ClassNotFoundException;
    }

    private StateFile()
    {
    }

    static void save(File state, int version, Writer writer) throws IOException
    {
        File temp = new File(state.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
        {
            out.writeInt(version);
            writer.write(out);
        }
        Files.move(temp.toPath(), state.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Reads the file if there is one. */
    static void load(File state, int version, Reader reader) throws IOException
    {
        if (!state.exists())
        {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(state))))
        {
            in.setObjectInputFilter(RealmConnection.WIRE_FILTER);
            if (in.readInt() != version)
            {
                throw new IOException(state + " was written by another version of the stand-in realm");
            }
            reader.read(in);
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(state + " is not readable: " + e, e);
        }
    }
}
