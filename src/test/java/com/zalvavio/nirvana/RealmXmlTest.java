/*
 * Starts two realm servers, each with its own directory under the temporary folder and its own
 * free port, and runs the admin tools through UMToolCommon.executeTool. A security manager turns
 * each System.exit into an Exit exception, so run() can return the exit code without ending the
 * JVM. The tools' output is read back from the messages they log to the "UMTool" logger. The main
 * test builds stores, groups, ACLs and an HTTP interface on the first realm, exports them to XML,
 * edits one value and imports the file into the second realm, then checks that every piece arrived
 * there; the other tests check the XML and JSON dumps and the exit codes for a file that is not
 * XML.
 */
package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.healthchecker.HealthChecker;
import com.zallador.um.tools.interfaces.AddHTTPInterface;
import com.zallador.um.tools.interfaces.ListInterfaces;
import com.zallador.um.tools.misc.ExportRealmXML;
import com.zallador.um.tools.misc.ImportRealmXML;
import com.zallador.um.tools.store.CreateDurable;
import com.zallador.um.tools.store.GetDurableInfo;
import com.zallador.um.tools.security.*;
import com.zallador.um.tools.store.CreateChannel;
import com.zallador.um.tools.store.CreateQueue;
import com.zallador.um.tools.store.ListChannels;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Realm XML export/import and the XML/JSON dumps, against two stand-in realm servers, run as runUMTool runs the tools. */
@Timeout(120)
class RealmXmlTest {
    /**
     * A fresh folder per test; start() makes the r1 and r2 subdirectories in it for the two
     * servers.
     */
    @TempDir Path dir;
    private int port1, port2;
    private RealmServer server1, server2;
    /** Held here: java.util.logging keeps loggers weakly, and a collected one would lose the handler. */
    private static final Logger UM_LOG = Logger.getLogger("UMTool");
    /**
     * A thread-safe list, so a message logged from another thread can be added while the test
     * reads the log; run() clears it before each tool.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the raw message text, without formatting, so assertions match the text exactly as
     * the tools pass it to the logger.
     */
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() { }
        public void close() { } };
    private SecurityManager previousManager;
    /** The first exit a tool asked for (a System.exit inside initialise is caught by executeTool, which exits again). */
    private volatile Integer firstExit;

    /**
     * Thrown from checkExit so that a tool's System.exit unwinds back to run() instead of stopping
     * the test JVM.
     */
    static final class Exit extends SecurityException { final int status; Exit(int status) { this.status = status; } }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws IOException {
        port1 = freePort(); port2 = freePort();
        server1 = new RealmServer(port1, Files.createDirectory(dir.resolve("r1")).toFile(), "realm1"); server1.start();
        server2 = new RealmServer(port2, Files.createDirectory(dir.resolve("r2")).toFile(), "realm2"); server2.start();
        UM_LOG.addHandler(capture);
        previousManager = System.getSecurityManager();
        // Grants every permission, because an installed manager would otherwise enforce the
        // default policy. Exit is refused, and only the first status is recorded.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { if (firstExit == null) firstExit = status; throw new Exit(status); } });
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        // The manager is restored first, so nothing after the test runs with exits blocked.
        System.setSecurityManager(previousManager);
        UM_LOG.removeHandler(capture);
        server1.close(); server2.close();
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed again and only the number
     * is kept.
     */
    private static int freePort() throws IOException { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }
    private static String rname(int port) { return "-rname=nsp://localhost:" + port; }

    /**
     * Builds an argument array with the tool name in slot 0 and the given arguments after it. For
     * example, (CreateQueue, "-rname=…", "-queuename=a/q") becomes [toolName, "-rname=…",
     * "-queuename=a/q"]. It returns firstExit rather than e.status, because the status of the
     * final exit may differ from the first one. A tool that never exits fails the test.
     */
    private int run(UMToolInterface tool, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = tool.getToolName();
        System.arraycopy(args, 0, all, 1, args.length);
        log.clear();
        firstExit = null;
        try { UMToolCommon.executeTool(tool, all, true); } catch (Exit e) { return firstExit; }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    /**
     * Joins the log records with newlines, so a dump logged over several records can be matched as
     * one multi-line string.
     */
    private String output() { return String.join("\n", log); }

    @Test
    void exportedRealmIsRecreatedByImportIntoAnEmptyRealm() throws Exception {
        String r1 = rname(port1), r2 = rname(port2);
        int httpPort = freePort();
        assertEquals(0, run(new CreateChannel(), r1, "-channelname=a/b", "-type=P", "-maxevents=77"));
        assertEquals(0, run(new CreateQueue(), r1, "-queuename=a/q"));
        assertEquals(0, run(new CreateDurable(), r1, "-channelname=a/b", "-durablename=d", "-durabletype=N"));
        assertEquals(0, run(new AddSecurityGroup(), r1, "-groupname=ops"));
        assertEquals(0, run(new AddUserToSecurityGroup(), r1, "-groupname=ops", "-user=ann", "-host=h1"));
        assertEquals(0, run(new AddRealmACLEntry(), r1, "-type=group", "-groupname=ops", "-canaccess=true"));
        assertEquals(0, run(new AddChannelACLEntry(), r1, "-channelname=a/b", "-type=subject", "-user=bob", "-host=h", "-canread=true"));
        assertEquals(0, run(new AddQueueACLEntry(), r1, "-queuename=a/q", "-type=group", "-groupname=ops", "-canpop=true"));
        assertEquals(0, run(new AddHTTPInterface(), r1, "-adapter=127.0.0.1", "-port=" + httpPort));

        File xml = dir.resolve("realm1.xml").toFile();
        assertEquals(0, run(new ExportRealmXML(), r1, "-filename=" + xml, "-exportall=true"));
        String text = Files.readString(xml.toPath());
        assertTrue(text.contains("<SecurityGroupSubjectEntry name=\"ann\" host=\"h1\"/>"), text);
        assertTrue(text.contains("name=\"a/b\" type=\"PERSISTENT_TYPE\""), text);
        // Changes the durable's exported EID from -1 to 3 so the check after the import can tell
        // whether the EID is taken from the file. If the export wrote this element differently,
        // replace would change nothing and that check would fail.
        Files.writeString(xml.toPath(), text.replace("<DurableEntry Name=\"d\" ID=\"1\" EID=\"-1\"", "<DurableEntry Name=\"d\" ID=\"1\" EID=\"3\""));

        // Passing this::output as the message means the log is only joined when the assertion
        // fails.
        assertEquals(0, run(new ImportRealmXML(), r2, "-filename=" + xml, "-importall=true"), this::output);
        assertEquals(0, run(new ListChannels(), r2));
        assertTrue(output().contains("a/b"), output());
        assertEquals(0, run(new GetDurableInfo(), r2, "-channelname=a/b", "-durablename=d"));
        assertTrue(output().contains("EID                   : 3 "), "the durable keeps the EID it had acknowledged: " + output());
        assertEquals(0, run(new DumpACL(), r2));
        String dump = output();
        assertTrue(dump.contains("ACL entry subject: bob@h\n~\nCannot modify the ACL\nCannot list ACL\nHasn't got full privileges\n"
                + "Cannot get last EID\nCannot purge events\nCan read channel"), dump);
        assertTrue(dump.contains("ACL entry subject: ops\n~\nCannot modify the ACL\nCannot list ACL\nHasn't got full privileges\n"
                + "Cannot get last EID\nCannot purge events\nCannot peek at queue\nCannot push to queue\nCan pop events from queue"), dump);
        assertEquals(0, run(new ListInterfaces(), r2));
        assertTrue(output().contains("protocol=nhp, port=" + httpPort), output());
        // After the import, ann@h1 must already be in ops, so adding ann again has to give 41
        // rather than 0.
        assertEquals(41, run(new AddUserToSecurityGroup(), r2, "-groupname=ops", "-user=ann", "-host=h1"), "the group came with its member");

        // The second import of the same file onto a realm that already holds everything must still
        // exit with 0.
        assertEquals(0, run(new ImportRealmXML(), r2, "-filename=" + xml, "-importall=true"), "importing again changes nothing");
    }

    @Test
    void importOfAFileThatIsNotXmlExitsWith50() throws Exception {
        File bad = dir.resolve("bad.xml").toFile();
        Files.writeString(bad.toPath(), "not <xml");
        assertEquals(50, run(new ImportRealmXML(), rname(port2), "-filename=" + bad, "-importall=true"));
    }

    @Test
    void aclsAndInterfacesAreDumpedAsXmlAndJson() throws Exception {
        String r1 = rname(port1);
        int httpPort = freePort();
        assertEquals(0, run(new CreateChannel(), r1, "-channelname=c", "-type=R"));
        assertEquals(0, run(new AddChannelACLEntry(), r1, "-channelname=c", "-type=subject", "-user=bob", "-host=h", "-canwrite=true"));
        assertEquals(0, run(new AddHTTPInterface(), r1, "-adapter=127.0.0.1", "-port=" + httpPort));
        assertEquals(0, run(new DumpACL(), r1, "-format=xml"), this::output);
        assertTrue(output().contains("<ChannelACLEntry name=\"bob\" host=\"h\" listACLEntries=\"false\" modifyACLEntries=\"false\" "
                + "fullControl=\"false\" getLastEID=\"false\" publish=\"true\" subscribe=\"false\""), output());
        assertEquals(0, run(new DumpACL(), r1, "-format=json"), this::output);
        JSONObject acl = new JSONObject(output().trim());
        // Relies on bob being the second entry (index 1) in the permission set of the first
        // channel.
        JSONObject bob = acl.getJSONArray("channelSet").getJSONObject(0).getJSONArray("channelPermissionSet").getJSONObject(1);
        assertEquals("bob", bob.getString("name"));
        assertTrue(bob.getBoolean("publish"));
        assertFalse(bob.getBoolean("subscribe"));
        // The channel is created without -type, and the dumps must then show SIMPLE_TYPE for it.
        assertEquals(0, run(new CreateChannel(), r1, "-channelname=s"));
        assertEquals(0, run(new DumpACL(), r1, "-format=xml"), this::output);
        assertTrue(output().contains("name=\"s\" type=\"SIMPLE_TYPE\""), output());
        assertEquals(0, run(new DumpACL(), r1, "-format=json"), this::output);
        assertTrue(output().contains("\"SIMPLE_TYPE\""), output());

        assertEquals(0, run(new ListInterfaces(), r1, "-format=xml"), this::output);
        // Matches the XML layout exactly, including the eight-space indentation of the child
        // elements.
        assertTrue(output().contains("<Name>nhp0</Name>\n        <Protocol>nhp</Protocol>\n        <Port>" + httpPort + "</Port>"), output());
        assertEquals(0, run(new ListInterfaces(), r1, "-format=json"), this::output);
        JSONObject iface = new JSONObject(output().trim()).getJSONObject("ListInterfacesOutput").getJSONObject("Interface");
        assertEquals(httpPort, iface.getInt("Port"));
        // The interface has been added but the test expects it to be reported as Stopped.
        assertEquals("Stopped", iface.getString("Status"));
    }

    @Test
    void healthCheckerRefusesAFileThatIsNoRealmXml() throws Exception {
        File bad = dir.resolve("bad.xml").toFile();
        Files.writeString(bad.toPath(), "not <xml");
        // HealthChecker writes to System.out, so its printing goes to a discarded buffer; the
        // finally block always puts the real stream back.
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(new java.io.ByteArrayOutputStream(), true));
        try {
            assertEquals(45, run(new HealthChecker(), "-xml=" + bad), "not realm XML");
        } finally { System.setOut(out); }
    }
}
