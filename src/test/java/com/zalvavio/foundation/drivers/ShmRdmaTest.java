/*
 * Tests shared-memory and RDMA transports that are bound and connected through TransportFactory.
 * Each test binds a server, accepts on a pool thread through CompletableFuture, and connects a
 * client. In exchange(), the client sends a random payload in 700-byte pieces, the server side
 * reads it all and writes it back reversed, and the client checks the reversed bytes. The shm
 * tests put their files in a fresh temporary directory per test and use a 1024-byte buffer. The
 * last test drives fMultiplexManager from an in-memory frame, using a hand-built base driver and a
 * proxy event factory.
 */
package com.zalvavio.foundation.drivers;

import com.zallador.um.modules.transport.ClientRDMATransportContext;
import com.zallador.um.modules.transport.ClientSHMTransportContext;
import com.zallador.um.modules.transport.ServerRDMATransportContext;
import com.zallador.um.modules.transport.ServerSHMTransportContext;
import com.zallador.um.modules.transport.SynchronousServerTransport;
import com.zallador.um.modules.transport.SynchronousTransport;
import com.zallador.um.modules.transport.TransportFactory;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shared memory and RDMA (through its loopback stand-in) connections, bound and connected through
 * the transport API.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ShmRdmaTest {
    /** Smaller than the payloads, so the ring buffers wrap and writers wait for readers. */
    private static final int SHM_BUFFER = 1024;

    /**
     * Created fresh by makeDir before each test and passed to both bind and connect, so server and
     * client use the same directory.
     */
    private Path dir;

    @BeforeEach
    void makeDir() throws IOException {
        dir = Files.createTempDirectory("shm-test");
    }

    /** Best effort: the driver's file care taker may be deleting the same files. */
    @AfterEach
    void removeDir() throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes files before the directories that hold them; the results of
            // delete are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * Seeded, so a given size and seed give the same bytes on every run.
     */
    private static byte[] payload(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Loops because read may return fewer bytes than asked for, taking at most 4096 per call; an
     * end of stream before size bytes throws with the count read so far.
     */
    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] b = new byte[size];
        for (int off = 0; off < size; ) {
            int n = in.read(b, off, Math.min(4096, size - off));
            if (n < 0) {
                throw new IOException("end of stream after " + off + " bytes");
            }
            off += n;
        }
        return b;
    }

    /** Writes in pieces that don't divide the shm buffer, so pieces straddle the ring's end. */
    private static void writeInPieces(OutputStream out, byte[] b) throws IOException {
        // 700 does not divide 1024, so, for example, the second piece covers bytes 700 to 1399 and
        // crosses offset 1024.
        for (int off = 0; off < b.length; off += 700) {
            out.write(b, off, Math.min(700, b.length - off));
        }
        out.flush();
    }

    /**
     * Builds a new array and leaves the input unchanged.
     */
    private static byte[] reversed(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    /**
     * supplyAsync runs the blocking accept on another thread so the test thread can connect;
     * IOException is wrapped because a Supplier cannot throw checked exceptions.
     */
    private static CompletableFuture<SynchronousTransport> accept(SynchronousServerTransport server) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return server.accept();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The server side echoes the bytes reversed, so each direction carries different bytes. */
    private static void exchange(SynchronousServerTransport server, SynchronousTransport client, byte[] sent)
            throws Exception {
        // The echo is chained onto accept and runs off the test thread; without that, the client's
        // write would stall once the buffer filled, because nothing would be reading.
        CompletableFuture<SynchronousTransport> accepted = accept(server).thenApplyAsync(t -> {
            try {
                writeInPieces(t.getOutputStream(), reversed(readFully(t.getInputStream(), sent.length)));
                return t;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The client writes everything before reading, and the server reads everything before
        // replying, so the two directions never carry data at the same time.
        writeInPieces(client.getOutputStream(), sent);
        assertArrayEquals(reversed(sent), readFully(client.getInputStream(), sent.length));
        // The client closes first, then the server side is awaited for up to 30 seconds and
        // closed; a failure in the echo surfaces here as an ExecutionException.
        client.close();
        accepted.get(30, TimeUnit.SECONDS).close();
    }

    private SynchronousServerTransport bindShm() throws IOException {
        // The buffer size is set only on the server side.
        return TransportFactory.bind(new ServerSHMTransportContext.Builder()
                .withFilePath(dir.toString()).withBufferSize(SHM_BUFFER).build());
    }

    private SynchronousTransport connectShm() throws IOException {
        // The client is given only the directory, not the buffer size.
        return TransportFactory.connect(new ClientSHMTransportContext.Builder()
                .withFilePath(dir.toString()).withLowLatency(false).build());
    }

    @Test
    void shmCarriesBytesBothWaysForConsecutiveClients() throws Exception {
        SynchronousServerTransport server = bindShm();
        try {
            // each client gets its own pair of mapped files: the handshake frees the connect map for the next
            for (int c = 0; c < 2; c++) {
                // 40 x 1024 + 17 = 40977 bytes, not a multiple of the buffer, and seed c gives
                // each client different bytes.
                exchange(server, connectShm(), payload(40 * SHM_BUFFER + 17, c));
            }
        } finally {
            server.close();
        }
    }

    @Test
    void shmPeerCloseEndsTheStreamAfterPendingBytes() throws Exception {
        SynchronousServerTransport server = bindShm();
        try {
            // accept is started before connect, so a server is waiting when the client connects.
            CompletableFuture<SynchronousTransport> accepted = accept(server);
            SynchronousTransport client = connectShm();
            SynchronousTransport serverSide = accepted.get(30, TimeUnit.SECONDS);

            byte[] last = payload(100, 7);
            client.getOutputStream().write(last);
            client.getOutputStream().flush();
            // The close follows the flush at once, before the server side has read anything.
            client.close();

            // what was written before the close still arrives, then the stream ends
            assertArrayEquals(last, readFully(serverSide.getInputStream(), last.length));
            // After the 100 pending bytes, the next read throws IOException rather than returning
            // -1.
            assertThrows(IOException.class, () -> serverSide.getInputStream().read(new byte[1], 0, 1));
            // and the side left open can no longer write to the closed reader
            assertThrows(IOException.class, () -> {
                // Write and flush are both inside the lambda, so the failure may come from either
                // call.
                serverSide.getOutputStream().write(new byte[10]);
                serverSide.getOutputStream().flush();
            });
            serverSide.close();
        } finally {
            server.close();
        }
    }

    @Test
    void rdmaStandInCarriesBytesBothWays() throws Exception {
        // The test fails outright if RDMA is not reported as supported.
        assertTrue(TransportFactory.TransportSupported(TransportFactory.RDMA));
        int port;
        // Same free-port probe as in the HTTP test.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The server binds the adapter named localhost and the client connects to localhost, both
        // on the probed port.
        SynchronousServerTransport server = TransportFactory.bind(new ServerRDMATransportContext.Builder()
                .withAdapter("localhost").withPort(port).build());
        try {
            // 200000 bytes, sent in 700-byte pieces.
            exchange(server, TransportFactory.connect(new ClientRDMATransportContext.Builder()
                    .withHost("localhost").withPort(port).withLowLatency(false).build()), payload(200_000, 3));
        } finally {
            server.close();
        }
    }

    /** A virtual connection the peer opens for a named user carries that user's subject, not the base connection's. */
    @Test
    void multiplexUserOpenGivesTheNamedUsersSubject() throws Exception {
        // DataOutputStream writes big-endian, so the frame is one type byte, two 4-byte ints, a
        // 2-byte length and then the UTF-8 name.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        // All ASCII, so 12 bytes; the test expects the subject's user to be alice, the part before
        // '@'.
        byte[] name = "alice@client".getBytes(StandardCharsets.UTF_8);
        out.writeByte(0x25); // user open: driver id, transaction id, name length, name
        out.writeInt(2);
        out.writeInt(0);
        out.writeShort(name.length);
        out.write(name);
        // Minimal driver: the abstract methods return fixed values, and only the streams, subject
        // and login response are set below.
        fDriver base = new fDriver(null) {
            public void setTimeout(int aTimeout) { }
            public int getTimeout() { return 0; }
            public String getId() { return "base"; }
            public String getLocalId() { return "local"; }
            public int getLocalPort() { return 0; }
            public boolean supportAsyncReading() { return false; }
            public boolean supportAsyncWriting() { return false; }
            public fConnectionDetails getConnectionDetails() { return null; }
            public boolean isSecure() { return false; }
            public boolean isRequireClientAuth() { return false; }
        };
        // The input holds only the frame, so the stream is at its end after it.
        base.setInputStream(new ByteArrayInputStream(frame.toByteArray()));
        base.setOutputStream(new ByteArrayOutputStream());
        base.setSubject(new fSubject("base", "server", true));
        base.myLoginResponse = new ServerCompletedLoginResponse(ReleaseIdentifiers.R10_11_0_0, ConnectionMode.NATIVE_CLIENT, null);
        // getReleaseIdentifier returns the same release as the login response, methods returning
        // boolean return false, and all other methods return null.
        fBaseEventFactory factory = (fBaseEventFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {fBaseEventFactory.class}, (proxy, method, args) -> method.getName().equals("getReleaseIdentifier") ? ReleaseIdentifiers.R10_11_0_0
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        CompletableFuture<fDriver> accepted = new CompletableFuture<>();
        // The callback completes the future with the driver opened for the peer's user-open frame.
        fMultiplexManager manager = new fMultiplexManager(base, (driver, server) -> accepted.complete(driver), factory);
        // józef is 5 characters but 6 bytes in UTF-8, because ó takes two bytes.
        assertNotNull(manager.create("józef", 1024), "a user name whose UTF-8 form is longer than its characters");
        // start begins reading the base input, where the user-open frame waits.
        manager.start();
        assertEquals("alice", accepted.get(30, TimeUnit.SECONDS).getSubject().getUser());
    }
}
