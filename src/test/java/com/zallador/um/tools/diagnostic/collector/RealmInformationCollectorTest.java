package com.zallador.um.tools.diagnostic.collector;

import static org.junit.jupiter.api.Assertions.*;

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
    @TempDir Path dir;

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
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile());
        pb.environment().put("INSTALL_DIR", install.toString());
        return pb.start().waitFor();
    }

    @Test
    void offlineModeZipsTheStoppedInstancesDataDirAndRefusesARunningOne() throws Exception {
        Path install = dir.resolve("install");
        Path instance = install.resolve("UniversalMessaging/server/umserver");
        Path data = Files.createDirectories(dir.resolve("realm-data"));
        Files.createDirectories(instance.resolve("bin"));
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
        RealmServer server = new RealmServer(port, data.toFile(), "umserver");
        server.start();
        Path log = dir.resolve("out.txt");
        try {
            assertEquals(31, collect(install, log, "-mode=offline", "-instance=umserver", "-include=data",
                    "-outputfile=" + dir.resolve("refused.zip")), Files.readString(log));
            assertTrue(Files.readString(log).contains("Offline mode is specified, but the following instances are running"), Files.readString(log));
        } finally {
            server.close();
        }

        Path zip = dir.resolve("umserver.zip");
        assertEquals(0, collect(install, log, "-mode=offline", "-instance=*", "-include=data", "-outputfile=" + zip), Files.readString(log));
        List<String> entries;
        try (ZipFile z = new ZipFile(zip.toFile())) { entries = z.stream().map(e -> e.getName()).collect(Collectors.toList()); }
        assertTrue(entries.containsAll(List.of("UniversalMessaging/server/umserver/data/realm.state",
                "UniversalMessaging/server/umserver/bin/Server_Common.conf", "UniversalMessaging/server/umserver/bin/secfile.conf",
                "UniversalMessaging/tools/InstanceManager/instanceLog.txt", "UniversalMessaging/lib/nServer.jar_version.txt")), entries.toString());

        Path without = dir.resolve("nodata.zip");
        assertEquals(0, collect(install, log, "-mode=offline", "-instance=umserver", "-outputfile=" + without), Files.readString(log));
        try (ZipFile z = new ZipFile(without.toFile())) {
            assertTrue(z.stream().noneMatch(e -> e.getName().contains("/data/")), "the data collector is not enabled by default");
        }
    }
}
