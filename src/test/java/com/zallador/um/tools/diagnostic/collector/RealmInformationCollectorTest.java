/*
 * Runs the realm information collector in a child JVM against a small install tree in a temporary
 * directory, with INSTALL_DIR pointing at it, and checks its exit code, its log and the zip it
 * writes. The offline test builds config, security file, logs, plugins directory and an nserver
 * script; while a realm server runs on the data directory, offline collection exits 31 and names
 * the running instance, and once that server has closed it zips the data and configuration,
 * leaving data out when it is not included. The live test starts a realm, adds a socket interface,
 * and creates a named session with a channel, a durable subscriber, a queue reader and five
 * events, then runs live collection and checks each collector's text file.
 */
package com.zallador.um.tools.diagnostic.collector;

import static org.junit.jupiter.api.Assertions.*;

import com.zalvavio.nirvana.client.*;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;
import com.zalvavio.nirvana.server.RealmServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * RealmInformationCollector in offline mode on the plainest install directory its code reads:
 * INSTALL_DIR/UniversalMessaging/server/umserver/bin/ with nserver (an instance is a directory that has it)
 * and Server_Common.conf naming the instance's DATADIR, here a stand-in server's data directory. INSTALL_DIR is an environment variable, so the tool runs
 * in a child JVM as bin/runUMTool runs it.
 */
@Timeout(120)
class RealmInformationCollectorTest {
    /**
     * A fresh directory per test, so both tests can use the same names install and realm-data.
     */
    @TempDir Path dir;

    /**
     * Starts from java.class.path and adds the URLs of every URLClassLoader up the context
     * loader's parent chain, so the child JVM can load the same classes as this test.
     */
    private String classPath() {
        List<String> parts = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader l = Thread.currentThread().getContextClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader u)
                for (URL url : u.getURLs()) parts.add(url.getPath());
        return String.join(File.pathSeparator, parts);
    }

    /** Runs the tool with INSTALL_DIR set, returns its exit code; its output goes to out. */
    private int collect(Path install, Path out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(), "com.zallador.um.tools.UMTools", "RealmInformationCollector"));
        cmd.addAll(List.of(args));
        // Output and errors go to the out file, which each run overwrites, so the offline test's
        // reuse of one log shows only the latest run.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile());
        // The child gets a copy of this process's environment with INSTALL_DIR and JAVA_HOME set.
        pb.environment().put("INSTALL_DIR", install.toString());
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        // No timeout on waitFor; the class and method timeouts bound it.
        return pb.start().waitFor();
    }

    @Test
    void offlineModeZipsTheStoppedInstancesDataDirAndRefusesARunningOne() throws Exception {
        Path install = dir.resolve("install");
        Path instance = install.resolve("UniversalMessaging/server/umserver");
        Path data = Files.createDirectories(dir.resolve("realm-data"));
        Files.createDirectories(instance.resolve("bin"));
        // DATADIR and SECURITYFILE are given as wrapper.java.additional lines, the form the
        // collector reads from Server_Common.conf.
        Files.writeString(instance.resolve("bin/Server_Common.conf"), "wrapper.java.additional.1=-DDATADIR=" + data + "\n"
                + "wrapper.java.additional.2=-DSECURITYFILE=secfile.conf\n");
        Files.writeString(instance.resolve("bin/secfile.conf"), "*@*\n");
        // what the collectors enabled by default read: install logs, instance manager log, plugins
        Files.createDirectories(install.resolve("install/logs"));
        Files.createDirectories(instance.resolve("plugins"));
        Files.writeString(Files.createDirectories(install.resolve("UniversalMessaging/tools/InstanceManager")).resolve("instanceLog.txt"), "created umserver\n");
        // an instance is a directory with bin/nserver: here the stand-in server's launcher on that data directory
        Files.writeString(instance.resolve("bin/nserver"), "#!/bin/sh\nexec " + Paths.get("stubs/bin/realm-server").toAbsolutePath()
                + " -data=" + data + " -name=umserver \"$@\"\n");

        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // A realm running on the data directory makes the instance count as running.
        RealmServer server = new RealmServer(port, data.toFile(), "umserver");
        server.start();
        Path log = dir.resolve("out.txt");
        try {
            // Offline mode with a running instance must exit 31 and say why.
            assertEquals(31, collect(install, log, "-mode=offline", "-instance=umserver", "-include=data",
                    "-outputfile=" + dir.resolve("refused.zip")), Files.readString(log));
            assertTrue(Files.readString(log).contains("Offline mode is specified, but the following instances are running"), Files.readString(log));
        } finally {
            // The realm is closed here, so the next offline run finds the instance stopped.
            server.close();
        }

        Path zip = dir.resolve("umserver.zip");
        // -instance=* selects every instance under the install directory.
        assertEquals(0, collect(install, log, "-mode=offline", "-instance=*", "-include=data", "-outputfile=" + zip), Files.readString(log));
        List<String> entries;
        try (ZipFile z = new ZipFile(zip.toFile())) { entries = z.stream().map(e -> e.getName()).collect(Collectors.toList()); }
        // Expects the data file under the instance path, both bin files, the instance manager log,
        // and a version file under lib, which the test itself never writes.
        assertTrue(entries.containsAll(List.of("UniversalMessaging/server/umserver/data/realm.state",
                "UniversalMessaging/server/umserver/bin/Server_Common.conf", "UniversalMessaging/server/umserver/bin/secfile.conf",
                "UniversalMessaging/tools/InstanceManager/instanceLog.txt", "UniversalMessaging/lib/nServer.jar_version.txt")), entries.toString());

        Path without = dir.resolve("nodata.zip");
        // No -include, so only the default collectors run, and no entry may lie under a data
        // directory.
        assertEquals(0, collect(install, log, "-mode=offline", "-instance=umserver", "-outputfile=" + without), Files.readString(log));
        try (ZipFile z = new ZipFile(without.toFile())) {
            assertTrue(z.stream().noneMatch(e -> e.getName().contains("/data/")), "the data collector is not enabled by default");
        }
    }

    /**
     * Live mode against a running realm (its adapters.nst names the interface the tool connects to) with a named session
     * subscribed to a channel through a durable and reading a queue: each selected collector's file is in the zip.
     */
    @Test
    @Timeout(240)
    void liveModeCollectsConnectionsConsumersStatisticsAndThreadDumpsOfTheRunningRealm() throws Exception {
        Path install = dir.resolve("install"), instance = install.resolve("UniversalMessaging/server/umserver");
        Path data = Files.createDirectories(dir.resolve("realm-data"));
        Files.createDirectories(instance.resolve("bin"));
        Files.writeString(instance.resolve("bin/Server_Common.conf"), "wrapper.java.additional.1=-DDATADIR=" + data + "\n");
        // An empty script; only its presence marks the directory as an instance.
        Files.writeString(instance.resolve("bin/nserver"), "#!/bin/sh\n");
        int port, ifacePort;
        // Two ports: the realm's own, and a second for the socket interface added below.
        try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0)) { port = s.getLocalPort(); ifacePort = t.getLocalPort(); }
        try (RealmServer server = new RealmServer(port, data.toFile(), "umserver")) {
            server.start();
            nRealmNode admin = new nRealmNode(new nSessionAttributes("nsp://localhost:" + port));
            admin.getInterfaceManager().addInterface(new nSocketInterface("127.0.0.1", ifacePort));
            admin.close();
            nSessionAttributes attributes = new nSessionAttributes("nsp://localhost:" + port);
            attributes.setName("pricefeed");
            nSession session = nSessionFactory.create(attributes);
            session.init();
            nChannel prices = session.createChannel(new nChannelAttributes("diag/prices"));
            // A named durable called ticker; the subscriber reads through it, so the five events
            // published below show as acknowledged.
            nDurable ticker = prices.getDurableManager().add(nDurableAttributes.create(nDurableAttributes.nDurableType.Named, "ticker"));
            prices.addSubscriber(e -> { }, ticker, null, true);
            nQueue orders = session.createQueue(new nChannelAttributes("diag/orders"));
            // An asynchronous reader, so orders appears as an Async consumer with zero events.
            orders.createAsyncReader(new nQueueReaderContext(e -> { }, null));
            for (int i = 0; i < 5; i++) prices.publish(new nConsumeEvent("tick", ("price " + i).getBytes()));

            Path zip = dir.resolve("live.zip"), log = dir.resolve("live.txt");
            // Only the listed collectors run; the excluded ones keep the zip limited to the files
            // checked below.
            assertEquals(0, collect(install, log, "-mode=live", "-instance=umserver", "-outputfile=" + zip,
                    "-include=clientinfo,consumerinfo,diagnostics,topchannelusage", "-exclude=healthchecker,realmconfig,osinfo,psinfo,installlogs,instancemgr,secfile,plugins"),
                    Files.readString(log));
            // The session closes only after collection, so its connection and consumers are in the
            // output.
            session.close();
            Map<String, String> files = new TreeMap<>();
            try (ZipFile z = new ZipFile(zip.toFile())) {
                for (var e : Collections.list(z.entries()))
                    files.merge(e.getName().replaceAll(".*/generated/|_\\d+(?=\\.txt$)", ""), new String(z.getInputStream(e).readAllBytes()), String::concat);
            }
            String user = System.getProperty("user.name");
            String clients = files.get("clientinfo.txt");
            // The client line carries the realm name, the user, the protocol nsp, Java, and the
            // session name pricefeed.
            assertTrue(clients.contains("SessionName\n1 umserver ")
                    && clients.matches("(?s).*\\n\\d+ umserver " + user + " \\S+ nsp \\d+ Java \\S+ .+ \\d+ pricefeed\\n.*"), clients);
            String consumers = files.get("consumerinfo.txt");
            assertTrue(consumers.matches("(?s).*\\ndiag/prices " + user + " \\S+ nsp \\d+ ticker pricefeed\\n.*"), consumers);
            // The ticker line shows 5 events against the durable.
            assertTrue(consumers.matches("(?s).*\\nticker \\d+ Async \\d+ 5 0 0 .*"), "a durable line with 5 events acknowledged: " + consumers);
            assertTrue(consumers.matches("(?s).*\\norders \\d+ Async \\d+ 0 0 0 .*"), consumers);
            String diagnostics = files.get("diagnostics.txt");
            assertTrue(diagnostics.matches("(?s).*\\ndiag/prices +channel +5 +5 .*")
                    && diagnostics.contains("Realm umserver is not a member of a cluster"), diagnostics);
            assertTrue(files.get("envinfo.txt").contains("\nREALM=umserver\nDATADIR=" + data + "\n"), files.get("envinfo.txt"));
            assertTrue(files.get("topchannelusage.txt").matches("(?s).*\\ndiag/(prices|orders)  +\\d+\\t.*"), files.get("topchannelusage.txt"));
            // Splitting on the heading gives five parts, meaning four thread dumps in the merged
            // text.
            assertTrue(files.get("threaddump.txt").split("Full thread dump").length == 5, files.get("threaddump.txt"));
            assertTrue(files.get("threadcpuusage.txt").contains("LWP"), files.get("threadcpuusage.txt"));
        }
    }
}
