/*
 * Exercises HealthChecker's -xml mode, which compares realm exports written to files. Each test
 * starts two realm servers in-process and populates them with admin tools. ExportRealmXML then
 * writes each realm to a temporary file, and the checker gets both paths in one comma-separated
 * argument. In the expected messages realm2, from the second file, is the realm reported as
 * lacking or differing from realm1. run and the exit handling work as in the live test: the first
 * System.exit status is kept, and standard output is captured per run.
 */
package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;
import com.zallador.um.tools.JMSAdmin.CreateConnectionFactory;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.datagroup.CreateDataGroup;
import com.zallador.um.tools.healthchecker.HealthChecker;
import com.zallador.um.tools.misc.ExportRealmXML;
import com.zallador.um.tools.misc.ImportRealmXML;
import com.zallador.um.tools.publish.PublishChannel;
import com.zallador.um.tools.store.CreateChannel;
import com.zallador.um.tools.store.CreateDurable;
import com.zallador.um.tools.store.CreateJoin;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** HealthChecker on exported realm XML: joins, durables, data groups, store properties and JNDI, run as runUMTool runs the tools. */
@Timeout(120)
class HealthCheckerXmlTest {
    @TempDir Path dir;
    /**
     * Full "-rname=" arguments for the two realms, built once the ports are known.
     */
    private String r1, r2;
    private RealmServer server1, server2;
    private SecurityManager previousManager;
    private PrintStream previousOut;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private volatile Integer firstExit;

    static final class Exit extends SecurityException { Exit() { super("exit"); } }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws IOException {
        int port1 = freePort(), port2 = freePort();
        r1 = "-rname=nsp://localhost:" + port1; r2 = "-rname=nsp://localhost:" + port2;
        // Files.createDirectory throws if the folder already exists, so each server starts on a
        // new, empty folder.
        server1 = new RealmServer(port1, Files.createDirectory(dir.resolve("r1")).toFile(), "realm1"); server1.start();
        server2 = new RealmServer(port2, Files.createDirectory(dir.resolve("r2")).toFile(), "realm2"); server2.start();
        previousManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            // checkExit keeps only the first status, and the empty checkPermission allows the
            // restore in stop.
            public void checkExit(int status) { if (firstExit == null) firstExit = status; throw new Exit(); } });
        previousOut = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        System.setOut(previousOut);
        System.setSecurityManager(previousManager);
        server1.close(); server2.close();
    }

    /**
     * Port 0 lets the OS pick a free port, which is released when the socket closes so a server
     * can bind it.
     */
    private static int freePort() throws IOException { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    private int run(UMToolInterface tool, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = tool.getToolName();
        System.arraycopy(args, 0, all, 1, args.length);
        firstExit = null;
        out.reset();
        // The first recorded exit status is returned, even if a later exit is what unwound the
        // call.
        try { UMToolCommon.executeTool(tool, all, true); } catch (Exit e) { return firstExit; }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    /**
     * -exportall=true must succeed. The path is returned so that two exports can be joined into
     * one -xml argument.
     */
    private String export(String rname, String file) {
        String path = dir.resolve(file).toString();
        assertEquals(0, run(new ExportRealmXML(), rname, "-filename=" + path, "-exportall=true"));
        return path;
    }

    /** realm1: channels c, c2 and s (sync each write, small spindles), a join c to c2, durables d1 and d2, data group g1, factory cf. */
    private void populateRealm1() {
        for (String channel : new String[] { "c", "c2" }) {
            assertEquals(0, run(new CreateChannel(), r1, "-channelname=" + channel, "-type=R"));
        }
        // Channel s is what the store-property checks react to: sync on each write, and 500 events
        // per spindle, which is under the 1000 that the spindle warning names.
        assertEquals(0, run(new CreateChannel(), r1, "-channelname=s", "-type=P", "-synceachwrite=true", "-multifileeventsperspindle=500"));
        assertEquals(0, run(new CreateJoin(), r1, "-channelhost=c", "-channeldest=c2"));
        assertEquals(0, run(new CreateDurable(), r1, "-channelname=c", "-durablename=d1", "-durabletype=N"));
        assertEquals(0, run(new CreateDurable(), r1, "-channelname=c", "-durablename=d2", "-durabletype=S"));
        assertEquals(0, run(new CreateDataGroup(), r1, "-datagroupname=g1", "-priority=3"));
        assertEquals(0, run(new CreateConnectionFactory(), r1, "-factoryname=cf"));
    }

    @Test
    void mismatchesBetweenTwoRealmsAreReported() {
        populateRealm1();
        // realm2 gets c, c2 and s, but s without sync on each write. Of the durables it gets only
        // d1, and it gets no join, d2, g1 or cf, so each gap yields one of the messages below.
        for (String channel : new String[] { "c", "c2" }) {
            assertEquals(0, run(new CreateChannel(), r2, "-channelname=" + channel, "-type=R"));
        }
        assertEquals(0, run(new CreateChannel(), r2, "-channelname=s", "-type=P"));
        assertEquals(0, run(new CreateDurable(), r2, "-channelname=c", "-durablename=d1", "-durabletype=N"));
        // The two events go to c on realm1 only, so d1's outstanding count and c's event id differ
        // between the realms.
        assertEquals(0, run(new PublishChannel(), r1, "-channelname=c", "-message=hi", "-count=2"));
        // Both exports are taken after all changes. Their order in the argument matches the realm
        // order in the expected messages.
        String files = "-xml=" + export(r1, "1.xml") + "," + export(r2, "2.xml");

        assertEquals(0, run(new HealthChecker(), files));
        String def = out.toString();
        assertTrue(def.contains("ERROR: Could not find join from (c) to (c2) on realm [realm2] but it is present on [realm1]"), def);
        assertTrue(def.contains("ERROR: Durable (d1) OutstandingEvents mismatch [realm2] does not equal [realm1] channel (c)"), def);
        assertTrue(def.contains("ERROR: Could not find durable (d2) on realm [realm2] but it is present on [realm1]"), def);
        assertTrue(def.contains("WARN: Store (c) EID mismatch [realm2] does not equal [realm1]"), def);
        assertTrue(def.contains("ERROR: Store (s) SyncOnEachWrite mismatch [realm2] does not equal [realm1]"), def);
        assertTrue(def.contains("WARN: Store (s) has Sync each write enabled, which may impact performance [realm1]"), def);
        assertTrue(def.contains("WARN: Store (s) has spindle size less than 1000"), def);
        assertTrue(def.contains("ERROR: Realm  realm1 :localhost used in connection factory :cf"), def);
        assertFalse(def.contains("Data Group"), "the data group check runs only in mode all: " + def);

        // The same files are checked again with -mode=all, which also runs the data group check.
        assertEquals(0, run(new HealthChecker(), files, "-mode=all"));
        assertTrue(out.toString().contains("ERROR: Could not find Data Group (g1) on realm [realm2] but it is present on realm [realm1]"), out::toString);
    }

    /** realm1: joins c to c2 and c to c3, durable d on c and c2, factories cf; realm2: join c to c3, d on c only, cf and cf2. */
    @Test
    void sameNamedDurablesSharedJoinSourcesAndExtraJndiOnTheLaterRealmAreReported() {
        // Everything made in this loop exists on both realms, so none of it should appear as a
        // difference.
        for (String r : new String[] { r1, r2 }) {
            for (String channel : new String[] { "c", "c2", "c3" }) assertEquals(0, run(new CreateChannel(), r, "-channelname=" + channel, "-type=R"));
            assertEquals(0, run(new CreateJoin(), r, "-channelhost=c", "-channeldest=c3"));
            assertEquals(0, run(new CreateDurable(), r, "-channelname=c", "-durablename=d", "-durabletype=N"));
            assertEquals(0, run(new CreateConnectionFactory(), r, "-factoryname=cf"));
        }
        // Only realm1 gets a second join from c and a durable d on c2, which shares its name with
        // d on c. Only realm2 gets factory cf2. The d on c2 is still reported missing on realm2,
        // even though a d exists there on c.
        assertEquals(0, run(new CreateJoin(), r1, "-channelhost=c", "-channeldest=c2"));
        assertEquals(0, run(new CreateDurable(), r1, "-channelname=c2", "-durablename=d", "-durabletype=N"));
        assertEquals(0, run(new CreateConnectionFactory(), r2, "-factoryname=cf2"));

        assertEquals(0, run(new HealthChecker(), "-xml=" + export(r1, "1.xml") + "," + export(r2, "2.xml")));
        String def = out.toString();
        assertTrue(def.contains("ERROR: Could not find join from (c) to (c2) on realm [realm2] but it is present on [realm1]"), def);
        assertTrue(def.contains("ERROR: Could not find durable (d) on realm [realm2] but it is present on [realm1]"), def);
        assertTrue(def.contains("ERROR: Mismatch in com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSet@ config between realm1 and realm2\n"), def);
    }

    @Test
    void importRecreatesJoinsDurablesDataGroupsStorePropertiesAndJndi() {
        populateRealm1();
        String xml1 = export(r1, "1.xml");
        // realm1's export is imported into realm2. The second import must also exit with 0 even
        // though every object already exists.
        assertEquals(0, run(new ImportRealmXML(), r2, "-filename=" + xml1, "-importall=true"));
        assertEquals(0, run(new ImportRealmXML(), r2, "-filename=" + xml1, "-importall=true"), "importing again changes nothing");

        assertEquals(0, run(new HealthChecker(), "-xml=" + xml1 + "," + export(r2, "2.xml"), "-mode=all"));
        String all = out.toString();
        // Any "Could not find" or mismatch line would mean the import skipped an object or a store
        // property.
        assertFalse(all.contains("Could not find") || all.contains(") mismatch") || all.contains("Mismatch in"), all);
        // The connection-factory error now names realm2's own cf, so it comes from one realm's
        // JNDI and not from a difference between the two.
        assertTrue(all.contains("ERROR: Realm  realm2 :localhost used in connection factory :cf"), all);
    }
}
