/*
 * Runs the offline recovery tools the way the command-line launcher does, against files in a
 * temporary realm data directory. The first test writes adapters.nst, edits it with the interface
 * tools, and checks the interfaces, the backups and the audit entries. It then checks that every
 * tool refuses to run while a lock file is present. The second test hand-writes cluster.nst and
 * lists and changes prime flags with ModifyPrimeFlagOffline. The third test fills a realm, stops
 * it, exports its mem file to JSON and XML, republishes into a second realm and reports event
 * info. All tests share the exit-trapping security manager, the capture of UMTool log messages and
 * the RealmSpecific directory created in setUp.
 */
package com.zallador.um.tools.recovery;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import com.zallador.um.tools.*;
import com.zallador.um.tools.publish.PublishChannel;
import com.zallador.um.tools.recovery.memeventdump.*;
import com.zallador.um.tools.store.*;
import com.zalvavio.foundation.drivers.configuration.*;
import com.zalvavio.foundation.io.*;
import com.zalvavio.foundation.persist.fPersistantEventManager;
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

/** The offline recovery tools run as runUMTool runs them, on the files of a stopped realm. */
@Timeout(120)
@SuppressWarnings("removal")
class OfflineToolsTest {
    @TempDir Path dir;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() { }
        public void close() { } };
    private final Logger umLog = Logger.getLogger("UMTool");
    private SecurityManager previousManager;
    private InputStream previousIn = System.in;
    /**
     * Set by startServer, so it always holds the port of the most recently started realm.
     */
    private int port;

    static final class Exit extends SecurityException { final int status; Exit(int status) { this.status = status; } }

    @BeforeEach
    void setUp() throws IOException {
        // RealmSpecific holds adapters.nst, cluster.nst, the NirvanaAudit store and the backups
        // that the tools make.
        Files.createDirectories(dir.resolve("RealmSpecific"));
        umLog.addHandler(capture);
        previousManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { throw new Exit(status); } });
    }

    @AfterEach
    void tearDown() { System.setSecurityManager(previousManager); System.setIn(previousIn); umLog.removeHandler(capture); }
    private int run(UMToolInterface tool, String... args) {
        log.clear();
        // The tool name goes first in the argument array, ahead of the tool's own options, so
        // executeTool runs it as on the command line.
        try { UMToolCommon.executeTool(tool, Stream.concat(Stream.of(tool.getToolName()), Stream.of(args)).toArray(String[]::new), true); }
        catch (Exit e) { return e.status; }
        throw new AssertionError(tool.getToolName() + " returned without exiting");
    }
    private String d() { return "-dirname=" + dir; }
    /**
     * Resolves a name inside RealmSpecific. An empty name gives the directory itself, which
     * backups lists.
     */
    private File realmFile(String name) { return dir.resolve("RealmSpecific").resolve(name).toFile(); }
    private byte[] bytes(File f) throws IOException { return Files.readAllBytes(f.toPath()); }
    /**
     * Writes a lock file for the data directory, which makes the offline tools refuse to run or
     * ask for confirmation.
     */
    private void lock() throws IOException { Files.writeString(nConstants.getNewLockFileRef(dir.toString()).toPath(), "12345\n"); }
    /**
     * Reads adapters.nst as the leading -5, a count, and then that many driver configs. Results
     * are keyed by name in file order, so a repeated name keeps only its last config.
     */
    private Map<String, fDriverConfig> interfaces(File file) throws IOException {
        Map<String, fDriverConfig> result = new LinkedHashMap<>();
        try (fEventInputStream in = fStreamFactory.createInputStream(new FileInputStream(file))) {
            assertEquals(-5, in.readInt());
            for (int n = in.readInt(); n > 0; n--) { fDriverConfig c = fStreamHelper.read(in); result.put(c.getName(), c); } }
        return result;
    }

    /**
     * Backups are named after the edited file followed by _BACKUP_BEFORE_MODIFICATION_ and a
     * suffix.
     */
    private List<String> backups(String prefix) {
        return Stream.of(realmFile("").list()).filter(n -> n.startsWith(prefix + "_BACKUP_BEFORE_MODIFICATION_")).collect(Collectors.toList());
    }

    /** "category: text" of each entry of the realm's audit store. */
    private List<String> audit() {
        // Opens the realm's audit store with the event factory of the offline tools so that its
        // entries can be decoded.
        fPersistantEventManager store = new fPersistantEventManager(realmFile("NirvanaAudit").getPath(), new AuditLoggingOfflineTools.nAuditEventFactory());
        List<String> entries = new ArrayList<>();
        // Walks every key from the first to the last stored one and skips gaps. The count check
        // stops the loop on an empty store.
        for (long k = store.getFirstStoredKey(); store.getNoEvents() > 0 && k <= store.getLastStoredKey(); k++)
            if (store.getEvent(k) != null) entries.add(store.getEvent(k).getDictionary().get("category") + ": " + store.getEvent(k).getDictionary().get("data"));
        // Closes the store so that the next audit call, or a tool, can open it again.
        store.close();
        return entries;
    }

    /**
     * Writes adapters.nst in the layout that interfaces reads back, with each config written by
     * fStreamHelper.
     */
    private void writeAdapters(fDriverConfig... configs) throws IOException {
        try (fEventOutputStream out = new fEventOutputStream(new FileOutputStream(realmFile("adapters.nst")))) {
            out.writeInt(-5);
            out.writeInt(2 * configs.length); // given configs: says twice as many as it holds, a truncated file
            for (fDriverConfig c : configs) fStreamHelper.write(c, out); }
    }

    @Test
    void interfaceToolsEditAdaptersFileWithBackupAndAuditAndRefuseWhileLocked() throws Exception {
        // With no configs, the file holds only the leading -5 and a count of 0.
        writeAdapters();
        // An interface added without a name is called nsp0, as the dump below shows.
        assertEquals(0, run(new AddInterfaceOffline(), d(), "-protocol=socket", "-adapter=0.0.0.0", "-port=11000"));
        assertEquals(0, run(new AddInterfaceOffline(), d(), "-protocol=ssl", "-adapter=0.0.0.0", "-port=11443", "-interface=secure"));
        assertEquals(0, run(new DumpInterfacesOffline(), d()));
        assertTrue(log.contains("Interface Name: nsp0") && log.contains("Interface Port: 11443"), log.toString());
        assertEquals(0, run(new ModifyInterfaceOffline(), d(), "-interface=nsp0", "-port=11001", "-adapter=127.0.0.1"));
        assertEquals(0, run(new ModifySSLInterfaceOptionsOffline(), d(), "-interface=secure", "-alias=server", "-keystore=/tmp/s.jks"));
        // SSL options on the plain socket interface nsp0 fail with status 252 and change nothing.
        assertEquals(252, run(new ModifySSLInterfaceOptionsOffline(), d(), "-interface=nsp0", "-alias=x"));
        Map<String, fDriverConfig> now = interfaces(realmFile("adapters.nst"));
        assertEquals("127.0.0.1:11001", now.get("nsp0").getAdapter() + ":" + now.get("nsp0").getPort());
        assertEquals("server /tmp/s.jks", ((fSSLConfig) now.get("secure")).getAlias() + " " + ((fSSLConfig) now.get("secure")).getKeyStore());
        assertEquals(0, run(new DeleteInterfaceOffline(), d(), "-interface=nsp0"));
        assertEquals(Set.of("secure"), interfaces(realmFile("adapters.nst")).keySet());
        // The lexicographically greatest backup name is the copy taken just before the delete, so
        // it still holds both interfaces.
        assertEquals(Set.of("nsp0", "secure"), interfaces(realmFile(Collections.max(backups("adapters.nst")))).keySet(), "backup before the delete");
        // Deleting an interface that no longer exists gives status 35.
        assertEquals(35, run(new DeleteInterfaceOffline(), d(), "-interface=nsp0"));
        List<String> audit = audit();
        // Five audit entries match the five edits that succeeded: two adds, two modifies and one
        // delete. The two failed runs added none.
        assertEquals(5, audit.size(), audit.toString());
        assertTrue(audit.get(0).startsWith("AddInterfaceOffline: New interface added to adapters.nst -> nsp0"), audit.get(0));
        assertTrue(audit.get(4).startsWith("DeleteInterfaceOffline: Interface removed"), audit.get(4));
        byte[] before = bytes(realmFile("adapters.nst"));
        lock();
        // While the lock file exists, even the read-only dump gives 46, just like the four editing
        // tools.
        assertEquals(List.of(46, 46, 46, 46, 46), List.of(run(new DumpInterfacesOffline(), d()),
                run(new AddInterfaceOffline(), d(), "-protocol=http", "-adapter=0.0.0.0", "-port=8080"),
                run(new ModifyInterfaceOffline(), d(), "-interface=secure", "-port=1"),
                run(new ModifySSLInterfaceOptionsOffline(), d(), "-interface=secure", "-alias=y"),
                run(new DeleteInterfaceOffline(), d(), "-interface=secure")));
        // The refused edits left the file byte for byte unchanged and wrote no audit entry.
        assertArrayEquals(before, bytes(realmFile("adapters.nst")));
        assertEquals(5, audit().size());
    }

    /**
     * Run with only the data directory, the tool just lists the flags. The listing is the first
     * message starting with Prime flag configuration, or an empty string if there is none.
     */
    private String primeFlags(String dd) {
        assertEquals(0, run(new ModifyPrimeFlagOffline(), dd));
        return log.stream().filter(l -> l.startsWith("Prime flag configuration")).findFirst().orElse("");
    }

    @Test
    void primeFlagListedAndChangedAfterForceOrConfirmation() throws Exception {
        // Writes cluster.nst as the cluster name, a member count of 3, and for each member its
        // name, a URL, a boolean, its site and its prime flag. That gives SiteA two members with
        // true and SiteB one member with false.
        try (fEventOutputStream out = new fEventOutputStream(new FileOutputStream(realmFile("cluster.nst")))) {
            out.writeString("cluster1");
            out.writeInt(3);
            for (String m : new String[] {"realm1:SiteA:true", "realm2:SiteA:true", "realm3:SiteB:false"}) {
                String[] f = m.split(":");
                out.writeString(f[0]); out.writeString("nsp://localhost:9000"); out.writeBoolean(true); out.writeString(f[1]);
                out.writeBoolean(Boolean.parseBoolean(f[2]));
            }
        }
        String dd = "-datadirectory=" + dir;
        assertTrue(primeFlags(dd).endsWith("SiteA=true\nSiteB=false\n"), primeFlags(dd));
        // The site name matches whatever its case, since -sitea changes SiteA. With -force=true no
        // confirmation is read from standard input.
        assertEquals(0, run(new ModifyPrimeFlagOffline(), dd, "-sitea=false", "-SiteB=true", "-force=true"));
        assertTrue(primeFlags(dd).endsWith("SiteA=false\nSiteB=true\n"), primeFlags(dd));
        // Only the forced change wrote a file, so exactly one backup exists at this point.
        assertEquals(1, backups("cluster.nst").size());
        assertEquals(3, audit().size(), "one audit entry per member");
        // The y on standard input confirms the change made without -force.
        System.setIn(new ByteArrayInputStream("y\n".getBytes()));
        assertEquals(0, run(new ModifyPrimeFlagOffline(), dd, "-SiteA=true", "-SiteB=false"));
        assertTrue(primeFlags(dd).endsWith("SiteA=true\nSiteB=false\n"), primeFlags(dd));
        System.setIn(new ByteArrayInputStream("y\n".getBytes()));
        // Asking for two prime sites gives 38, and the listing afterwards shows the flags
        // unchanged.
        assertEquals(38, run(new ModifyPrimeFlagOffline(), dd, "-SiteA=TRUE", "-SiteB=True"), "one prime site only, in any case");
        assertTrue(primeFlags(dd).endsWith("SiteA=true\nSiteB=false\n"), primeFlags(dd));
        lock();
        // With the lock present, even a plain listing gives 46.
        assertEquals(46, run(new ModifyPrimeFlagOffline(), dd));
    }

    private RealmServer startServer(Path data) throws IOException {
        // Picks a free port as in the other tests and stores it in port, for the caller to build
        // its realm URL from.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        RealmServer server = new RealmServer(port, data.toFile(), "offline");
        server.start(); return server; }

    /** "colour/data" of each event of a JSON export, after its export details. */
    private List<String> exported(Path file) throws IOException {
        JsonArray export;
        try (Reader r = Files.newBufferedReader(file)) { export = JsonParser.parseReader(r).getAsJsonArray(); }
        assertEquals("1.0", export.get(0).getAsJsonObject().get("toolVersion").getAsString());
        return IntStream.range(1, export.size()).mapToObj(i -> export.get(i).getAsJsonObject()).map(e ->
                e.getAsJsonArray("dictionaryProps").get(0).getAsJsonObject().get("value").getAsString() + "/" + e.get("id").getAsLong() + "/"
                + new String(Base64.getDecoder().decode(e.getAsJsonObject("eventData").get("encodedData").getAsString()))).collect(Collectors.toList());
    }

    @Test
    void eventsOfAStoppedRealmExportedAndRepublishedIntoARunningOne() throws Exception {
        Path src = dir.resolve("src"), dst = dir.resolve("dst"), all = dir.resolve("all.json"), xml = dir.resolve("red.xml");
        RealmServer server = startServer(src);
        try { String rname = "-rname=nsp://localhost:" + port;
            assertEquals(0, run(new CreateChannel(), rname, "-channelname=orders", "-type=P"));
            // Three red hi events followed by two blue bye events get event ids 1 to 5.
            assertEquals(0, run(new PublishChannel(), rname, "-channelname=orders", "-message=hi", "-count=3", "-properties=colour:red"));
            assertEquals(0, run(new PublishChannel(), rname, "-channelname=orders", "-message=bye", "-count=2", "-properties=colour:blue"));
        } finally { server.close(); }
        String mem = "-memfileloc=" + src.resolve("orders.mem");
        // A batch size of 2 still exports all five events in order.
        assertEquals(0, run(new ExportEventsFromOfflineMemFile(), mem, "-jsonfilename=" + all, "-batchsize=2"));
        assertEquals(List.of("red/1/hi", "red/2/hi", "red/3/hi", "blue/4/bye", "blue/5/bye"), exported(all));
        // Of ids 2 to 4, only 2 and 3 are red, so the selector keeps just those two.
        assertEquals(0, run(new ExportEventsFromOfflineMemFile(), mem, "-xmlfilename=" + xml, "-selector=colour = 'red'", "-starteid=2", "-endeid=4"));
        String text = Files.readString(xml);
        assertTrue(text.startsWith("<?xml") && text.contains("<ExportDetails><ToolVersion>1.0</ToolVersion></ExportDetails>"), text);
        // Splitting on <id> and skipping the text before the first match leaves each id followed
        // by its closing tag. The substring takes the digits up to the next <.
        assertEquals(List.of("2", "3"), Stream.of(text.split("<id>")).skip(1).map(t -> t.substring(0, t.indexOf('<'))).collect(Collectors.toList()));
        assertTrue(text.contains("<item><name>colour</name><value>red</value><type>String</type></item>"), text);
        // The second realm gets a new port and replaces the first in server. The stopped source
        // realm's files stay in src.
        server = startServer(dst);
        try { String realm = "-realm=nsp://localhost:" + port;
            // CreateChannel takes the realm as -rname, while RepublishEventsFromOfflineFile takes
            // it as -realm.
            assertEquals(0, run(new CreateChannel(), "-rname=nsp://localhost:" + port, "-channelname=copy", "-type=P"));
            // The three republishes append, in order, the two blue events from the mem file, the
            // red ids 2 and 3 from the XML, and JSON event 5 onward, which is the last blue one.
            assertEquals(0, run(new RepublishEventsFromOfflineFile(), realm, "-channelname=copy", mem, "-selector=colour = 'blue'"));
            assertEquals(0, run(new RepublishEventsFromOfflineFile(), realm, "-channelname=copy", "-xmlfilename=" + xml));
            assertEquals(0, run(new RepublishEventsFromOfflineFile(), realm, "-channelname=copy", "-jsonfilename=" + all, "-starteid=5"));
        } finally { server.close(); }
        Path copied = dir.resolve("copy.json");
        assertEquals(0, run(new ExportEventsFromOfflineMemFile(), "-memfileloc=" + dst.resolve("copy.mem"), "-jsonfilename=" + copied));
        // Republished events keep their property and data, but the target channel numbers them 1
        // to 5 in arrival order.
        assertEquals(List.of("blue/1/bye", "blue/2/bye", "red/3/hi", "red/4/hi", "blue/5/bye"), exported(copied));
        Path info = dir.resolve("info.xml"), txt = dir.resolve("info.txt");
        // For GetEventsInfo, the location is the store path without the .mem extension.
        String loc = "-memfileloc=" + src.resolve("orders");
        assertEquals(0, run(new GetEventsInfo(), loc, "-storetype=persistent", "-exportfileformat=xml", "-exportfilepath=" + info, "-additionalevtinfo=y"));
        String infoXml = Files.readString(info);
        // Splitting on <Event> gives one more piece than there are occurrences, so five events
        // give six pieces.
        assertEquals(5, infoXml.split("<Event>").length - 1, infoXml);
        assertTrue(infoXml.contains("<noOfEvents>5</noOfEvents>") && infoXml.contains("<key>colour</key>") && infoXml.contains("<tag>PublishChannel3</tag>"), infoXml);
        // XML format without -exportfilepath gives status 31.
        assertEquals(31, run(new GetEventsInfo(), loc, "-storetype=persistent", "-exportfileformat=xml"), "no file to export to");
        // The path lies in a directory that does not exist, so the XML cannot be written and the
        // tool gives status 255.
        assertEquals(255, run(new GetEventsInfo(), loc, "-storetype=persistent", "-exportfileformat=xml", "-exportfilepath=" + dir.resolve("none/info.xml")),
                "the XML file cannot be written");
        try { assertEquals(0, run(new GetEventsInfo(), loc, "-storetype=persistent", "-exportfileformat=txt", "-exportfilepath=" + txt)); }
        finally { for (Handler h : umLog.getHandlers()) if (h instanceof FileHandler) { umLog.removeHandler(h); h.close(); } }
        String infoTxt = Files.readString(txt);
        assertTrue(infoTxt.contains("Events  = 5") && infoTxt.contains("Event ID: 5"), infoTxt);
    }
}
