/*
 * Runs the cluster, site and zone admin tools against three RealmServer instances named r0 to r2,
 * each with its own free port and data subdirectory, and checks exit codes, captured log messages
 * and System.out. Log messages are gathered through a handler on the "UMTool" logger, and
 * System.out is redirected into a buffer. A SecurityManager turns each System.exit into an Exit,
 * which run catches and returns as the status. zoneAndLinks and remoteClusters read zone
 * membership, realm links and known clusters directly over nRealmNode sessions, to check what the
 * tools changed.
 */
package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.cluster.CreateCluster;
import com.zallador.um.tools.cluster.DeleteCluster;
import com.zallador.um.tools.cluster.DumpClusterNamedObjectsState;
import com.zallador.um.tools.cluster.GetServerClusterState;
import com.zallador.um.tools.recovery.ModifyPrimeFlagOffline;
import com.zallador.um.tools.site.*;
import com.zallador.um.tools.store.CreateChannel;
import com.zallador.um.tools.store.CreateDurable;
import com.zallador.um.tools.store.CreateQueue;
import com.zallador.um.tools.zone.*;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminAPI.nZoneManager;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Cluster and site tools across three in-process stand-in servers, run as runUMTool runs them. */
@Timeout(120)
class ClusterToolsTest {
    @TempDir Path dir;
    /**
     * Index i holds realm ri. A test may append a fourth server so that stop closes it too.
     */
    private final List<RealmServer> servers = new ArrayList<>();
    /**
     * Holds only the first three ports; the fourth server's port stays local to its test.
     */
    private final int[] ports = new int[3];
    /** Held here: java.util.logging keeps loggers weakly, and a collected one would lose the handler. */
    private static final Logger UM_LOG = Logger.getLogger("UMTool");
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() { }
        public void close() { } };
    /**
     * GetServerClusterState's state line is checked here rather than in the log, so run resets
     * this buffer along with the log.
     */
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private PrintStream previousOut;
    private SecurityManager previousManager;

    /**
     * Carries the status of a trapped System.exit back to run.
     */
    static final class Exit extends SecurityException { final int status; Exit(int status) { this.status = status; } }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws IOException {
        for (int i = 0; i < 3; i++) {
            try (ServerSocket s = new ServerSocket(0)) { ports[i] = s.getLocalPort(); }
            // Each realm gets subdirectory rN and name rN. ShowSites and zoneAndLinks print these
            // names, and the offline tool reads r1's directory.
            RealmServer server = new RealmServer(ports[i], dir.resolve("r" + i).toFile(), "r" + i);
            server.start();
            servers.add(server);
        }
        UM_LOG.addHandler(capture);
        previousOut = System.out;
        // Autoflush makes printed lines reach the buffer before the test reads it.
        System.setOut(new PrintStream(stdout, true));
        previousManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { throw new Exit(status); } });
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        // Restores the manager and System.out first, then closes every server in the list.
        System.setSecurityManager(previousManager);
        System.setOut(previousOut);
        UM_LOG.removeHandler(capture);
        servers.forEach(RealmServer::close);
    }

    /**
     * Has no -rname= prefix, so callers can also join several addresses into -rnames.
     */
    private String rname(int i) { return "nsp://localhost:" + ports[i]; }

    private int run(UMToolInterface tool, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = tool.getToolName();
        System.arraycopy(args, 0, all, 1, args.length);
        log.clear();
        // Clears both captures, so each assertion sees only the last tool's output.
        stdout.reset();
        try { UMToolCommon.executeTool(tool, all, true); } catch (Exit e) { return e.status; }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    private String output() { return String.join("\n", log); }

    @Test
    void clusterFormsReportsMemberStatesAndIsDeleted() {
        assertEquals(39, run(new GetServerClusterState(), "-rname=" + rname(1)), "in no cluster");
        assertTrue(stdout.toString().contains("STATE: NOT CLUSTERED"), stdout.toString());
        // Creating the cluster on all three realms also blocks the second cluster below, which
        // only has to exit non-zero.
        assertEquals(0, run(new CreateCluster(), "-clustername=c1", "-convertlocal=false",
                "-rnames=" + rname(0) + "," + rname(1) + "," + rname(2)));
        assertNotEquals(0, run(new CreateCluster(), "-clustername=c2", "-convertlocal=false",
                "-rnames=" + rname(1) + "," + rname(2)), "members of a cluster already");
        assertEquals(0, run(new GetServerClusterState(), "-rname=" + rname(0)));
        // trim removes the trailing line break, so the whole captured output must equal this one
        // state line.
        assertEquals("STATE: MASTER", stdout.toString().trim());
        assertEquals(0, run(new GetServerClusterState(), "-rname=" + rname(2)));
        assertEquals("STATE: SLAVE", stdout.toString().trim());
        assertEquals(0, run(new CreateChannel(), "-rname=" + rname(2), "-channelname=ch"));
        assertEquals(0, run(new CreateDurable(), "-rname=" + rname(2), "-channelname=ch", "-durablename=d", "-durabletype=S"));
        assertEquals(0, run(new CreateQueue(), "-rname=" + rname(2), "-queuename=q"));
        // With verbose mode, the exact row for durable d is expected once d, created through r2,
        // exists on every member.
        assertEquals(0, run(new DumpClusterNamedObjectsState(), "-rnames=" + rname(0) + "," + rname(1) + "," + rname(2), "-verbosemode=true"));
        assertTrue(log.contains("d,true,false,true,false,true,false"), "made on every member: " + output());

        // After r0 closes, r1 reports MASTER.
        servers.get(0).close();
        assertEquals(0, run(new GetServerClusterState(), "-rname=" + rname(1)));
        assertEquals("STATE: MASTER", stdout.toString().trim(), "the next member takes over");

        assertEquals(31, run(new DeleteCluster(), "-rname=" + rname(1), "-clustername=other", "-deletestores=false"));
        // The name C1 deletes cluster c1, while other is refused, so the name match is expected to
        // ignore case.
        assertEquals(0, run(new DeleteCluster(), "-rname=" + rname(1), "-clustername=C1", "-deletestores=false"));
        assertEquals(39, run(new GetServerClusterState(), "-rname=" + rname(2)), "gone from every reachable member");
    }

    @Test
    void sitesAreCreatedMadePrimeShownAndDeletedOnEveryMember() throws IOException {
        // Creating a site fails before any cluster exists.
        assertEquals(39, run(new CreateSite(), "-sitename=s1", "-rnames=" + rname(0)), "not clustered");
        assertEquals(0, run(new CreateCluster(), "-clustername=c", "-convertlocal=false",
                "-rnames=" + rname(0) + "," + rname(1) + "," + rname(2)));
        assertEquals(0, run(new CreateSite(), "-sitename=s1", "-rnames=" + rname(0) + "," + rname(1)));
        assertEquals(0, run(new CreateSite(), "-sitename=s2", "-rnames=" + rname(2)));
        assertEquals(0, run(new SetPrimeSite(), "-sitename=s2", "-rname=" + rname(0), "-setprime=true"));
        assertEquals(0, run(new ShowSites(), "-rname=" + rname(2)));
        // Listed from r2 after the prime flag was set through r0, so every member shares the same
        // site layout.
        assertTrue(output().contains("\ts1 | Prime: false\n\t\tr0\n\t\tr1\n\ts2 | Prime: true\n\t\tr2\n\tRealms not member of a site:"), output());
        assertEquals(51, run(new SetPrimeSite(), "-sitename=s9", "-rname=" + rname(0), "-setprime=true"));

        // A site deleted through r2 is gone when listed from r1.
        assertEquals(0, run(new DeleteSite(), "-sitename=s1", "-rname=" + rname(2)));
        assertEquals(0, run(new ShowSites(), "-rname=" + rname(1)));
        assertTrue(output().contains("\ts2 | Prime: true\n\t\tr2\n\tRealms not member of a site:\n"), output());
        assertFalse(output().contains("s1"), output());

        // the offline tool reads the stopped member's cluster.nst
        servers.get(1).close();
        // With r1 stopped, the offline tool reads the site state from its data directory.
        assertEquals(0, run(new ModifyPrimeFlagOffline(), "-datadirectory=" + dir.resolve("r1")));
        assertTrue(output().contains("s2=true"), output());
    }

    /** The realm's zone (null: none) and the names of the realms it links to, e.g. "z [r1, r2]". */
    private String zoneAndLinks(int i) throws Exception {
        // The session is closed in the finally block whatever the result.
        nRealmNode node = new nRealmNode(new nSessionAttributes(rname(i)));
        try {
            nZone zone = node.getZoneManager().getZone();
            // A TreeSet sorts the linked realm names, so the string does not depend on list order.
            TreeSet<String> links = new TreeSet<>();
            for (nRealmNode linked : node.getRealmList()) links.add(linked.getName());
            // Only a zone equal to nZoneManager.createZone("z") prints as z; any other zone prints
            // as other.
            return (zone == null ? "none" : zone.equals(nZoneManager.createZone("z")) ? "z" : "other") + " " + links;
        } finally { node.close(); }
    }

    @Test
    void realmZonesLinkTheirMembersPairwiseAndUnlinkThemOnLeaving() throws Exception {
        assertEquals(0, run(new CreateZone(), "-zonename=z", "-rnames=" + rname(0) + "," + rname(1)));
        // A zone of r0 and r1 links the two realms to each other.
        assertEquals("z [r1]", zoneAndLinks(0), "linked to the other member");
        // Adding r2 through member r1 links r2 to both existing members, and r0 now lists r1 and
        // r2.
        assertEquals(0, run(new AddMemberToZone(), "-rname=" + rname(2), "-zonememberrname=" + rname(1)));
        assertEquals("z [r0, r1]", zoneAndLinks(2));
        assertEquals("z [r1, r2]", zoneAndLinks(0));

        // With removejoins, r1 loses its zone and all its links, and r0 keeps only r2.
        assertEquals(0, run(new RemoveMemberFromZone(), "-rname=" + rname(1), "-removejoins=true"));
        assertEquals("none []", zoneAndLinks(1));
        assertEquals("z [r2]", zoneAndLinks(0));
        assertEquals(0, run(new DeleteZone(), "-rname=" + rname(2)));
        // Deleting the zone through r2 without removejoins leaves the r0 and r2 links in place.
        assertEquals("none [r0]", zoneAndLinks(2), "links stay without removejoins");
        assertEquals("none [r2]", zoneAndLinks(0));
    }

    @Test
    void clusterZonesLinkTheClustersBothWays() throws Exception {
        int port3;
        try (ServerSocket s = new ServerSocket(0)) { port3 = s.getLocalPort(); }
        RealmServer fourth = new RealmServer(port3, dir.resolve("r3").toFile(), "r3");
        fourth.start();
        // The fourth server is added to servers so stop closes it.
        servers.add(fourth);
        String r3 = "nsp://localhost:" + port3;
        assertEquals(0, run(new CreateCluster(), "-clustername=a", "-convertlocal=false", "-rnames=" + rname(0) + "," + rname(1)));
        assertEquals(0, run(new CreateCluster(), "-clustername=b", "-convertlocal=false", "-rnames=" + rname(2) + "," + r3));
        // Both zone members come from cluster a.
        assertEquals(0, run(new CreateZone(), "-zonename=z", "-rnames=" + rname(0) + "," + rname(1)), "two members of one cluster");
        assertEquals(0, run(new AddMemberToZone(), "-rname=" + rname(2), "-zonememberrname=" + rname(1)));
        // Once r2 of cluster b joins, a member of a knows b, and b's other member r3 knows a.
        assertEquals("[b]", remoteClusters(rname(0)), "every member of a knows b");
        assertEquals("[a]", remoteClusters(r3));
        // Removing r2 with removejoins clears the remote cluster on both sides.
        assertEquals(0, run(new RemoveMemberFromZone(), "-rname=" + rname(2), "-removejoins=true"));
        assertEquals("[]", remoteClusters(rname(1)));
        assertEquals("[]", remoteClusters(r3));
    }

    /**
     * Opens a session, collects and sorts the names of the remote clusters known to this realm's
     * cluster, and always closes the session. Each element is cast to nClusterNode to read its
     * name.
     */
    private static String remoteClusters(String rname) throws Exception {
        nRealmNode node = new nRealmNode(new nSessionAttributes(rname));
        try {
            TreeSet<String> names = new TreeSet<>();
            for (Object cluster : node.getCluster().getKnownRemoteClusters()) names.add(((com.zalvavio.nirvana.nAdminAPI.nClusterNode) cluster).getName());
            return names.toString();
        } finally { node.close(); }
    }
}
