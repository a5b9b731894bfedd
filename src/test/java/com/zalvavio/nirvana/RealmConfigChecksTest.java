/*
 * Covers the realm configuration groups, which the server keeps and realm XML export and import
 * carry. HealthChecker's configuration, server protection, fix level and environment checks read
 * them, live or from XML. start launches two realm servers. It then exports realm1's untouched
 * configuration as the default profile into a temporary install tree that the WORKING_DIR system
 * property points into, so the checks compare against a new realm's own values. importWaitTimeOne
 * derives a changed profile from that file and imports it into realm2, giving the checks exactly
 * one setting off its default. run and the exit handling match the other tool tests.
 */
package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.cluster.CreateCluster;
import com.zallador.um.tools.healthchecker.HealthChecker;
import com.zallador.um.tools.misc.ExportRealmXML;
import com.zallador.um.tools.misc.ImportRealmXML;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

/**
 * The realm's configuration groups: kept by the stand-in server, carried by realm XML, and read by the
 * HealthChecker's live and XML configuration, server protection and fix level checks, run as runUMTool runs them.
 */
@Timeout(120)
class RealmConfigChecksTest {
    /**
     * The warning every test expects once realm2 holds 750 instead of the profile's 500.
     */
    static final String CHANGED_WARN = "WARN: ConfigGroup [Server Protection] has set (FlowControlWaitTimeOne : 750) on [realm2] but Default Value is : 500";
    @TempDir Path dir;
    private int port1, port2;
    private RealmServer server1, server2;
    private SecurityManager previousManager;
    private PrintStream previousOut;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private volatile Integer firstExit;
    /**
     * The earlier value of WORKING_DIR, put back in stop. Null means the property was unset.
     */
    private String previousWorkingDir;

    static final class Exit extends SecurityException { final int status; Exit(int status) { this.status = status; } }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws IOException {
        port1 = freePort(); port2 = freePort();
        server1 = new RealmServer(port1, dir.resolve("r1").toFile(), "realm1"); server1.start();
        server2 = new RealmServer(port2, dir.resolve("r2").toFile(), "realm2"); server2.start();
        previousManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { if (firstExit == null) firstExit = status; throw new Exit(status); } });
        previousOut = System.out;
        System.setOut(new PrintStream(out, true));
        // the default profile the configuration checks compare with: <WORKING_DIR>/../../server/profiles/wm.xml
        previousWorkingDir = System.setProperty("WORKING_DIR", Files.createDirectories(dir.resolve("install/tools/bin")).toString());
        Path profile = Files.createDirectories(dir.resolve("install/server/profiles")).resolve("wm.xml");
        // The export runs before any test changes realm1, so the profile holds the values of a
        // newly started realm.
        assertEquals(0, run(new ExportRealmXML(), rname(port1), "-filename=" + profile, "-realmconfiguration=true"), "a new realm has the defaults");
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        System.setSecurityManager(previousManager);
        System.setOut(previousOut);
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        if (previousWorkingDir == null) System.clearProperty("WORKING_DIR"); else System.setProperty("WORKING_DIR", previousWorkingDir);
        server1.close(); server2.close();
    }

    private static int freePort() throws IOException { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }
    private static String rname(int port) { return "-rname=nsp://localhost:" + port; }

    private int run(UMToolInterface tool, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = tool.getToolName();
        System.arraycopy(args, 0, all, 1, args.length);
        out.reset();
        firstExit = null;
        // The first recorded status is returned, even if a later exit is what unwound the call.
        try { UMToolCommon.executeTool(tool, all, true); } catch (Exit e) { return firstExit; }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    /** Imports the default profile with Server Protection's FlowControlWaitTimeOne set to value into realm2. */
    private int importWaitTimeOne(String value) throws IOException {
        String profile = Files.readString(dir.resolve("install/server/profiles/wm.xml"));
        // Checking the exact attribute text first ensures the replace below changes something.
        // Otherwise String.replace would return the profile unchanged, and the default would be
        // imported.
        assertTrue(profile.contains("name=\"FlowControlWaitTimeOne\" value=\"500\""), profile);
        // The changed copy sits outside the profiles folder, so the default profile the checks
        // read keeps 500.
        File changed = dir.resolve("changed.xml").toFile();
        Files.writeString(changed.toPath(), profile.replace("name=\"FlowControlWaitTimeOne\" value=\"500\"",
                "name=\"FlowControlWaitTimeOne\" value=\"" + value + "\""));
        // Only the realm configuration is imported, and only into realm2.
        return run(new ImportRealmXML(), rname(port2), "-filename=" + changed, "-realmconfiguration=true");
    }

    @Test
    void liveChecksReportASettingOffItsDefaultAndDifferingClusterMembers() throws Exception {
        assertEquals(0, importWaitTimeOne("750"));
        // Restarting realm2 on the same port and folder means the checks see 750 only if the
        // server stored it.
        server2.close();
        server2 = new RealmServer(port2, dir.resolve("r2").toFile(), "realm2"); server2.start();
        assertEquals(0, run(new CreateCluster(), "-clustername=c1", "-convertlocal=false", "-rnames=nsp://localhost:" + port1 + ",nsp://localhost:" + port2));
        // The checker is pointed at realm1, yet the expected lines name realm2, so the live checks
        // read the other cluster member too.
        assertEquals(0, run(new HealthChecker(), rname(port1),
                "-check=RealmConfigurationCheck,ServerProtectionConsistencyCheck,FixLevelCheck,EnvironmentStateCheck"));
        String report = out.toString();
        assertTrue(report.contains(CHANGED_WARN), "the value outlived a restart: " + report);
        // realm1 still holds the defaults, so no default warning may name it.
        assertFalse(report.contains("on [realm1] but Default"), report);
        assertTrue(report.contains("WARN: There is difference in server protection parameters\n"), report);
        assertTrue(report.contains("\t[realm2] : FlowControlWaitTimeOne value is :750\n"), report);
        // Both servers report the same release, so FixLevelCheck comes first in the passed list.
        assertTrue(report.contains("didn't find any problems:\nFixLevelCheck\n"), "same release on both: " + report);
        assertTrue(report.matches("(?s).*INFO: \\[realm2\\] Version  : \\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\n.*"), report);
    }

    /** bin/runUMTool gives the check the environment's WORKING_DIR, under which the default profile lies. */
    @Test
    void runnerFindsTheDefaultProfileThroughWorkingDir() throws Exception {
        assertEquals(0, importWaitTimeOne("750"));
        // bash runs the script path relative to this process's working folder. Error output is
        // merged so that the report holds both streams.
        ProcessBuilder runner = new ProcessBuilder("bash", "bin/runUMTool", "HealthChecker", rname(port2), "-check=RealmConfigurationCheck")
                .redirectErrorStream(true);
        // The child gets the same WORKING_DIR as the property, so it finds the temporary profile.
        runner.environment().put("WORKING_DIR", System.getProperty("WORKING_DIR"));
        Process p = runner.start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String report = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), report);
        assertTrue(report.contains(CHANGED_WARN), report);
    }

    @Test
    void xmlChecksCompareExportedRealms() throws Exception {
        assertEquals(0, importWaitTimeOne("750"));
        assertEquals(0, run(new CreateCluster(), "-clustername=c1", "-convertlocal=false", "-rnames=nsp://localhost:" + port1 + ",nsp://localhost:" + port2));
        Path f1 = dir.resolve("x1.xml"), f2 = dir.resolve("x2.xml");
        assertEquals(0, run(new ExportRealmXML(), rname(port1), "-filename=" + f1, "-exportall=true"));
        assertEquals(0, run(new ExportRealmXML(), rname(port2), "-filename=" + f2, "-exportall=true"));
        String x2 = Files.readString(f2);
        // Confirms that the export carries a five-part build string and the cluster entry before
        // the build string is rewritten.
        assertTrue(x2.matches("(?s).*buildInfo=\"\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\".*<ClusterEntry name=\"c1\"/>.*"), x2);
        // Only realm2's file is changed, so the two builds differ; the version warning and the
        // release line below depend on that.
        Files.writeString(f2, x2.replaceFirst("buildInfo=\"[^\"]*\"", "buildInfo=\"9.9.0.0.1\""));  // as if exported from an older server
        assertEquals(0, run(new HealthChecker(), "-xml=" + f1 + "," + f2, "-check=RealmConfigurationCheck,ServerProtectionConsistencyCheck,FixLevelCheck"));
        String report = out.toString();
        assertTrue(report.contains(CHANGED_WARN), report);
        assertTrue(report.contains("\t[realm2] : FlowControlWaitTimeOne value is :750\n"), report);
        assertTrue(report.contains("WARN: Versions of the realms in cluster: 'c1' does not match."), report);
        assertTrue(report.contains("realm2 : Server Release Details = 9.9.0.0.1\n"), report);
    }

    @Test
    void importRefusesAValueOfTheWrongKind() throws Exception {
        // A value that isn't numeric must be refused with its own failure code.
        assertEquals(31, importWaitTimeOne("soon"));
        // After the refused import realm2 keeps 500, so the configuration check finds nothing to
        // report.
        assertEquals(0, run(new HealthChecker(), rname(port2), "-check=RealmConfigurationCheck"));
        assertTrue(out.toString().contains("didn't find any problems:\nRealmConfigurationCheck\n"), out.toString());
    }
}
