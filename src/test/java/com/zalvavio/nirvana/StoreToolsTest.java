/*
 * Starts one realm server per test on a free port and runs tools through UMToolCommon.executeTool
 * with the realm URL. As in the sibling test, a security manager turns exits into Exit exceptions.
 * Output is read from UMTools.LOGGER, or from System.out through printed() for tools that print
 * there. Interactive tools wait for Enter, so enterWhen() swaps in a System.in that only supplies
 * the newline once a condition on the log holds. That condition may first run another tool nested
 * inside the waiting one, for example to publish while a monitor or subscriber is listening. The
 * three tests cover the life of stores, durables and joins; publishing and subscribing over
 * channels, durables and queues; and data groups with two misc tools.
 */
package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;

import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.UMTools;
import com.zallador.um.tools.datagroup.*;
import com.zallador.um.tools.diagnostic.IdentifyLargeDurableOutstandingEvents;
import com.zallador.um.tools.durable.DurableEventViewer;
import com.zallador.um.tools.misc.GetServerTime;
import com.zallador.um.tools.misc.ServerReleaseVersion;
import com.zallador.um.tools.publish.*;
import com.zallador.um.tools.store.*;
import com.zallador.um.tools.subscribe.*;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The store, publish, subscribe, data group, durable and misc tools run as runUMTool runs them against an in-process stand-in realm server. */
@Timeout(180)
class StoreToolsTest {
    @TempDir Path dir;
    private String rname;
    private RealmServer server;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() { }
        public void close() { }
    };
    private SecurityManager previousManager;
    /**
     * Tools given input through enterWhen replace System.in, so the original stream is kept and
     * stop() puts it back.
     */
    private InputStream previousIn;

    static final class Exit extends SecurityException { final int status; Exit(int status) { this.status = status; } }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        rname = "-rname=nsp://localhost:" + port;
        // The realm is named testrealm; the join listing checked later shows stores as
        // name@testrealm.
        server = new RealmServer(port, dir.toFile(), "testrealm");
        server.start();
        UMTools.LOGGER.addHandler(capture);
        previousIn = System.in;
        previousManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            // Unlike the sibling test, no first status is recorded here, so exec() gets the status
            // of whichever Exit reaches it.
            public void checkExit(int status) { throw new Exit(status); }
        });
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        System.setSecurityManager(previousManager);
        System.setIn(previousIn);
        UMTools.LOGGER.removeHandler(capture);
        if (server != null) server.close();
    }

    /** Runs the tool as runUMTool does (args[0] names it), with the realm URL, and returns its exit code. */
    private int run(UMToolInterface tool, String... args) { log.clear(); return exec(tool, args); }

    /**
     * Does not clear the log, so an enterWhen callback can run a tool nested inside another one
     * without erasing the outer tool's output. The inner Exit is caught by this inner call, and
     * its status is ignored by the callback.
     */
    private int exec(UMToolInterface tool, String... args) {
        // Slot 0 holds the tool name and slot 1 the realm URL, so the caller's arguments are
        // copied from index 2 on.
        String[] all = new String[args.length + 2];
        all[0] = tool.getToolName();
        all[1] = rname;
        System.arraycopy(args, 0, all, 2, args.length);
        try {
            UMToolCommon.executeTool(tool, all, true);
        } catch (Exit e) {
            return e.status;
        }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }

    /** Runs a tool that prints to System.out (ViewDurableEvent also closes it), expects exit 0, returns what it printed. */
    private String printed(UMToolInterface tool, String... args) {
        // Autoflush is on so that every println reaches the buffer before the stream is swapped
        // back.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(buffer, true));
        try {
            assertEquals(0, run(tool, args));
        } finally {
            System.setOut(stdout);
        }
        return buffer.toString();
    }

    private String out() { return String.join("\n", log); }
    /**
     * Splits the log into lines, even when one record holds several of them.
     */
    private List<String> lines() { return List.of(out().split("\n")); }
    private boolean logged(String text) { return out().contains(text); }

    /** Standard input whose Enter comes once {@code during} has run and the condition holds (or after 10 s). */
    private void enterWhen(Runnable during, Supplier<Boolean> condition) {
        // The first read() or available() call runs during once. Then, on each call, it polls
        // condition every 50 ms for up to 10 s (an interrupt ends the wait early) before it
        // reports a newline. Once pressed is set, available() answers 1 at once, but read() still
        // waits on condition each time.
        System.setIn(new InputStream() {
            boolean started, pressed;
            private void await() {
                if (!started) { started = true; during.run(); }
                long end = System.currentTimeMillis() + 10000;
                while (!condition.get() && System.currentTimeMillis() < end) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { break; }
                }
                pressed = true;
            }
            public int read() { await(); return '\n'; }
            public int available() { if (!pressed) await(); return 1; } // MonitorChannels polls available()
        });
    }
    private void enterWhen(Supplier<Boolean> condition) { enterWhen(() -> { }, condition); }

    /**
     * Takes the text after the 12-character prefix "Event tag : ", so the line "Event tag :
     * PublishChannel1" gives PublishChannel1.
     */
    private List<String> tags() {
        return lines().stream().filter(l -> l.startsWith("Event tag : ")).map(l -> l.substring(12)).collect(Collectors.toList());
    }

    @Test
    void storeToolsCreateDescribeJoinAndDeleteChannelsQueuesAndDurables() throws Exception {
        assertEquals(0, run(new CreateChannel(), "-channelname=src", "-type=P"));
        // Creating a channel that already exists must exit with 11.
        assertEquals(11, run(new CreateChannel(), "-channelname=src"), "a channel created twice");
        assertEquals(0, run(new CreateChannel(), "-channelname=dst", "-type=R"));
        assertEquals(0, run(new CreateQueue(), "-queuename=q1"));
        assertEquals(0, run(new ListChannels()));
        assertTrue(lines().containsAll(List.of("src", "dst", "q1")), out());

        assertEquals(0, run(new GetChannelInfo(), "-cname=src", "-format=plaintext"));
        assertTrue(out().matches("(?s).*Name +: src.*Type +: Persistent.*"), out());
        assertEquals(0, run(new GetChannelInfo(), "-cname=src", "-format=xml"));
        assertTrue(logged("<ChannelAttributes name=\"src\" type=\"Persistent\""), out());
        assertEquals(0, run(new GetChannelInfo(), "-cname=dst", "-format=json"));
        assertTrue(logged("\"name\": \"dst\"") && logged("\"type\": \"Reliable\""), out());

        assertEquals(0, run(new CreateDurable(), "-channelname=src", "-durablename=d1", "-durabletype=S"));
        // The durable type X is not recognised, so this must exit with 32.
        assertEquals(32, run(new CreateDurable(), "-channelname=src", "-durablename=dx", "-durabletype=X"), "an unknown durable type");
        assertEquals(0, run(new CreateJoin(), "-channelhost=src", "-channeldest=dst"));
        assertEquals(0, run(new ListJoins()));
        assertTrue(logged("Outgoing join entry: src@testrealm -> dst@testrealm"), out());

        // MonitorChannels polls available(), so the first poll publishes three events to src from
        // inside the monitor. Enter then comes only once the monitor has logged that total.
        enterWhen(() -> exec(new PublishChannel(), "-channelname=src", "-message=m", "-count=3"),
                () -> logged("Total Events Published : 3"));
        assertEquals(0, run(new MonitorChannels()));
        assertTrue(out().matches("(?s).*Name +: src.*Total Events Published : 3.*"), out());

        assertEquals(0, run(new GetDurableInfo(), "-channelname=src", "-durablename=d1"));
        // d1 was created before the publish, so it shows all 3 events as outstanding.
        assertTrue(out().matches("(?s).*Name +: d1.*Outstanding Events +: 3 .*Shared +: true.*"), out());
        assertEquals(0, run(new GetDurableStatus()));
        assertTrue(out().matches("(?s).*\\| +d1 \\| +Shared \\| +src \\|.*"), out());
        // The threshold of 2 is below d1's count of 3, so d1 must be reported.
        assertEquals(0, run(new IdentifyLargeDurableOutstandingEvents(), "-threshold=2"));
        assertTrue(logged("Durable d1 has a large number of outstanding events: 3"), out());
        String viewed = printed(new DurableEventViewer(), "-channelname=src", "-durablename=d1");
        assertTrue(viewed.matches("(?s).*Event Tag: PublishChannel3.*Events Viewed: 3.*"), viewed);

        // Enter comes once three event tags are logged, which lets the subscriber on dst show
        // every event the join copied there.
        enterWhen(() -> tags().size() >= 3);
        assertEquals(0, run(new SubscribeChannel(), "-channelname=dst"));
        assertEquals(List.of("PublishChannel1", "PublishChannel2", "PublishChannel3"), tags(), "the join copied the events");
        enterWhen(() -> true);
        // 3000000000 is above the int maximum of 2147483647. Enter comes at once, and the tool
        // must still exit with 0.
        assertEquals(0, run(new SubscribeChannel(), "-channelname=dst", "-starteid=3000000000"), "an event id past the int range");

        Path pb = Files.createDirectory(dir.resolve("pb"));
        assertEquals(0, run(new ExportProtobufDefinitions(), "-storename=src", "-dirname=" + pb));
        assertEquals(0, pb.toFile().list().length, "the store has no protobuf definitions");

        assertEquals(0, run(new DeleteJoin(), "-channelhost=src", "-channeldest=dst"));
        assertEquals(0, run(new ListJoins()));
        assertFalse(logged("join entry"), out());
        assertEquals(0, run(new CreateDurable(), "-channelname=src", "-durablename=d2", "-durabletype=S"));
        assertEquals(0, run(new CreateDurable(), "-channelname=src", "-durablename=d3", "-durabletype=S"));
        // Deletes every durable on src except d1, so d2 and d3 go.
        assertEquals(0, run(new DeleteDurable(), "-channelname=src", "-deleteall=true", "-except=d1"));
        assertEquals(0, run(new GetDurableStatus()));
        // The spaces around each name match a whole table cell, so d1 is not found inside some
        // longer text.
        assertTrue(logged(" d1 ") && !logged(" d2 ") && !logged(" d3 "), "all but the exception deleted: " + out());
        assertEquals(0, run(new DeleteDurable(), "-channelname=src", "-durablename=d1"));
        assertEquals(0, run(new GetDurableStatus()));
        assertFalse(logged("d1"), out());
        assertEquals(0, run(new DeleteChannel(), "-channelname=dst"));
        assertEquals(0, run(new DeleteQueue(), "-queuename=q1"));
        // Deleting dst a second time must exit with 10.
        assertEquals(10, run(new DeleteChannel(), "-channelname=dst"), "a deleted channel is gone");
        assertEquals(0, run(new ListChannels()));
        // Only the three names of interest are compared, so any other lines in the listing are
        // ignored.
        assertEquals(List.of("src"), lines().stream().filter(l -> List.of("src", "dst", "q1").contains(l)).collect(Collectors.toList()));
    }

    @Test
    void publishAndSubscribeToolsCarryEventsOverChannelsDurablesAndQueues() throws Exception {
        assertEquals(0, run(new CreateChannel(), "-channelname=c", "-type=P"));
        Path xml = Files.writeString(dir.resolve("doc.xml"), "<root><a>1</a></root>");
        assertEquals(0, run(new PublishChannelXML(), "-channelname=c", "-file=" + xml));
        assertEquals(0, run(new PublishCompressed(), "-storename=c", "-message=zip", "-count=2"));
        assertEquals(0, run(new PublishTX(), "-storename=c", "-message=tx", "-count=2"));
        // The expected tags, in publish order, for the five events published to c above.
        List<String> all = List.of("XMLDOC", "PublishCompressed1", "PublishCompressed2", "PublishTX:1", "PublishTX:2");

        enterWhen(() -> tags().size() >= 5);
        assertEquals(0, run(new SubscribeChannelAsync(), "-channelname=c"));
        assertEquals(all, tags());
        enterWhen(() -> tags().size() >= 5);
        assertEquals(0, run(new SubscribeCompressed(), "-storename=c"));
        assertEquals(all, tags());
        assertTrue(logged("Event data : zip"), "compressed events are shown inflated: " + out());

        // The listener is stopped by Enter after it logs its "Completed in" line, once 5 events
        // have been counted.
        String five = "Closing connection. Consumed a total of 5 message(s)"; // SubscribeChannelDurable only counts
        enterWhen(() -> log.stream().anyMatch(l -> l.startsWith("Completed in")));
        assertEquals(0, run(new SubscribeChannelDurable(), "-channelname=c", "-name=dur", "-statevents=5"));
        assertTrue(logged(five), out());
        // The second run gets 1.5 s before Enter; since the durable already acknowledged all five
        // events, it must consume none.
        long later = System.currentTimeMillis() + 1500;
        enterWhen(() -> System.currentTimeMillis() > later);
        assertEquals(0, run(new SubscribeChannelDurable(), "-channelname=c", "-name=dur"));
        assertTrue(logged("Consumed a total of 0 message(s)"), "the durable remembers what it acknowledged: " + out());
        assertEquals(0, run(new CreateDurable(), "-channelname=c", "-durablename=later", "-durabletype=S"));
        // Starting at id 1 without naming a durable lists every durable on c. Both dur, which has
        // nothing left, and later must appear.
        String viewed = printed(new DurableEventViewer(), "-channelname=c", "-startid=1");
        assertTrue(viewed.contains("Durable Name: dur\n") && viewed.contains("Durable Name: later\n"), "a durable with nothing left ends no listing: " + viewed);
        enterWhen(() -> tags().size() >= 5);
        assertEquals(0, run(new SubscribeChannelAsyncDurable(), "-channelname=c", "-name=adur"));
        assertEquals(all, tags());

        assertEquals(0, run(new CreateQueue(), "-queuename=q"));
        assertEquals(0, run(new PublishQueue(), "-queuename=q", "-message=qm", "-count=2"));
        // Peeking logs the tags of the queued events without removing them, which the next
        // subscribe checks.
        assertEquals(0, run(new PeekQueue(), "-queuename=q"));
        assertEquals(List.of("PublishQueue1", "PublishQueue2"), tags());
        enterWhen(() -> tags().size() >= 2);
        assertEquals(0, run(new SubscribeQueue(), "-queuename=q"));
        assertEquals(List.of("PublishQueue1", "PublishQueue2"), tags(), "peeking left the events");
        assertEquals(0, run(new PublishTX(), "-storename=q", "-message=qtx", "-count=1"));
        enterWhen(() -> tags().size() >= 1);
        assertEquals(0, run(new SubscribeQueueAsync(), "-queuename=q"));
        // The earlier SubscribeQueue popped both PublishQueue events, so only the transactional
        // event is left.
        assertEquals(List.of("PublishTX:1"), tags(), "popping took the earlier events for good");
    }

    @Test
    void dataGroupsAndMiscTools() throws Exception {
        assertEquals(0, run(new CreateDataGroup(), "-datagroupname=g1"));
        assertEquals(0, run(new CreateDataGroup(), "-datagroupname=g2"));
        assertEquals(0, run(new AddDataGroup(), "-datagroupname=g2", "-parentname=g1"));
        // ListenDataGroup's wait first publishes two events to g1 through a nested tool, and the
        // Enter comes once both tags are logged.
        enterWhen(() -> exec(new PublishDataGroup(), "-datagroupname=g1", "-message=dg", "-count=2"), () -> tags().size() >= 2);
        assertEquals(0, run(new ListenDataGroup()));
        assertTrue(logged("Event tag : PublishDataGroup1") && logged("Event data : dg"), out());
        assertEquals(0, run(new DeleteDataGroup(), "-datagroupname=g2"));
        // Deleting g2 a second time must exit with 15.
        assertEquals(15, run(new DeleteDataGroup(), "-datagroupname=g2"), "a deleted data group is gone");

        assertEquals(0, run(new GetServerTime()));
        assertTrue(logged("Server Time : "), out());
        String versions = printed(new ServerReleaseVersion());
        assertTrue(versions.contains(rname.substring(7) + " -> 10.11"), versions);
    }
}
