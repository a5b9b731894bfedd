/*
 * Runs the JMS admin tools and the JMS publish and subscribe tools against one realm server
 * started in-process for each test. Tests check exit codes, the tools' log lines, and JNDI lookups
 * of what was bound. Log text is collected from the "UMTool" java.util.logging logger by a
 * capturing handler, and System.exit becomes an Exit that carries its status. JMSSubscribe waits
 * for Enter on standard input, so enterWhen swaps System.in for a stream that answers only once a
 * condition on the captured log holds. That lets a test choose when a subscriber stops.
 */
package com.zalvavio.nirvana;

import static org.junit.jupiter.api.Assertions.*;

import com.zallador.um.tools.JMSAdmin.CreateConnectionFactory;
import com.zallador.um.tools.JMSAdmin.CreateJMSQueue;
import com.zallador.um.tools.JMSAdmin.CreateJMSTopic;
import com.zallador.um.tools.JMSAdmin.DeleteConnectionFactory;
import com.zallador.um.tools.JMSAdmin.DeleteJMSQueue;
import com.zallador.um.tools.JMSAdmin.DeleteJMSTopic;
import com.zallador.um.tools.JMSAdmin.ModifyConnectionFactory;
import com.zallador.um.tools.JMSAdmin.ViewConnectionFactory;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.jms.JMSPublish;
import com.zallador.um.tools.jms.JMSSubscribe;
import com.zalvavio.nirvana.nJMS.QueueConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.TopicConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.XAConnectionFactoryImpl;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.naming.Context;
import javax.naming.InitialContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The JMS admin and publish/subscribe tools against the stand-in realm run in-process. */
@Timeout(120)
class JmsToolsTest {
    @TempDir Path dir;
    /**
     * Kept in a field because the restart in the first test binds a new server to the same port.
     */
    private int port;
    private RealmServer server;
    /** Held here: java.util.logging keeps loggers weakly, and a collected one would lose the handler. */
    private static final Logger UM_LOG = Logger.getLogger("UMTool");
    /**
     * A copy-on-write list, because a subscriber running on its own thread logs while the test
     * thread counts and clears the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        // Only the raw message text is stored, without formatting or parameters, so tests compare
        // exact strings.
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() { }
        public void close() { }
    };
    private SecurityManager previousManager;
    private InputStream previousIn;

    static final class Exit extends SecurityException {
        /**
         * run returns this status directly, so it is the status of whichever exit unwound the
         * tool.
         */
        final int status;
        Exit(int status) { this.status = status; }
    }

    @BeforeEach
    @SuppressWarnings("removal")
    void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = new RealmServer(port, dir.toFile(), "jmsrealm");
        server.start();
        // The handler is added for each test and removed in stop, so handlers don't pile up on the
        // static logger across tests.
        UM_LOG.addHandler(capture);
        previousIn = System.in;
        previousManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            // The empty checkPermission lets System.setIn and the restore in stop go through.
            public void checkExit(int status) { throw new Exit(status); }
        });
    }

    @AfterEach
    @SuppressWarnings("removal")
    void stop() {
        System.setSecurityManager(previousManager);
        System.setIn(previousIn);
        UM_LOG.removeHandler(capture);
        // server is null when a test has already closed the server and dropped it.
        if (server != null) server.close();
    }

    private String rname() { return "-rname=nsp://localhost:" + port; }

    /** Runs the tool as runUMTool does and returns its exit code. */
    private int run(UMToolInterface tool, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = tool.getToolName();
        System.arraycopy(args, 0, all, 1, args.length);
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
                // The 10-second window restarts on every read call. Each read blocks until the
                // condition holds or that window passes, and it always returns a newline, never
                // end of stream.
                long end = System.currentTimeMillis() + 10000;
                while (!condition.get() && System.currentTimeMillis() < end) {
                    // An interrupt ends the wait early, and the read still answers with a newline.
                    try { Thread.sleep(50); } catch (InterruptedException e) { break; }
                }
                return '\n';
            }
        });
    }

    /**
     * Counts across the whole captured log, so callers clear log before a step whose lines they
     * count.
     */
    private long count(String prefix) { return log.stream().filter(l -> l.startsWith(prefix)).count(); }

    private Object lookup(String name) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        // The JNDI environment names the realm's context factory by class name and points it at
        // this test's realm URL.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.zalvavio.nirvana.nSpace.NirvanaContextFactory");
        env.put(Context.PROVIDER_URL, "nsp://localhost:" + port);
        Context context = new InitialContext(env);
        // The context is closed even when the lookup throws.
        try { return context.lookup(name); } finally { context.close(); }
    }

    @Test
    void connectionFactoriesAreBoundViewedModifiedAndDeletedInTheRealm() throws Exception {
        assertEquals(0, run(new CreateConnectionFactory(), rname(), "-factoryname=plain", "-autoackcount=7"));
        assertEquals(0, run(new CreateConnectionFactory(), rname(), "-factoryname=q", "-factorytype=queue"));
        assertEquals(0, run(new CreateConnectionFactory(), rname(), "-factoryname=t", "-factorytype=topic"));
        assertEquals(0, run(new CreateConnectionFactory(), rname(), "-factoryname=x", "-factorytype=xa"));
        assertInstanceOf(QueueConnectionFactoryImpl.class, lookup("q"));
        assertInstanceOf(TopicConnectionFactoryImpl.class, lookup("t"));
        assertInstanceOf(XAConnectionFactoryImpl.class, lookup("x"));
        // Binding plain a second time must fail with the same code that later marks a name that
        // isn't bound.
        assertEquals(48, run(new CreateConnectionFactory(), rname(), "-factoryname=plain"), "a name bound twice");

        // Per the log check below, -durabletype=SE should show up as "DurableType: Serial" with
        // EnableSerialDurable true.
        assertEquals(0, run(new ModifyConnectionFactory(), rname(), "-factoryname=plain", "-durabletype=SE", "-synctopicacks=true"));
        // A new server on the same port and folder can only show settings the realm persisted.
        server.close();
        server = new RealmServer(port, dir.toFile(), "jmsrealm");
        server.start();
        // Cleared so that the containsAll below matches only the view's lines.
        log.clear();
        assertEquals(0, run(new ViewConnectionFactory(), rname(), "-factoryname=plain"));
        assertTrue(log.containsAll(List.of("AutoAckCount: 7", "SyncTopicAcks: true", "DurableType: Serial",
                "EnableSerialDurable: true")), "settings outlive a restart of the realm: " + log);

        assertEquals(0, run(new DeleteConnectionFactory(), rname(), "-factoryname=plain"));
        assertEquals(48, run(new ViewConnectionFactory(), rname(), "-factoryname=plain"), "a factory name that isn't bound");
        assertEquals(48, run(new DeleteConnectionFactory(), rname(), "-factoryname=plain"));
        server.close();
        // Nulling the field keeps stop from closing the server a second time. With nothing on the
        // port, the create below has no realm to reach.
        server = null;
        assertEquals(3, run(new CreateConnectionFactory(), rname(), "-factoryname=plain"), "no realm there");
    }

    @Test
    void destinationsAreStoresOfTheRealmBoundByName() throws Exception {
        assertEquals(0, run(new CreateJMSTopic(), rname(), "-channelname=news.sport"));
        assertEquals(11, run(new CreateJMSTopic(), rname(), "-channelname=news.sport"), "a topic created twice");
        assertEquals(0, run(new CreateJMSQueue(), rname(), "-queuename=jobs"));
        assertEquals(11, run(new CreateJMSQueue(), rname(), "-queuename=jobs"), "a queue created twice");

        // jobs exists only as a queue, so deleting it as a topic is refused.
        assertEquals(38, run(new DeleteJMSTopic(), rname(), "-channelname=jobs"), "a queue is no topic");
        assertEquals(0, run(new DeleteJMSTopic(), rname(), "-channelname=news.sport", "-deletestore=true"));
        assertEquals(0, run(new DeleteJMSQueue(), rname(), "-queuename=jobs"));
        assertEquals(48, run(new DeleteJMSQueue(), rname(), "-queuename=jobs"), "unbound already");
        assertEquals(0, run(new CreateJMSTopic(), rname(), "-channelname=news.sport"), "its store went with -deletestore");
        // The queue was unbound without -deletestore, so its store is still there and a new create
        // fails as a duplicate.
        assertEquals(11, run(new CreateJMSQueue(), rname(), "-queuename=jobs"), "its store stayed without -deletestore");
    }

    @Test
    void publishedMessagesReachTopicSubscribersAndWaitInQueues() throws Exception {
        assertEquals(0, run(new CreateConnectionFactory(), rname(), "-factoryname=cf"));
        assertEquals(0, run(new CreateJMSTopic(), rname(), "-channelname=prices"));
        assertEquals(0, run(new CreateJMSQueue(), rname(), "-queuename=work"));
        // Published before any subscriber exists, so the subscriber below must not count it.
        assertEquals(0, run(new JMSPublish(), rname(), "-connectionfactory=cf", "-destination=prices", "-message=early"));

        log.clear();
        // Enter comes once three message ids are logged, which ends the subscriber after the three
        // ticks.
        enterWhen(() -> count("JMS MSG ID : ") >= 3);
        CompletableFuture<Integer> subscriber = new CompletableFuture<>();
        // The subscriber blocks on standard input, so it runs on its own thread and hands its exit
        // code back through the future.
        new Thread(() -> subscriber.complete(run(new JMSSubscribe(), rname(), "-connectionfactory=cf", "-destination=prices"))).start();
        while (count("Now receiving messages") == 0 && !subscriber.isDone()) Thread.sleep(20);
        assertEquals(0, run(new JMSPublish(), rname(), "-connectionfactory=cf", "-destination=prices", "-message=tick", "-count=3"));
        assertEquals(0, subscriber.get(30, TimeUnit.SECONDS));
        assertTrue(log.contains("Closing connection. Consumed a total of 3 message(s)"), "only messages after it started: " + log);

        // No subscriber is running, so the two transacted jobs wait in the queue.
        assertEquals(0, run(new JMSPublish(), rname(), "-connectionfactory=cf", "-destination=work", "-message=job", "-count=2", "-transacted=true"));
        log.clear();
        enterWhen(() -> count("JMS MSG ID : ") >= 2);
        assertEquals(0, run(new JMSSubscribe(), rname(), "-connectionfactory=cf", "-destination=work"));
        assertEquals(2, count("JMS MSG ID : ID:"), log.toString());
        log.clear();
        // The condition sleeps 1.5 s and then holds, which gives this subscriber time to receive
        // anything left before Enter arrives. It must find nothing.
        enterWhen(() -> { try { Thread.sleep(1500); } catch (InterruptedException e) { } return true; });
        assertEquals(0, run(new JMSSubscribe(), rname(), "-connectionfactory=cf", "-destination=work"));
        assertTrue(log.contains("Closing connection. Consumed a total of 0 message(s)"), "queue messages are taken once: " + log);

        // An unbound factory or destination name ends the tool with the same failure code.
        assertEquals(48, run(new JMSPublish(), rname(), "-connectionfactory=nope", "-destination=work", "-message=x"), "factory not bound");
        assertEquals(48, run(new JMSSubscribe(), rname(), "-connectionfactory=cf", "-destination=nowhere"), "destination not bound");
    }
}
