/*
 * Runs a realm on a free port with its data in a temporary directory and drives the store tools to
 * create a channel, events and durables. It then stops the realm and checks what GetDurablesInfo
 * reads back from the remaining .nsb file. Each tool runs through UMToolCommon.executeTool, with
 * System.exit turned into an Exit exception by a test security manager, so run returns the exit
 * status. Messages of the UMTool logger are collected into log, which run clears first. Standard
 * input is swapped to answer the tools' prompts, and it is restored with the security manager and
 * the log handler after each test.
 */
package com.zallador.um.tools.recovery;

import static org.junit.jupiter.api.Assertions.*;

import com.zallador.um.tools.*;
import com.zallador.um.tools.publish.PublishChannel;
import com.zallador.um.tools.store.*;
import com.zallador.um.tools.subscribe.SubscribeChannelDurable;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.security.Permission;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;
import java.util.stream.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** GetDurablesInfo on the .nsb durable records a stopped stand-in realm left in its data directory. */
@Timeout(120)
@SuppressWarnings("removal")
class DurablesInfoTest {
    @TempDir Path dir;
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the raw message of each record, without formatting, because that is the text the
     * assertions match.
     */
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() { }
        public void close() { } };
    private final Logger umLog = Logger.getLogger("UMTool");
    private SecurityManager previousManager;
    private final InputStream previousIn = System.in;

    /**
     * Carries the status given to System.exit out of the tool. Being a SecurityException, it
     * unwinds through the tool's code to the catch in run.
     */
    static final class Exit extends SecurityException { final int status; Exit(int status) { this.status = status; } }

    @BeforeEach
    void setUp() {
        umLog.addHandler(capture);
        previousManager = System.getSecurityManager();
        // Grants every permission check but turns each exit into an Exit, so a tool's exit ends
        // only its own call and not the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { throw new Exit(status); } });
    }

    @AfterEach
    void tearDown() { System.setSecurityManager(previousManager); System.setIn(previousIn); umLog.removeHandler(capture); }

    private int run(UMToolInterface tool, String... args) {
        log.clear();
        try { UMToolCommon.executeTool(tool, Stream.concat(Stream.of(tool.getToolName()), Stream.of(args)).toArray(String[]::new), true); }
        catch (Exit e) { return e.status; }
        // A tool that returns normally never reported a status, and the test counts that as a
        // failure.
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    /** Standard input that gives "enter" once the tool has logged a line starting with done. */
    private void enterWhenLogged(String done) {
        // Each read blocks until a line starting with done has been logged or ten seconds have
        // passed, then yields a newline. It never reports end of stream, so later prompts also get
        // a newline.
        System.setIn(new InputStream() {
            public int read() {
                long end = System.currentTimeMillis() + 10000;
                while (log.stream().noneMatch(l -> l.startsWith(done)) && System.currentTimeMillis() < end) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { break; }
                }
                return '\n';
            }
            public int available() { return 1; } });
    }

    @Test
    void durablesOfAStoppedRealmListedFromTheirNsbFilesAndLockedDirectoryNeedsConfirmation() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a port number that was free, which the
        // realm then listens on.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        RealmServer server = new RealmServer(port, dir.toFile(), "durables");
        server.start();
        String rname = "-rname=nsp://localhost:" + port;
        try {
            assertEquals(0, run(new CreateChannel(), rname, "-channelname=orders", "-type=P"));
            assertEquals(0, run(new PublishChannel(), rname, "-channelname=orders", "-message=m", "-count=3"));
            assertEquals(0, run(new CreateDurable(), rname, "-channelname=orders", "-durablename=idle", "-durabletype=SE"));
            enterWhenLogged("Completed in");
            // The durable subscriber's prompt is answered only once it has logged a line starting
            // with Completed in, because the standard input set on the previous line waits for
            // that.
            assertEquals(0, run(new SubscribeChannelDurable(), rname, "-channelname=orders", "-name=reader", "-statevents=3"));
            assertEquals(0, run(new CreateChannel(), rname, "-channelname=gone", "-type=P"));
            assertEquals(0, run(new CreateDurable(), rname, "-channelname=gone", "-durablename=x", "-durabletype=N"));
            assertEquals(0, run(new DeleteChannel(), rname, "-channelname=gone"));
        } finally {
            server.close();
        }
        // Only the channel that still exists keeps a durables file once the realm has stopped.
        assertEquals(List.of("orders.nsb"), Files.list(dir).map(p -> p.getFileName().toString())
                .filter(n -> n.endsWith(".nsb")).collect(Collectors.toList()), "a deleted channel leaves no durables file");

        assertEquals(0, run(new GetDurablesInfo(), "-nsbfileloc=" + dir));
        String info = String.join("\n", log);
        assertTrue(info.contains("Durables stored in orders.nsb:"), info);
        assertTrue(info.matches("(?s).*Name : idle\nType : Serial\nLast ACK : -1\n.*Is shared : true\n.*Is serial : true.*"), info);
        // The idle durable was never read and shows -1, while reader consumed the three published
        // events and shows 3.
        assertTrue(info.matches("(?s).*Name : reader\nType : Named\nLast ACK : 3\n.*Is shared : false\n.*Persistent : true\nIs serial : false.*"), info);

        // A lock file in the data directory makes the tool ask for confirmation. The n on standard
        // input answers no, and the expected exit status is 30.
        Files.writeString(nConstants.getNewLockFileRef(dir.toString()).toPath(), "12345\n");
        System.setIn(new ByteArrayInputStream("n\n".getBytes()));
        // Here the location names the .nsb file itself rather than its directory.
        assertEquals(30, run(new GetDurablesInfo(), "-nsbfileloc=" + dir.resolve("orders.nsb")), "answering no with the lock present");
    }
}
