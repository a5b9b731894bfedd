/*
 * Drives the realm's security, interface and health-monitor admin tools end to end against a
 * RealmServer on a free port over a temporary data directory, and checks their exit codes and
 * logged messages. Before each test the server starts, a handler on the "UMTool" logger begins
 * collecting messages, and a SecurityManager is installed whose checkExit throws Exit. A tool's
 * System.exit therefore unwinds back into run as an exception carrying the status. run puts the
 * tool name first in the arguments, clears the log and returns that status, and output joins the
 * messages of the last run. Several tests close and restart the server, or run offline tools on
 * its directory, to check what was persisted.
 */
package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.interfaces.*;
import com.zallador.um.tools.misc.AddHealthMonitorPlugin;
import com.zallador.um.tools.recovery.DumpInterfacesOffline;
import com.zallador.um.tools.security.*;
import com.zallador.um.tools.store.CreateChannel;
import com.zallador.um.tools.store.CreateQueue;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The security and interface admin tools against the stand-in realm server, run as runUMTool runs them. */
@Timeout(120)
class AdminToolsTest {
    /**
     * JUnit makes a fresh directory for each test. The server keeps its data here, so a restart
     * within one test reloads the same state, and offline tools reach it through -dirname.
     */
    @TempDir Path dir;
    /**
     * Chosen once per test and reused by every startServer call, so a restarted server listens
     * where rname() points.
     */
    private int port;
    /**
     * Set to null by tests that hand the data directory to another process or an offline tool, so
     * stop does not close the server again.
     */
    private RealmServer server;
    /** Held here: java.util.logging keeps loggers weakly, and a collected one would lose the handler. */
    private static final Logger UM_LOG = Logger.getLogger("UMTool");
    /**
     * A thread-safe list, so messages published on any thread can be added while the test reads
     * it.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Keeps only each record's raw message, with no level or formatting, because the assertions
     * match that text exactly.
     */
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() { }
        public void close() { } };
    /**
     * Restored in stop, so code after the test runs under whatever manager was installed before.
     */
    private SecurityManager previousManager;

    /** Thrown instead of ending the JVM when a tool exits. */
    static final class Exit extends SecurityException { final int status; Exit(int status) { this.status = status; } }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws IOException {
        // The server must be listening before any tool connects, and the exit-trapping manager
        // must be installed before run calls executeTool.
        port = freePort(); startServer();
        UM_LOG.addHandler(capture);
        previousManager = System.getSecurityManager();
        // Every other permission check passes, so only exits change behaviour: each
        // System.exit(status) becomes an Exit holding status, which run catches.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { throw new Exit(status); } });
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        // Setup is undone in this order: the manager goes first, so exits behave normally again
        // even if closing the server fails.
        System.setSecurityManager(previousManager);
        UM_LOG.removeHandler(capture);
        if (server != null) server.close();
    }

    /**
     * Each call builds a new RealmServer on the same port and directory with realm name
     * adminrealm, so state written before a close is loaded again.
     */
    private void startServer() throws IOException { server = new RealmServer(port, dir.toFile(), "adminrealm"); server.start(); }
    /**
     * Binding port 0 lets the OS pick a free port, which is released when the socket closes.
     * Another process could still take that port before the server binds it.
     */
    private static int freePort() throws IOException { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }
    /**
     * Returns the -rname argument that points a tool at this test's realm over nsp.
     */
    private String rname() { return "-rname=nsp://localhost:" + port; }

    /** Runs the tool as runUMTool does (args[0] names it) and returns its exit code. */
    private int run(UMToolInterface tool, String... args) {
        // Builds argv as the tool name followed by args. For example, run(tool, "-groupname=ops")
        // passes [tool name, "-groupname=ops"].
        String[] all = new String[args.length + 1];
        all[0] = tool.getToolName();
        System.arraycopy(args, 0, all, 1, args.length);
        log.clear();
        // A trapped exit is the only expected way out of executeTool; if the tool returns normally
        // instead, the test fails below.
        try { UMToolCommon.executeTool(tool, all, true); } catch (Exit e) { return e.status; }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    /**
     * Joined with newlines, so assertions such as "...\n~\nCannot modify the ACL" can match text
     * spread over consecutive messages.
     */
    private String output() { return String.join("\n", log); }

    @Test
    void realmAclAndSecurityGroupsDecideWhoMayAdministerTheRealm() throws Exception {
        // Entries made for this name govern the test's own later tool runs, as the loss of
        // authorisation further down shows.
        String me = System.getProperty("user.name");
        assertEquals(0, run(new AddSecurityGroup(), rname(), "-groupname=ops"));
        // Each add or remove is repeated, to check that the duplicate case, and below the missing
        // case, exits with its own non-zero code rather than 0.
        assertEquals(31, run(new AddSecurityGroup(), rname(), "-groupname=ops"), "a group made twice");
        assertEquals(0, run(new AddUserToSecurityGroup(), rname(), "-groupname=ops", "-user=" + me, "-host=*"));
        assertEquals(41, run(new AddUserToSecurityGroup(), rname(), "-groupname=ops", "-user=" + me, "-host=*"), "a member added twice");
        assertEquals(0, run(new AddUserToSecurityGroup(), rname(), "-groupname=ops", "-user=ann", "-host=h1"));
        assertEquals(0, run(new RemoveUserFromSecurityGroup(), rname(), "-groupname=ops", "-user=ann", "-host=h1"));
        assertEquals(31, run(new RemoveUserFromSecurityGroup(), rname(), "-groupname=ops", "-user=ann", "-host=h1"), "not a member");

        // Grants group ops access and admin API use. Because this user is in ops, the tools stay
        // authorised after the *@* subject entry is deleted below.
        assertEquals(0, run(new AddRealmACLEntry(), rname(), "-type=group", "-groupname=ops", "-canaccess=true", "-canuseadminapi=true"));
        assertEquals(0, run(new AddRealmACLEntry(), rname(), "-type=subject", "-user=eve", "-host=*", "-fullprivileges=true"));
        assertEquals(0, run(new DeleteRealmACLEntry(), rname(), "-type=subject", "-user=*", "-host=*"));
        assertEquals(31, run(new DeleteRealmACLEntry(), rname(), "-type=subject", "-user=*", "-host=*"), "no such entry");
        assertEquals(0, run(new DumpACL(), rname()), "still authorised through the group");
        String dump = output();
        // In the dump, ops lacks the right to modify the ACL, eve has it through full privileges,
        // and no fully privileged *@* entry is left.
        assertTrue(dump.contains("ACL entry subject: ops\n~\nCannot modify the ACL"), dump);
        assertTrue(dump.contains("ACL entry subject: eve@*\n~\nCan modify the ACL"), dump);
        assertFalse(dump.contains("*@*\n~\nCan modify the ACL\nCan list ACL\nHas got full privileges\nCan use admin"), dump);

        // a wildcard entry for this user is more specific than the group's, so it decides
        assertEquals(0, run(new AddRealmACLEntry(), rname(), "-type=subject", "-user=" + me, "-host=*", "-canaccess=true", "-canuseadminapi=true"));
        // Turning off admin API use on the user's own subject entry outweighs the group grant, so
        // the next admin call exits 6.
        assertEquals(0, run(new ModifyRealmACLEntry(), rname(), "-type=subject", "-user=" + me, "-host=*", "-canuseadminapi=false"));
        assertEquals(6, run(new AddSecurityGroup(), rname(), "-groupname=other"), "no longer authorised");

        // The refusal after a restart from the same directory shows that the ACL was written to
        // disk, not only held in memory.
        server.close();
        startServer();
        assertEquals(6, run(new ListInterfaces(), rname()), "the ACL survives a restart");
    }

    @Test
    void channelQueueAndContainerAclsChangeAndAreDumped() throws Exception {
        // Channel a/b and queue a/q make a a container with two stores. The container ACL tools
        // below act on both of them.
        assertEquals(0, run(new CreateChannel(), rname(), "-channelname=a/b"));
        assertEquals(0, run(new CreateQueue(), rname(), "-queuename=a/q"));
        assertEquals(0, run(new AddSecurityGroup(), rname(), "-groupname=readers"));
        // The channel is named with a dot here and with a slash later; both forms are expected to
        // reach a/b.
        assertEquals(0, run(new AddChannelACLEntry(), rname(), "-channelname=a.b", "-type=subject", "-user=bob", "-host=h", "-canread=true"));
        assertEquals(31, run(new AddChannelACLEntry(), rname(), "-channelname=a.b", "-type=subject", "-user=bob", "-host=h"), "entry exists");
        // An unknown channel and an unknown group fail with different codes.
        assertEquals(10, run(new AddChannelACLEntry(), rname(), "-channelname=nothere", "-type=subject", "-user=bob", "-host=h"));
        assertEquals(40, run(new AddChannelACLEntry(), rname(), "-channelname=a/b", "-type=group", "-groupname=nogroup"));
        assertEquals(0, run(new ModifyChannelACLEntry(), rname(), "-channelname=a/b", "-type=subject", "-user=bob", "-host=h", "-canwrite=true"));
        // a exists only as a container, not as a channel, so the channel tool does not find it.
        assertEquals(10, run(new ModifyChannelACLEntry(), rname(), "-channelname=a", "-type=subject", "-user=bob", "-host=h"), "a is a container");
        assertEquals(0, run(new AddQueueACLEntry(), rname(), "-queuename=a/q", "-type=group", "-groupname=readers", "-canread=true"));
        assertEquals(0, run(new ModifyQueueACLEntry(), rname(), "-queuename=a/q", "-type=group", "-groupname=readers", "-canpop=true"));
        assertEquals(0, run(new AddQueueACLEntry(), rname(), "-queuename=a/q", "-type=subject", "-user=bob", "-host=h"));
        assertEquals(0, run(new AddContainerACLEntry(), rname(), "-containername=a", "-type=subject", "-user=cy", "-host=*", "-canpurge=true"));
        // Container zz was never created.
        assertEquals(37, run(new AddContainerACLEntry(), rname(), "-containername=zz", "-type=subject", "-user=cy", "-host=*"));
        // At this point bob has entries on both a/b and a/q, so both of them gain the last-EID
        // right.
        assertEquals(0, run(new ModifyContainerACLEntry(), rname(), "-containername=a", "-type=subject", "-user=bob", "-host=h", "-cangetlasteid=true"),
                "modifies bob's entry on every store in a");
        assertEquals(0, run(new ModifyContainerACLEntry(), rname(), "-containername=a", "-type=subject", "-user=cy", "-host=*", "-canread=true"),
                "the container's entry stands on each of its stores");
        assertEquals(0, run(new DumpACL(), rname()));
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the matches. Two matches means cy's unchanged block appears once under a/b and
        // once under a/q.
        assertEquals(2, output().split("ACL entry subject: cy@\\*\n~\nCannot modify the ACL\nCannot list ACL\nHasn't got full privileges\n"
                + "Cannot get last EID\nCan purge events\n", -1).length - 1, output());
        assertEquals(0, run(new DumpACL(), rname()));
        assertTrue(output().contains("ACL entry subject: bob@h\n~\nCannot modify the ACL\nCannot list ACL\nHasn't got full privileges\n"
                + "Can get last EID\nCannot purge events\nCannot peek at queue"), output());
        assertEquals(0, run(new DeleteQueueACLEntry(), rname(), "-queuename=a/q", "-type=subject", "-user=bob", "-host=h"));
        // Once bob's queue entry is gone, the container change still succeeds; only a/b's entry is
        // updated.
        assertEquals(0, run(new ModifyContainerACLEntry(), rname(), "-containername=a", "-type=subject", "-user=bob", "-host=h", "-cangetlasteid=true"),
                "a/q no longer has an entry for bob and is passed over");
        // Deleting through the container removes cy's entry from every store in a, as the next
        // dump checks.
        assertEquals(0, run(new DeleteContainerACLEntry(), rname(), "-containername=a", "-type=subject", "-user=cy", "-host=*"));

        assertEquals(0, run(new DumpACL(), rname()));
        String dump = output();
        assertFalse(dump.contains("cy@*"), dump);
        // The default *@* entry is still listed first under the channel.
        assertTrue(dump.contains("Channel name: a/b\n~~~Outputting channel ACL entry~~~\nACL entry subject: *@*"), dump);
        assertTrue(dump.contains("ACL entry subject: bob@h\n~\nCannot modify the ACL\nCannot list ACL\nHasn't got full privileges\n"
                + "Can get last EID\nCannot purge events\nCan read channel\nCan publish to channel\n"), dump);
        assertTrue(dump.contains("ACL entry subject: readers\n~\nCannot modify the ACL\nCannot list ACL\nHasn't got full privileges\n"
                + "Cannot get last EID\nCannot purge events\nCan peek at queue\nCannot push to queue\nCan pop events from queue"), dump);
        // Exactly one bob@h block is left, the channel's one.
        assertEquals(1, dump.split("ACL entry subject: bob@h\n", -1).length - 1, "bob's queue entry was deleted: " + dump);

        // Deleting the group also removes its queue ACL entry from the dump.
        assertEquals(0, run(new DeleteSecurityGroup(), rname(), "-groupname=readers"));
        assertEquals(0, run(new DumpACL(), rname()));
        assertFalse(output().contains("ACL entry subject: readers"), "a deleted group's entries go with it");
        // The second delete of the same entry fails with the missing-entry code.
        assertEquals(0, run(new DeleteChannelACLEntry(), rname(), "-channelname=a/b", "-type=subject", "-user=bob", "-host=h"));
        assertEquals(31, run(new DeleteChannelACLEntry(), rname(), "-channelname=a/b", "-type=subject", "-user=bob", "-host=h"));
    }

    @Test
    void interfacesListenAreKeptInAdaptersNstAndCanBeStoppedModifiedAndDeleted() throws Exception {
        // Four separate free ports, one for each network interface added below.
        int socketPort = freePort(), sslPort = freePort(), httpPort = freePort(), httpsPort = freePort();
        File shm = new File(dir.toFile(), "shm");
        assertEquals(0, run(new AddSocketInterface(), rname(), "-adapter=127.0.0.1", "-port=" + socketPort, "-backlog=50"));
        assertEquals(31, run(new AddSocketInterface(), rname(), "-adapter=127.0.0.1", "-port=" + socketPort), "adapter and port in use");
        // -threads=0 is rejected even on a free port.
        assertEquals(31, run(new AddSocketInterface(), rname(), "-adapter=127.0.0.1", "-port=" + freePort(), "-threads=0"));
        assertEquals(31, run(new AddSSLInterface(), rname(), "-adapter=127.0.0.1", "-port=" + sslPort), "no key store: cannot start");
        File keystore = new File(dir.toFile(), "realm.jks");
        // Runs the JDK's keytool from java.home to create a JKS key store holding one RSA key pair
        // under alias realm with password secret. The test stops unless keytool exits 0, and
        // inheritIO sends keytool's output to the test console.
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "realm", "-dname", "CN=localhost",
                "-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start().waitFor());
        // The supplier builds the failure message only if the assertion fails, and reads the log
        // of this run.
        assertEquals(0, run(new AddSSLInterface(), rname(), "-adapter=127.0.0.1", "-port=" + sslPort, "-keystore=" + keystore,
                "-kspassword=secret", "-privatepassword=secret", "-alias=realm"), () -> output());
        // A plain TCP connect and close only proves that something listens on the SSL port; no
        // handshake takes place.
        new Socket("127.0.0.1", sslPort).close();
        assertEquals(0, run(new AddHTTPInterface(), rname(), "-adapter=127.0.0.1", "-port=" + httpPort, "-usewebsockets=false"));
        // HTTPS is added without a key store and still exits 0; the listing below checks only its
        // name, protocol and port.
        assertEquals(0, run(new AddHTTPSInterface(), rname(), "-adapter=127.0.0.1", "-port=" + httpsPort));
        assertEquals(0, run(new AddSHMInterface(), rname(), "-path=" + shm));
        assertTrue(new File(shm, "umSHMDriver.lck").exists(), "the shared-memory driver runs in its directory");

        // Connecting through the new socket port instead of rname() proves that the added
        // interface serves the realm.
        assertEquals(0, run(new ListInterfaces(), "-rname=nsp://localhost:" + socketPort), "the new interface serves the realm");
        String list = output();
        assertTrue(list.contains("name=nsp0, protocol=nsp, port=" + socketPort + ", adapter=127.0.0.1, status=Running"), list);
        // The HTTP interface is listed as Stopped, and starting it fails below.
        assertTrue(list.contains("name=nhp0, protocol=nhp, port=" + httpPort + ", adapter=127.0.0.1, status=Stopped"), list);
        assertTrue(list.contains("name=nhps0, protocol=nhps, port=" + httpsPort), list);
        assertTrue(list.contains("name=shm0, protocol=shm, port=0, adapter=" + shm + ", status=Running"), list);
        assertEquals(31, run(new ModifyInterface(), rname(), "-interface=nhp0", "-command=start"), "no HTTP server driver");

        // After stop, a connection to the port must be refused; after start it must succeed again.
        assertEquals(0, run(new ModifyInterface(), rname(), "-interface=nsp0", "-command=stop"));
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", socketPort).close());
        assertEquals(0, run(new ModifyInterface(), rname(), "-interface=nsp0", "-command=start"));
        new Socket("127.0.0.1", socketPort).close();
        // The modify command switches the interface to NIO and turns off autostart. The listing
        // through the same port shows it still serves afterwards.
        assertEquals(0, run(new ModifyInterface(), rname(), "-interface=nsp0", "-command=modify", "-allownio=true", "-autostart=false"));
        assertEquals(0, run(new ListInterfaces(), "-rname=nsp://localhost:" + socketPort), "restarted over NIO");
        assertEquals(0, run(new ModifyInterface(), rname(), "-interface=shm0", "-command=modify", "-autostart=false"));
        assertEquals(35, run(new DeleteInterface(), rname(), "-interface=nope"));
        assertEquals(0, run(new DeleteInterface(), rname(), "-interface=nhps0"));

        server.close();
        // This runs with the server closed, so the offline tool reads the saved interfaces. The
        // exact list shows nhps0's deletion was saved and the other four interfaces kept, in this
        // order.
        assertEquals(0, run(new DumpInterfacesOffline(), "-dirname=" + dir), "the offline tool reads the realm's adapters.nst");
        assertEquals(List.of("Interface Name: nhp0", "Interface Name: nsp0", "Interface Name: nsps0", "Interface Name: shm0"),
                log.stream().filter(l -> l.startsWith("Interface Name")).toList());
        startServer();
        assertEquals(0, run(new ListInterfaces(), rname()));
        // After the restart nsp0 is back but Stopped, because autostart=false was saved.
        assertTrue(output().contains("name=nsp0, protocol=nsp, port=" + socketPort + ", adapter=127.0.0.1, status=Stopped"),
                "autostart=false was kept: " + output());
        new Socket("127.0.0.1", sslPort).close(); // the SSL interface, with its key store from adapters.nst, auto-started
        assertEquals(0, run(new ModifyInterface(), rname(), "-interface=nsp0", "-command=start"));
        // Once nsp0 is started by hand, it serves sessions again.
        assertEquals(0, run(new ListInterfaces(), "-rname=nsp://localhost:" + socketPort));
    }

    @Test
    void savedSocketInterfaceServesSessionsOfANewServerProcess() throws Exception {
        int socketPort = freePort();
        // The interface is saved by the in-process server before that server is closed.
        assertEquals(0, run(new AddSocketInterface(), rname(), "-adapter=127.0.0.1", "-port=" + socketPort));
        server.close();
        // Set to null so stop does not close it a second time.
        server = null;
        // Starts the realm as a separate bash process from stubs/bin/realm-server, using the same
        // port, data directory and realm name. Merging stderr lets the loop below see all of its
        // output.
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/bin/realm-server", "-port=" + port, "-data=" + dir, "-name=adminrealm").redirectErrorStream(true);
        // Gives the script this test's class path through UM_CLASSPATH.
        builder.environment().put("UM_CLASSPATH", System.getProperty("java.class.path"));
        Process realm = builder.start();
        try {
            java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(realm.getInputStream()));
            String line, seen = "";
            while ((line = lines.readLine()) != null && !line.startsWith("Realm adminrealm serving")) seen += line + "\n";
            // line is null only if the stream ended before the ready line appeared.
            assertNotNull(line, seen);
            // A session over the saved socket port shows that the new process restored the
            // interface written by the earlier server.
            assertEquals(0, run(new ListInterfaces(), "-rname=nsp://localhost:" + socketPort), this::output);
        } finally {
            // Destroying the process and waiting for it frees the port and the directory before
            // cleanup runs.
            realm.destroy();
            realm.waitFor();
        }
    }

    @Test
    void healthMonitorPluginIsAddedOnlineAndOfflineOnceAMountPath() throws Exception {
        int http = freePort();
        // plugin[3] holds the mount path. The tests replace it in place to add more plugins with
        // the same protocol, adapter and port.
        String[] plugin = {"-protocol=http", "-adapter=0.0.0.0", "-port=" + http, "-mountpath=monitor"};
        // cat appends the target: -rname to work online, or -dirname to work offline.
        assertEquals(0, run(new AddHealthMonitorPlugin(), cat(plugin, rname())));
        assertEquals(57, run(new AddHealthMonitorPlugin(), cat(plugin, rname())), "the mount path is taken");
        assertEquals(0, run(new AddSocketInterface(), rname(), "-adapter=127.0.0.1", "-port=" + freePort()));
        // The offline tool exits 46 on the directory of a running server.
        assertEquals(46, run(new AddHealthMonitorPlugin(), cat(plugin, "-dirname=" + dir)), "offline while the server runs");

        server.close();
        server = null;
        // Even offline, the mount path monitor added online is still taken.
        assertEquals(57, run(new AddHealthMonitorPlugin(), cat(plugin, "-dirname=" + dir)), "kept in adapters.nst");
        plugin[3] = "-mountpath=other";
        assertEquals(0, run(new AddHealthMonitorPlugin(), cat(plugin, "-dirname=" + dir)));
        assertEquals(0, run(new DumpInterfacesOffline(), "-dirname=" + dir));
        // Exactly two interfaces are listed: the socket interface and one http interface that
        // carries both plugins.
        assertEquals(2, output().split("Interface Name: ").length - 1, "the http interface is not added twice: " + output());
    }

    @Test
    void healthMonitorPluginKeepsTheInterfacesOtherPlugins() throws Exception {
        String[] plugin = {"-protocol=http", "-adapter=0.0.0.0", "-port=" + freePort(), "-mountpath=monitor"};
        // Two online adds and then one offline add, all on the same protocol, adapter and port.
        assertEquals(0, run(new AddHealthMonitorPlugin(), cat(plugin, rname())));
        plugin[3] = "-mountpath=other";
        assertEquals(0, run(new AddHealthMonitorPlugin(), cat(plugin, rname())));
        server.close();
        server = null;
        plugin[3] = "-mountpath=third";
        assertEquals(0, run(new AddHealthMonitorPlugin(), cat(plugin, "-dirname=" + dir)));
        plugin[3] = "-mountpath=monitor";
        // Refusing monitor after the later adds shows that each add kept the plugins already on
        // the interface.
        assertEquals(57, run(new AddHealthMonitorPlugin(), cat(plugin, "-dirname=" + dir)), "kept by the online add of other");
        plugin[3] = "-mountpath=other";
        assertEquals(57, run(new AddHealthMonitorPlugin(), cat(plugin, "-dirname=" + dir)), "kept by the offline add of third");
    }

    /**
     * Returns a new array one element longer than args, with more as the last element. Because
     * args is copied, later edits to plugin[3] do not change arrays already passed.
     */
    private static String[] cat(String[] args, String more) {
        String[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = more;
        return all;
    }
}
