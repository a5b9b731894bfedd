package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;

import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.publish.PublishChannel;
import com.zallador.um.tools.store.CreateChannel;
import com.zallador.um.tools.store.PurgeEvents;
import com.zallador.um.tools.subscribe.SubscribeChannel;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in realm server run in-process, driven by tool classes the way runUMTool runs them. */
@Timeout(120)
class RealmStandInTest {
    @TempDir Path dir;
    private int port;
    private RealmServer server;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() { }
        public void close() { }
    };
    private SecurityManager previousManager;
    private InputStream previousIn;

    /** Thrown instead of ending the JVM when a tool exits. */
    static final class Exit extends SecurityException {
        final int status;
        Exit(int status) { this.status = status; }
    }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = new RealmServer(port, dir.toFile(), "testrealm");
        server.start();
        Logger.getLogger("UMTool").addHandler(capture);
        previousIn = System.in;
        previousManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { throw new Exit(status); }
        });
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        System.setSecurityManager(previousManager);
        System.setIn(previousIn);
        Logger.getLogger("UMTool").removeHandler(capture);
        if (server != null) server.close();
    }

    private String rname() { return "-rname=nsp://localhost:" + port; }

    /** Runs the tool as runUMTool does (args[0] names it) and returns its exit code. */
    private int run(UMToolInterface tool, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = tool.getToolName();
        System.arraycopy(args, 0, all, 1, args.length);
        log.clear();
        try {
            UMToolCommon.executeTool(tool, all, true);
        } catch (Exit e) {
            return e.status;
        }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    /** Standard input that "presses Enter" once the condition holds (or after 10 s). */
    private void enterWhen(Supplier<Boolean> condition) {
        System.setIn(new InputStream() {
            public int read() {
                long end = System.currentTimeMillis() + 10000;
                while (!condition.get() && System.currentTimeMillis() < end) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { break; }
                }
                return '\n';
            }
        });
    }

    /** Standard input that "presses Enter" ms after the tool starts reading it. */
    private void enterAfter(long ms) {
        System.setIn(new InputStream() {
            public int read() {
                try { Thread.sleep(ms); } catch (InterruptedException e) { }
                return '\n';
            }
        });
    }

    private List<String> eventLines() {
        return log.stream().filter(l -> l.startsWith("Event tag : ")).collect(Collectors.toList());
    }

    @Test
    void persistentChannelKeepsPublishedEventsInItsMemFileUntilPurged() throws Exception {
        assertEquals(0, run(new CreateChannel(), rname(), "-channelname=orders", "-type=P", "-subject=bob@host", "-publish=true"));
        assertEquals(11, run(new CreateChannel(), rname(), "-channelname=orders"), "a channel created twice");
        assertEquals(0, run(new PublishChannel(), rname(), "-channelname=orders", "-message=hello", "-count=3", "-properties=colour:red"));

        File mem = new File(dir.toFile(), "orders.mem");
        assertTrue(mem.length() > 0, "the events stand in the store's .mem file");
        assertTrue(nConstants.getNewLockFileRef(dir.toString()).exists(), "the running server holds the lock file");

        enterWhen(() -> eventLines().size() >= 3);
        assertEquals(0, run(new SubscribeChannel(), rname(), "-channelname=orders"));
        assertEquals(List.of("Event tag : PublishChannel1", "Event tag : PublishChannel2", "Event tag : PublishChannel3"), eventLines());
        assertTrue(log.contains("colour = red"), "properties travel with the events");
        assertTrue(log.contains("Closing connection. Consumed a total of 3 message(s)"), log.toString());

        enterAfter(1500);
        assertEquals(0, run(new SubscribeChannel(), rname(), "-channelname=orders", "-selector=colour <> 'red'"));
        assertEquals(List.of(), eventLines(), "the selector filters every event out");

        assertEquals(0, run(new PurgeEvents(), rname(), "-storename=orders"));
        enterAfter(1500);
        assertEquals(0, run(new SubscribeChannel(), rname(), "-channelname=orders"));
        assertTrue(log.contains("Closing connection. Consumed a total of 0 message(s)"), log.toString());
    }

    @Test
    void eventsAndDefinitionsSurviveARestartOfTheServer() throws Exception {
        assertEquals(0, run(new CreateChannel(), rname(), "-channelname=keep", "-type=P"));
        assertEquals(0, run(new CreateChannel(), rname(), "-channelname=gone", "-type=R"));
        assertEquals(0, run(new PublishChannel(), rname(), "-channelname=keep", "-size=10", "-count=2"));
        assertEquals(0, run(new PublishChannel(), rname(), "-channelname=gone", "-size=10", "-count=2"));
        server.close();
        assertFalse(nConstants.getNewLockFileRef(dir.toString()).exists(), "the lock goes with the server");

        server = new RealmServer(port, dir.toFile(), "testrealm");
        server.start();
        enterWhen(() -> eventLines().size() >= 2);
        assertEquals(0, run(new SubscribeChannel(), rname(), "-channelname=keep"));
        assertEquals(2, eventLines().size(), "a persistent channel reloads its events");
        enterAfter(1500);
        assertEquals(0, run(new SubscribeChannel(), rname(), "-channelname=gone"));
        assertEquals(List.of(), eventLines(), "a reliable channel comes back empty");
    }

    @Test
    void errorPathsGiveTheToolsExitCodes() throws Exception {
        assertEquals(10, run(new PublishChannel(), rname(), "-channelname=nothere", "-message=x"));
        assertEquals(253, run(new PublishChannel(), rname()), "missing required argument");
        try (ServerSocket s = new ServerSocket(0)) {
            int closed = s.getLocalPort();
            s.close();
            assertEquals(3, run(new CreateChannel(), "-rname=nsp://localhost:" + closed, "-channelname=c"), "realm unreachable");
        }
    }
}
