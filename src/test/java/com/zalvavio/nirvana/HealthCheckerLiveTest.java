/*
 * Drives HealthChecker against three realm servers started in-process on free local ports, each
 * with its own data folder. Each test first builds realm state with other admin tools, then runs
 * the checker and matches the findings it prints. Every tool goes through run, which clears the
 * captured standard output and turns System.exit into a thrown Exit through a replacement
 * SecurityManager. A test can therefore read back both the exit status and only that tool's
 * output. start sets up the servers, then the manager, then the output redirect; stop undoes the
 * redirect and the manager before it closes the servers.
 */
package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.JMSAdmin.CreateConnectionFactory;
import com.zallador.um.tools.JMSAdmin.CreateJMSQueue;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.cluster.CreateCluster;
import com.zallador.um.tools.healthchecker.HealthChecker;
import com.zallador.um.tools.publish.PublishChannel;
import com.zallador.um.tools.publish.PublishQueue;
import com.zallador.um.tools.store.CreateChannel;
import com.zallador.um.tools.store.CreateDurable;
import com.zallador.um.tools.store.CreateJoin;
import com.zallador.um.tools.store.CreateQueue;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** HealthChecker against live in-process stand-in realms (one, or a cluster), run as runUMTool runs it. */
@Timeout(120)
class HealthCheckerLiveTest {
    /**
     * JUnit supplies a fresh folder per test, so realm stores never carry over from one test to
     * the next.
     */
    @TempDir Path dir;
    private final List<RealmServer> servers = new ArrayList<>();
    private final String[] rnames = new String[3];
    private SecurityManager previousManager;
    private PrintStream previousOut;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Holds the first status passed to System.exit during one run. It is volatile so that a status
     * recorded on another thread is seen by run.
     */
    private volatile Integer firstExit;

    /**
     * Thrown from checkExit so that System.exit unwinds back into run instead of ending the JVM.
     */
    static final class Exit extends SecurityException { Exit() { super("exit"); } }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws IOException {
        for (int i = 0; i < 3; i++) {
            int port;
            // Port 0 lets the OS pick a free port. The socket is closed at once so the realm
            // server can bind that same port.
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            rnames[i] = "-rname=nsp://localhost:" + port;
            RealmServer server = new RealmServer(port, dir.resolve("r" + i).toFile(), "r" + i);
            server.start();
            servers.add(server);
        }
        previousManager = System.getSecurityManager();
        // The empty checkPermission lets every other operation through, including putting the old
        // manager back in stop. checkExit keeps only the first status, so a later exit cannot
        // overwrite it.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { if (firstExit == null) firstExit = status; throw new Exit(); } });
        previousOut = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        System.setOut(previousOut);
        System.setSecurityManager(previousManager);
        servers.forEach(RealmServer::close);
    }

    /** Runs the tool as runUMTool does; returns the first exit code (HealthChecker's own System.exit included). */
    private int run(UMToolInterface tool, String... args) {
        // The tool name goes first, as on the runUMTool command line: run(tool, "-a", "-b") passes
        // {name, "-a", "-b"}.
        String[] all = new String[args.length + 1];
        all[0] = tool.getToolName();
        System.arraycopy(args, 0, all, 1, args.length);
        firstExit = null;
        // Resetting here means that out holds only this tool's output when the caller reads it.
        out.reset();
        // firstExit is returned rather than the status of the exit that unwound the call, so when
        // more than one exit happens during a call, the first status wins.
        try { UMToolCommon.executeTool(tool, all, true); } catch (Exit e) { return firstExit; }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    /** The check names listed after the "didn't find any problems" line. */
    private String passed(String output) {
        // Everything from the marker to the end is returned, so a check name printed before the
        // marker doesn't count. Without the marker the result is "", and any contains on it is
        // false.
        int at = output.indexOf("didn't find any problems:");
        return at < 0 ? "" : output.substring(at);
    }

    @Test
    void defaultModePrintsFindingsAndTheChecksThatFoundNothing() {
        assertEquals(0, run(new CreateJMSQueue(), rnames[0], "-queuename=jobs", "-type=R"));
        assertEquals(0, run(new PublishQueue(), rnames[0], "-queuename=jobs", "-message=m", "-count=3"));
        assertEquals(0, run(new CreateConnectionFactory(), rnames[0], "-factoryname=cf"));

        // There are three unconsumed events and -threshold=2, and the queue warning below is
        // expected to report the count 3.
        assertEquals(0, run(new HealthChecker(), rnames[0], "-threshold=2"));
        String def = out.toString();
        assertTrue(def.contains("WARN: Number of events published to queue:'jobs', queue type:'Reliable' and still not consumed are 3"), def);
        // the JNDI bindings are read from the realm's naming context channel
        assertTrue(def.contains("ERROR: Realm  r0 :localhost used in connection factory :cf"), def);
        assertFalse(def.contains("No JNDI entry for store jobs"), "the queue is bound: " + def);
        assertTrue(passed(def).contains("DurableMismatchCheck"), def);
        // QueueLargeStoreCheck must be missing from the passed list, because the backlog in jobs
        // gives it something to report.
        assertFalse(passed(def).contains("QueueLargeStoreCheck"), def);
        assertFalse(def.contains("REALM ACL WARNINGS CHECK"), "only mode all runs it: " + def);
    }

    @Test
    void modeAllAlsoRunsTheRealmAclCheck() {
        assertEquals(0, run(new HealthChecker(), rnames[1], "-mode=all"));
        assertTrue(out.toString().contains("WARN: ACL (*@*) has full privilege on Realm [r1]"), out::toString);
    }

    @Test
    void checkRunsOnlyTheNamedCheck() {
        assertEquals(0, run(new HealthChecker(), rnames[0], "-check=RealmACLCheck"));
        String only = out.toString();
        assertTrue(only.contains("REALM ACL WARNINGS CHECK"), only);
        assertFalse(only.contains("didn't find any problems"), only);
        assertFalse(only.contains("QUEUE LARGE STORAGE CHECK"), only);

        // The expected code comes from the ErrorCodes mapping for the exception class, so the test
        // follows whatever code that mapping gives.
        int expected = ErrorCodes.getErrorType(new nAdminIllegalArgumentException());
        assertEquals(expected, run(new HealthChecker(), rnames[0], "-check=NoSuchCheck"));
        assertTrue(out.toString().contains("ERROR: Can not find check with name : NoSuchCheck"), out::toString);
    }

    @Test
    void clusterMembersAreComparedAndLaggingJoinsReported() {
        // early is created on r1 before the cluster exists, so it lives only on r1 and takes a
        // channel id there that r0 never hands out.
        assertEquals(0, run(new CreateChannel(), rnames[1], "-channelname=early"));
        String r0 = rnames[0].substring(7), r1 = rnames[1].substring(7);
        // The cluster holds only r0 and r1; r2 stays standalone and serves as the join target.
        assertEquals(0, run(new CreateCluster(), "-clustername=hc", "-convertlocal=false", "-rnames=" + r0 + "," + r1));
        // made on every member, but r1's channel c gets another id (early took one) and events stay where published
        assertEquals(0, run(new CreateChannel(), rnames[0], "-channelname=c", "-type=R"));
        assertEquals(0, run(new CreateDurable(), rnames[0], "-channelname=c", "-durablename=d", "-durabletype=N"));
        assertEquals(0, run(new CreateChannel(), rnames[2], "-channelname=x"));
        assertEquals(0, run(new CreateJoin(), rnames[0], "-channelhost=c", "-channeldest=x", "-rnamedest=" + rnames[2].substring(7)));
        // Stopping r2 after the join is made means the event published next cannot reach channel
        // x.
        servers.get(2).close();
        assertEquals(0, run(new PublishChannel(), rnames[0], "-channelname=c", "-message=m"));
        assertEquals(0, run(new CreateQueue(), rnames[0], "-queuename=q", "-type=M"));
        assertEquals(0, run(new PublishQueue(), rnames[0], "-queuename=q", "-message=m", "-count=2"));

        // The checker runs against r1, yet it reports r0's durable, event id and queue state, so
        // it reads every member.
        assertEquals(0, run(new HealthChecker(), rnames[1], "-threshold=1"));
        String def = out.toString();
        assertTrue(def.contains("ERROR: Durable (d) OutstandingEvents mismatch [r1] does not equal [r0] channel (c)"), def);
        assertTrue(def.contains("WARN: Store (c) EID mismatch [r1] does not equal [r0]"), def);
        assertTrue(def.contains("ERROR: Could not find store (early) on realm [r0] but it is present on realm [r1]"), def);
        // the join to the stopped realm r2 lost the event: it stays behind the channel
        assertTrue(def.contains("ERROR: non-synchronized join on channel (c) and last event id is ["), def);
        assertTrue(def.contains("] but join's last event id is [-1]"), def);
        assertTrue(def.contains("INFO: Given node is part of a cluster with 2 nodes."), def);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. Exactly one means the warning appears for a single realm.
        assertEquals(1, def.split("WARN: Number of events published to queue:'q', queue type:'Mixed' and still not consumed are 2", -1).length - 1,
                "the queue's events are on r0 only: " + def);
    }
}
