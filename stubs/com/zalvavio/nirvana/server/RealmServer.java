// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;
import com.zalvavio.nirvana.base.nConstants;
import com.zallador.um.modules.transport.ServerSocketTransportContext;
import com.zallador.um.modules.transport.SynchronousServerTransport;
import com.zallador.um.modules.transport.SynchronousTransport;
import com.zallador.um.modules.transport.TransportFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in realm server: serves one realm on a loopback port (nsp://localhost:port) through
 * the project's tcp transport, keeping its state in a data directory. While it runs it holds the
 * directory's lock file (nConstants.getNewLockFileRef; first line: the process id).
 *
 * <pre>java com.zalvavio.nirvana.server.RealmServer -port=9000 -data=&lt;dir&gt; [-name=&lt;realm name&gt;]</pre>
 */
public final class RealmServer implements AutoCloseable
{
    private final int myPort;
    private final File myDataDir;
    private final String myName;
    private final Dispatcher myDispatcher = new Dispatcher();
    private final ExecutorService myWorkers = Executors.newCachedThreadPool(daemon("Realm worker"));
    private final ScheduledExecutorService myTimer = Executors.newSingleThreadScheduledExecutor(daemon("Realm timer"));
    private File myLockFile;
    private Realm myRealm;
    private SynchronousServerTransport myServerTransport;
    private RealmInterfaces myInterfaces;
    private volatile boolean isClosed;

    /** A server for the realm of that name (null: "realm" + port) on the port, with state in dataDir. */
    public RealmServer(int port, File dataDir, String name)
    {
        myPort = port;
        myDataDir = dataDir;
        myName = name == null ? "realm" + port : name;
    }

    /** Takes the data directory's lock, loads the realm and starts listening. */
    public synchronized void start() throws IOException
    {
        Files.createDirectories(myDataDir.toPath());
        lock();
        try
        {
            Vector<String> connections = new Vector<>(List.of("nsp://localhost:" + myPort));
            myRealm = new Realm(myName, myDataDir, connections);
            ClientOps.register(myDispatcher, myRealm);
            RealmSecurity.register(myDispatcher, myRealm);
            RealmDiagnostics.register(myDispatcher, myRealm, myWorkers);
            ServerLoginContextFactory.bypassLoginContext(); // as TransportFactory does, before the saved interfaces start
            myInterfaces = RealmInterfaces.start(myDispatcher, myRealm, this::serve);
            NamingService.register(myDispatcher, myRealm);
            StoreInfo.register(myDispatcher, myRealm);
            RealmXmlOps.register(myDispatcher, myRealm);
            RealmCluster.register(myDispatcher, myRealm);
            RealmConfig.register(myDispatcher, myRealm);
            myServerTransport = TransportFactory.bind(new ServerSocketTransportContext.Builder()
                    .withAdapter("127.0.0.1").withPort(myPort).build());
        }
        catch (IOException | RuntimeException e)
        {
            if (myInterfaces != null)
            {
                myInterfaces.close();
            }
            unlock();
            throw e;
        }
        myTimer.scheduleWithFixedDelay(myRealm::saveIfChanged, 500, 500, TimeUnit.MILLISECONDS);
        myTimer.scheduleWithFixedDelay(myRealm::expire, 1, 1, TimeUnit.SECONDS);
        Thread acceptor = new Thread(this::accept, "Realm acceptor " + myPort);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public Realm getRealm()
    {
        return myRealm;
    }

    /** The dispatcher, for registering further operations. */
    public Dispatcher getDispatcher()
    {
        return myDispatcher;
    }

    private void accept()
    {
        while (!isClosed)
        {
            SynchronousTransport transport;
            try
            {
                transport = myServerTransport.accept();
            }
            catch (IOException e)
            {
                if (!isClosed)
                {
                    System.err.println("Realm: accept failed: " + e);
                }
                return;
            }
            serve(transport);
        }
    }

    /** Serves a client connection (of the realm's port or of one of its interfaces). */
    private void serve(SynchronousTransport transport)
    {
        ClientLink[] holder = new ClientLink[1];
        holder[0] = new ClientLink(transport, myDispatcher, myWorkers, () -> myRealm.removeLink(holder[0]));
        myRealm.addLink(holder[0]);
        Thread reader = new Thread(holder[0], "Realm connection");
        reader.setDaemon(true);
        reader.start();
    }

    /** Stops listening, writes the realm's state, closes its stores and releases the lock. */
    @Override
    public synchronized void close()
    {
        if (isClosed)
        {
            return;
        }
        isClosed = true;
        if (myServerTransport != null)
        {
            myServerTransport.close();
        }
        if (myInterfaces != null)
        {
            myInterfaces.close();
        }
        myTimer.shutdownNow();
        myWorkers.shutdownNow();
        if (myRealm != null)
        {
            myRealm.close();
        }
        unlock();
    }

    private void lock() throws IOException
    {
        myLockFile = nConstants.getNewLockFileRef(myDataDir.getPath());
        if (myLockFile.exists())
        {
            List<String> lines = Files.readAllLines(myLockFile.toPath(), StandardCharsets.UTF_8);
            try
            {
                long pid = Long.parseLong(lines.isEmpty() ? "" : lines.get(0).trim());
                if (pid != ProcessHandle.current().pid() && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false))
                {
                    throw new IOException("A realm server (process " + pid + ") already runs on " + myDataDir);
                }
            }
            catch (NumberFormatException e)
            {
                // an unreadable lock file is stale
            }
        }
        Files.write(myLockFile.toPath(), (ProcessHandle.current().pid() + System.lineSeparator() + myName + System.lineSeparator())
                .getBytes(StandardCharsets.UTF_8));
    }

    private void unlock()
    {
        if (myLockFile != null)
        {
            myLockFile.delete();
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name)
    {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static void main(String[] args) throws Exception
    {
        int port = 9000;
        String data = "data";
        String name = null;
        for (String arg : args)
        {
            if (arg.startsWith("-port="))
            {
                port = Integer.parseInt(arg.substring(6));
            }
            else if (arg.startsWith("-data="))
            {
                data = arg.substring(6);
            }
            else if (arg.startsWith("-name="))
            {
                name = arg.substring(6);
            }
            else
            {
                System.err.println("Usage: RealmServer [-port=9000] [-data=<directory>] [-name=<realm name>]");
                System.exit(2);
            }
        }
        RealmServer server = new RealmServer(port, new File(data).getAbsoluteFile(), name);
        try
        {
            server.start();
        }
        catch (IOException e)
        {
            System.err.println("Realm server not started: " + e.getMessage());
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::close, "Realm shutdown"));
        System.out.println("Realm " + server.myName + " serving nsp://localhost:" + port + " with data in " + server.myDataDir);
        Thread.currentThread().join();
    }
}
