// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.wire.NamingOps;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * The realm's JNDI namespace: name to the serialised bound object. It is kept beside realm.state
 * in the data directory (jndi.state, rewritten on every change), so bindings outlive the server
 * and every client of the realm sees the same ones.
 */
final class NamingService
{
    static final String STATE_FILE = "jndi.state";

    private final File myFile;
    private final Map<String, byte[]> myBindings = new TreeMap<>();

    private NamingService(File dataDir) throws IOException
    {
        myFile = new File(dataDir, STATE_FILE);
        load();
    }

    /** Loads the namespace of the realm's data directory and registers its operations. */
    static void register(Dispatcher d, Realm realm)
    {
        NamingService naming;
        try
        {
            naming = new NamingService(realm.dataDir);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        NamingContext.show(realm, naming::bindings);
        d.register(NamingOps.LOOKUP, (link, a) -> naming.lookup((String) a[0]));
        d.register(NamingOps.BIND, (link, a) -> {
            naming.bind((String) a[0], (byte[]) a[1], (Boolean) a[2]);
            NamingContext.show(realm, naming::bindings);
            return null;
        });
        d.register(NamingOps.UNBIND, (link, a) -> {
            naming.unbind((String) a[0]);
            NamingContext.show(realm, naming::bindings);
            return null;
        });
        d.register(NamingOps.LIST, (link, a) -> naming.bindings());
    }

    synchronized byte[] lookup(String name) throws nNameDoesNotExistException
    {
        byte[] bound = myBindings.get(name);
        if (bound == null)
        {
            throw new nNameDoesNotExistException("Nothing is bound to " + name);
        }
        return bound;
    }

    synchronized void bind(String name, byte[] object, boolean replace) throws nNameAlreadyBoundException, IOException
    {
        if (!replace && myBindings.containsKey(name))
        {
            throw new nNameAlreadyBoundException(name + " is already bound");
        }
        myBindings.put(name, object);
        save();
    }

    synchronized TreeMap<String, byte[]> bindings()
    {
        return new TreeMap<>(myBindings);
    }

    synchronized void unbind(String name) throws IOException
    {
        if (myBindings.remove(name) != null)
        {
            save();
        }
    }

    private void save() throws IOException
    {
        File temp = new File(myFile.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
        {
            out.writeObject(new TreeMap<>(myBindings));
        }
        Files.move(temp.toPath(), myFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException
    {
        if (!myFile.exists())
        {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(myFile))))
        {
            in.setObjectInputFilter(com.zalvavio.nirvana.base.wire.RealmConnection.WIRE_FILTER);
            myBindings.putAll((Map<String, byte[]>) in.readObject());
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(myFile + " is not readable: " + e, e);
        }
    }
}
