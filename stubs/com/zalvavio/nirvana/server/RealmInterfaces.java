// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.base.wire.AdminOps;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterface;
import com.zalvavio.nirvana.nAdminAPI.nSharedMemoryInterface;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;
import com.zallador.um.modules.transport.SynchronousServerTransport;
import com.zallador.um.modules.transport.SynchronousTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * The realm's interfaces, kept in RealmSpecific/adapters.nst in the data directory in the format
 * the offline interface tools read and write (int version -5, int count, then each configuration
 * through fStreamHelper). A running socket, SSL or shared-memory interface is a server driver from
 * fServerDriverFactory whose connections the realm serves like those of its own port. HTTP and
 * HTTPS interfaces are kept and listed but cannot run: the factory has no HTTP server driver.
 *
 * <p>The file keeps what fDriverConfig and its subclasses can hold; the backlog, thread and select
 * thread counts and the HTTP options an admin call sets are kept only while the server runs
 * (the configurations have no setters for them).
 */
final class RealmInterfaces implements AutoCloseable
{
    static final String ADAPTERS_FILE = "adapters.nst";
    private static final int FILE_VERSION = -5;

    private final File myFile;
    private final Consumer<SynchronousTransport> myServer;
    /** Interfaces by name, with the settings they were last given. */
    private final Map<String, nInterface> myInterfaces = new TreeMap<>();
    /** The server transports of the running interfaces, by name. */
    private final Map<String, SynchronousServerTransport> myRunning = new TreeMap<>();

    private RealmInterfaces(File dataDir, Consumer<SynchronousTransport> server)
    {
        myFile = new File(new File(dataDir, "RealmSpecific"), ADAPTERS_FILE);
        myServer = server;
    }

    /**
     * Loads the data directory's interfaces, starts those that auto-start and registers the
     * interface operations; server serves each connection a running interface accepts.
     */
    static RealmInterfaces start(Dispatcher d, Realm realm, Consumer<SynchronousTransport> server) throws IOException
    {
        RealmInterfaces interfaces = new RealmInterfaces(realm.dataDir, server);
        interfaces.load();
        d.register(AdminOps.IFACE_LIST, (link, a) -> interfaces.list());
        d.register(AdminOps.IFACE_ADD, (link, a) -> interfaces.add((nInterface) a[0]));
        d.register(AdminOps.IFACE_MOD, (link, a) -> interfaces.modify((nInterface) a[0]));
        d.register(AdminOps.IFACE_DELETE, (link, a) -> interfaces.delete((String) a[0]));
        d.register(AdminOps.IFACE_START, (link, a) -> interfaces.startNamed((String) a[0]));
        d.register(AdminOps.IFACE_STOP, (link, a) -> interfaces.stopNamed((String) a[0]));
        return interfaces;
    }

    synchronized nInterfaceStatus[] list()
    {
        List<nInterfaceStatus> list = new ArrayList<>();
        myInterfaces.forEach((name, iface) -> list.add(new nInterfaceStatus(iface,
                myRunning.containsKey(name) ? nInterfaceStatus.RUNNING : nInterfaceStatus.STOPPED)));
        return list.toArray(new nInterfaceStatus[0]);
    }

    synchronized Object add(nInterface iface) throws IOException
    {
        if (iface.getAdapter() == null || iface.getAdapter().isEmpty())
        {
            return new nAdminIllegalArgumentException("An interface needs an adapter (a directory for shared memory)");
        }
        for (nInterface other : myInterfaces.values())
        {
            if (other.getProtocol().equals("shm") == iface.getProtocol().equals("shm")
                    && other.getAdapter().equals(iface.getAdapter()) && other.getPort() == iface.getPort())
            {
                return new nAdminIllegalArgumentException("The interface " + other.getName() + " already uses " + iface.getAdapter()
                        + (iface.getProtocol().equals("shm") ? "" : ":" + iface.getPort()));
            }
        }
        String prefix = iface.getProtocol();
        int i = 0;
        while (myInterfaces.containsKey(prefix + i))
        {
            i++;
        }
        iface.setName(prefix + i);
        myInterfaces.put(iface.getName(), iface);
        if (iface.isAutostart() && !(iface instanceof nHTTPInterface))
        {
            Object refusal = startNamed(iface.getName());
            if (refusal != null)
            {
                myInterfaces.remove(iface.getName());
                return refusal;
            }
        }
        save();
        return null;
    }

    synchronized Object modify(nInterface iface) throws IOException
    {
        if (!myInterfaces.containsKey(iface.getName()))
        {
            return unknown(iface.getName());
        }
        nInterface old = myInterfaces.put(iface.getName(), iface);
        if (myRunning.containsKey(iface.getName()))
        {
            stopNamed(iface.getName());
            Object refusal = startNamed(iface.getName());
            if (refusal != null)
            {
                myInterfaces.put(old.getName(), old);
                startNamed(old.getName());
                return refusal;
            }
        }
        save();
        return null;
    }

    synchronized Object delete(String name) throws IOException
    {
        if (!myInterfaces.containsKey(name))
        {
            return unknown(name);
        }
        stopNamed(name);
        myInterfaces.remove(name);
        save();
        return null;
    }

    /** Starts the interface unless it runs; a refusal (value) when it cannot. */
    synchronized Object startNamed(String name)
    {
        nInterface iface = myInterfaces.get(name);
        if (iface == null)
        {
            return unknown(name);
        }
        if (myRunning.containsKey(name))
        {
            return null;
        }
        if (iface instanceof nHTTPInterface)
        {
            return new nAdminIllegalArgumentException("The stand-in realm cannot run " + iface.getProtocol()
                    + " interfaces: fServerDriverFactory has no HTTP server driver");
        }
        BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
        fServerDriver driver;
        try
        {
            driver = fServerDriverFactory.getServerDriver(toConfig(iface), (connection, server) -> accepted.add(connection), null);
        }
        catch (IOException | RuntimeException e)
        {
            return new nAdminIllegalArgumentException("The interface " + name + " (" + iface.getProtocol() + "://" + iface.getAdapter()
                    + (iface.getProtocol().equals("shm") ? "" : ":" + iface.getPort()) + ") cannot start: " + e.getMessage());
        }
        SynchronousServerTransport transport = new SynchronousServerTransport(driver, accepted);
        myRunning.put(name, transport);
        Thread acceptor = new Thread(() -> {
            try
            {
                while (true)
                {
                    myServer.accept(transport.accept());
                }
            }
            catch (IOException closed)
            {
                // the interface was stopped
            }
        }, "Realm interface " + name);
        acceptor.setDaemon(true);
        acceptor.start();
        return null;
    }

    synchronized Object stopNamed(String name)
    {
        if (!myInterfaces.containsKey(name))
        {
            return unknown(name);
        }
        SynchronousServerTransport transport = myRunning.remove(name);
        if (transport != null)
        {
            transport.close();
        }
        return null;
    }

    /** Stops every interface. */
    @Override
    public synchronized void close()
    {
        for (SynchronousServerTransport transport : myRunning.values())
        {
            transport.close();
        }
        myRunning.clear();
    }

    private static nAdminIllegalArgumentException unknown(String name)
    {
        return new nAdminIllegalArgumentException("The realm has no interface " + name);
    }

    // ---- adapters.nst ----

    private void load() throws IOException
    {
        if (!myFile.exists())
        {
            return;
        }
        try (FileInputStream file = new FileInputStream(myFile))
        {
            fEventInputStream in = fStreamFactory.createInputStream(file);
            int version = in.readInt();
            if (version != FILE_VERSION)
            {
                System.err.println("Realm: " + myFile + " has version " + version + ", reading it as version " + FILE_VERSION);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                nInterface iface = fromConfig(fStreamHelper.read(in));
                if (iface != null)
                {
                    myInterfaces.put(iface.getName(), iface);
                }
            }
        }
        for (nInterface iface : new ArrayList<>(myInterfaces.values()))
        {
            if (iface.isAutostart() && !(iface instanceof nHTTPInterface))
            {
                Object refusal = startNamed(iface.getName());
                if (refusal != null)
                {
                    System.err.println("Realm: " + ((Exception) refusal).getMessage());
                }
            }
        }
    }

    private void save() throws IOException
    {
        Files.createDirectories(myFile.getParentFile().toPath());
        File temp = new File(myFile.getPath() + ".tmp");
        try (FileOutputStream file = new FileOutputStream(temp))
        {
            fEventOutputStream out = new fEventOutputStream(file);
            out.writeInt(FILE_VERSION);
            out.writeInt(myInterfaces.size());
            for (nInterface iface : myInterfaces.values())
            {
                fStreamHelper.write(toConfig(iface), out);
            }
            out.flush();
        }
        Files.move(temp.toPath(), myFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The driver configuration of the interface. */
    static fDriverConfig toConfig(nInterface iface)
    {
        fDriverConfig config;
        if (iface instanceof nSharedMemoryInterface)
        {
            nSharedMemoryInterface shm = (nSharedMemoryInterface) iface;
            config = new fSharedMemoryConfig(iface.getName(), iface.getAdapter(), shm.getBufferSize(),
                    (int) Math.min(shm.getTimeout(), Integer.MAX_VALUE), iface.isAutostart());
        }
        else if (iface instanceof nHTTPSInterface)
        {
            nHTTPSInterface https = (nHTTPSInterface) iface;
            fHTTPSConfig ssl = new fHTTPSConfig(iface.getName(), iface.getAdapter(), iface.getPort());
            ssl.setAlias(https.getAlias());
            ssl.setKeyStore(https.getKeyStore());
            ssl.setKeyStorePassword(https.getKeyStorePassword());
            ssl.setPrivateKeyPassword(https.getPrivateKeyPassword());
            ssl.setTrustStore(https.getTrustStore());
            ssl.setTrustStorePassword(https.getTrustStorePassword());
            ssl.setCertRequired(https.isCertRequired());
            if (https.getEnabledCiphers() != null)
            {
                ssl.setEnabledCiphers(https.getEnabledCiphers());
            }
            config = ssl;
        }
        else if (iface instanceof nHTTPInterface)
        {
            config = new fHTTPConfig(iface.getName(), iface.getAdapter(), iface.getPort());
        }
        else if (iface instanceof nSSLInterface)
        {
            nSSLInterface in = (nSSLInterface) iface;
            fSSLConfig ssl = new fSSLConfig(iface.getName(), iface.getAdapter(), iface.getPort());
            ssl.setAlias(in.getAlias());
            ssl.setKeyStore(in.getKeyStore());
            ssl.setKeyStorePassword(in.getKeyStorePassword());
            ssl.setPrivateKeyPassword(in.getPrivateKeyPassword());
            ssl.setTrustStore(in.getTrustStore());
            ssl.setTrustStorePassword(in.getTrustStorePassword());
            ssl.setCertRequired(in.isCertRequired());
            if (in.getEnabledCiphers() != null)
            {
                ssl.setEnabledCiphers(in.getEnabledCiphers());
            }
            ssl.setProvider(in.getProvider());
            ssl.setRandomAlgorithm(in.getRandomAlgorithm());
            ssl.setRandomProvider(in.getRandomProvider());
            ssl.setCRL(in.getCRLFile());
            ssl.setCRLClassName(in.getCRLValidationClassName());
            config = ssl;
        }
        else
        {
            fSocketConfig socket = new fSocketConfig(iface.getName(), iface.getAdapter(), iface.getPort());
            socket.setAdapterAlias(iface.getAdapterAlias());
            config = socket;
        }
        if (iface instanceof nHTTPInterface)
        {
            com.zalvavio.foundation.collections.Vector<fPluginConfig> plugins = new com.zalvavio.foundation.collections.Vector<>();
            for (nPluginConfiguration plugin : ((nHTTPInterface) iface).getPlugin())
            {
                plugins.add(new fPluginConfig(plugin.getName(), plugin.getMountPoint(), null));
            }
            ((fHTTPConfig) config).setPlugin(plugins);
        }
        config.setAutoStart(iface.isAutostart());
        config.setAdvertise(iface.isAdvertise());
        config.setAllowInterRealm(iface.isInterRealmAllow());
        config.setAllowClientConnections(iface.isAllowClientConnections());
        config.setAuthTimeOut(iface.getAuthTimeOut());
        if (config instanceof fBaseDriverConfig)
        {
            fBaseDriverConfig socket = (fBaseDriverConfig) config;
            socket.setReadBufferSize(iface.getRecvBufferSize());
            socket.setWriteBufferSize(iface.getSendBufferSize());
            socket.setAllowNIO(iface.isAllowNIO());
        }
        return config;
    }

    /** The interface a configuration read from adapters.nst describes; null for a kind the admin API has none for. */
    static nInterface fromConfig(fDriverConfig config) throws IOException
    {
        nInterface iface;
        if (config instanceof fSharedMemoryConfig)
        {
            fSharedMemoryConfig shm = (fSharedMemoryConfig) config;
            nSharedMemoryInterface memory = new nSharedMemoryInterface(shm.getTimeout());
            memory.setDirectoryPath(shm.getBaseDirectory());
            iface = memory;
            try
            {
                memory.setBufferSize(shm.getBufferSize());
            }
            catch (nAdminIllegalArgumentException e)
            {
                // keeps the default buffer size
            }
        }
        else if (config instanceof fHTTPSConfig)
        {
            fHTTPSConfig ssl = (fHTTPSConfig) config;
            nHTTPSInterface https = new nHTTPSInterface(config.getAdapter(), config.getPort());
            https.setAlias(ssl.getAlias());
            https.setKeyStore(ssl.getKeyStore());
            https.setKeyStorePassword(ssl.getKeyStorePassword());
            https.setPrivateKeyPassword(ssl.getPrivateKeyPassword());
            https.setTrustStore(ssl.getTrustStore());
            https.setTrustStorePassword(ssl.getTrustStorePassword());
            https.setCertRequired(ssl.getCertRequired());
            https.setEnabledCiphers(ssl.getEnabledCiphers(), true);
            iface = https;
        }
        else if (config instanceof fHTTPConfig)
        {
            iface = new nHTTPInterface(config.getAdapter(), config.getPort());
        }
        else if (config instanceof fSSLConfig)
        {
            fSSLConfig ssl = (fSSLConfig) config;
            nSSLInterface in = new nSSLInterface(config.getAdapter(), config.getPort());
            in.setAlias(ssl.getAlias());
            in.setKeyStore(ssl.getKeyStore());
            in.setKeyStorePassword(ssl.getKeyStorePassword());
            in.setPrivateKeyPassword(ssl.getPrivateKeyPassword());
            in.setTrustStore(ssl.getTrustStore());
            in.setTrustStorePassword(ssl.getTrustStorePassword());
            in.setCertRequired(ssl.getCertRequired());
            in.setEnabledCiphers(ssl.getEnabledCiphers(), true);
            in.setProvider(ssl.getProvider());
            in.setRandomAlgorithm(ssl.getRandomAlgorithm());
            in.setRandomProvider(ssl.getRandomProvider());
            in.setCRLFile(ssl.getCRL());
            in.setCRLValidationClassName(ssl.getCRLClassName());
            iface = in;
        }
        else if (config instanceof fSocketConfig)
        {
            iface = new nSocketInterface(config.getAdapter(), config.getPort());
        }
        else
        {
            System.err.println("Realm: the interface " + config.getName() + " (" + config.getURL() + ") is of a kind the admin API does not list");
            return null;
        }
        iface.setName(config.getName());
        if (config instanceof fHTTPConfig)
        {
            for (fPluginConfig plugin : ((fHTTPConfig) config).getPlugin())
            {
                ((nHTTPInterface) iface).getPlugin().add(new nPluginConfiguration(plugin.getName(), plugin.getMount()));
            }
        }
        // fDriverConfig has no getters for its flags: they are read back from its own stream form
        // (name, adapter, port, then auto start, advertise, inter-realm, client connections).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fEventOutputStream out = new fEventOutputStream(bytes);
        config.writeExternal(out);
        out.flush();
        fEventInputStream in = fStreamFactory.createInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        in.readString();
        in.readString();
        in.readInt();
        iface.setAutostart(in.readBoolean());
        iface.setAdvertise(in.readBoolean());
        iface.setInterRealmAllow(in.readBoolean());
        iface.setAllowClientConnections(in.readBoolean());
        try
        {
            iface.setAuthTimeOut(config.getAuthTimeOut());
            iface.setBacklog(config.getBacklog());
            iface.setThreadCount(config.getThreadCount());
            if (config instanceof fBaseDriverConfig)
            {
                fBaseDriverConfig socket = (fBaseDriverConfig) config;
                iface.setRecvBufferSize(socket.getReadBufferSize());
                iface.setSendBufferSize(socket.getWriteBufferSize());
                iface.setSelectThreadSize(socket.getSelectorPoolSize());
                iface.setAllowNIO(socket.isAllowNIO());
            }
        }
        catch (nAdminIllegalArgumentException e)
        {
            System.err.println("Realm: the interface " + config.getName() + " has a setting out of range: " + e.getMessage());
        }
        return iface;
    }
}
