/*
 * Exercises the transport layer end to end over loopback: plain and SSL sockets, blocking stream
 * transports and callback-driven asynchronous ones, URL parsing by the builder factories, the
 * older io API, and one pooled-buffer input stream. Blocking tests share the exchange helpers,
 * which take a bound server and a client, send a fixed message each way, then check that the
 * accepted side fails to read once the client has closed. Asynchronous tests wire connect, data
 * and close callbacks to latches or a shared byte stream, and wait on them with time limits. SSL
 * tests share one key store and one trust store, built with keytool in the class-wide temporary
 * directory on first use.
 */
package com.zallador.um.modules.transport;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** tcp and ssl transports end to end, through the project's own drivers. */
@Timeout(60)
class TransportTest {
    /** One key pair for the class: the client side trusts through the JVM's default SSL context, built once. */
    @TempDir static Path dir;

    /**
     * The socket is closed again before returning, so the caller binds the number later; nothing
     * holds the port in between.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * One read call into a fresh array, with the count asserted, so a short read fails the test
     * rather than being retried.
     */
    static byte[] readExactly(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        assertEquals(n, in.read(b)); // the driver's stream fills the whole array
        return b;
    }

    /**
     * The flush pushes the ASCII bytes out before the peer's blocking read waits for them.
     */
    static void send(SynchronousTransport t, String text) throws IOException {
        t.getOutputStream().write(text.getBytes(US_ASCII));
        t.getOutputStream().flush();
    }

    /** Client and server exchange both ways; the server then sees the client's close. */
    static void exchange(SynchronousServerTransport server, ClientTransportContext clientContext) throws Exception {
        // The finally block closes the server even when connect or an assertion throws, so the
        // port is released for later tests.
        try {
            exchange(TransportFactory.connect(clientContext), server);
        } finally {
            server.close();
        }
    }

    static void exchange(SynchronousTransport client, SynchronousServerTransport server) throws Exception {
        // The caller has already connected the client, so accept returns that connection rather
        // than waiting for another.
        SynchronousTransport accepted = server.accept();
        send(client, "hello");
        assertEquals("hello", new String(readExactly(accepted.getInputStream(), 5), US_ASCII));
        send(accepted, "world!");
        assertEquals("world!", new String(readExactly(client.getInputStream(), 6), US_ASCII));
        client.close();
        // After the client closes, the accepted side's next read must throw IOException; a plain
        // end-of-stream return of -1 would fail this assertion.
        assertThrows(IOException.class, () -> accepted.getInputStream().read(new byte[1]));
        accepted.close();
    }

    @Test
    void tcpBlockingExchangeBothWays() throws Exception {
        // The port is chosen once so that the server and client contexts name the same number.
        int port = freePort();
        exchange(TransportFactory.bind(new ServerSocketTransportContext.Builder().withAdapter("127.0.0.1").withPort(port).build()),
                new ClientSocketTransportContext.Builder().withHost("127.0.0.1").withPort(port).build());
    }

    @Test
    void tcpAsynchronousEchoesMessagesInOrderAndReportsCloses() throws Exception {
        int port = freePort();
        // Each latch counts down once from a callback, letting the test thread wait for the
        // connect, the accept and both closes.
        CountDownLatch accepted = new CountDownLatch(1), serverClosed = new CountDownLatch(1);
        CountDownLatch connected = new CountDownLatch(1), clientClosed = new CountDownLatch(1);
        // The server's data callback writes every received buffer straight back, so what the
        // client collects must equal what it sent, byte for byte and in order.
        AsynchronousServerTransport server = TransportFactory.bind( // a small send buffer: echoes are written in parts
                new ServerSocketTransportContext.Builder().withAdapter("127.0.0.1").withPort(port).withWriteBufferSize(4096).build(),
                t -> accepted.countDown(),
                (buffer, t) -> { try { t.write(buffer); } catch (IOException e) { fail(e); } },
                t -> serverClosed.countDown());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The client's data callback copies only the remaining bytes, from arrayOffset plus
        // position, and locks received because it runs on a transport thread while the test thread
        // polls the size.
        AsynchronousTransport client = TransportFactory.connect(
                new ClientSocketTransportContext.Builder().withHost("127.0.0.1").withPort(port).build(),
                t -> connected.countDown(),
                (buffer, t) -> { synchronized (received) { received.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining()); } },
                t -> clientClosed.countDown());
        try {
            // Writes begin only after both sides report the connection, each within ten seconds.
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            assertTrue(accepted.await(10, TimeUnit.SECONDS));
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            // Twenty short messages, "message-0;" through "message-19;", are written back to back,
            // and expected gets the same bytes in the same order.
            for (int i = 0; i < 20; i++) {
                byte[] msg = ("message-" + i + ";").getBytes(US_ASCII);
                expected.write(msg);
                client.write(ByteBuffer.wrap(msg));
            }
            byte[] large = new byte[300000]; // many network buffers: chunked, queued and echoed in order
            // Every byte depends on its position, so a chunk that is lost, repeated or reordered
            // shows up as a mismatch.
            for (int i = 0; i < large.length; i++) large[i] = (byte) (i * 31 + i / 7);
            expected.write(large);
            client.write(ByteBuffer.wrap(large));
            // Polls every 20 ms for up to 20 seconds until at least as many bytes have arrived as
            // were sent; the comparison after the loop then catches loss, reordering or extra
            // bytes.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                synchronized (received) { if (received.size() >= expected.size()) break; }
                Thread.sleep(20);
            }
            synchronized (received) { assertArrayEquals(expected.toByteArray(), received.toByteArray()); }
            // Closing the client must fire both close callbacks: the client's own and the server's
            // for the accepted connection.
            client.close();
            assertTrue(clientClosed.await(10, TimeUnit.SECONDS));
            assertTrue(serverClosed.await(10, TimeUnit.SECONDS), "server side sees the client go");
        } finally {
            server.close();
        }
    }

    @Test
    void connectingWhereNothingListensThrows() throws Exception {
        // Nothing is bound to the port from freePort, so both forms of connect must throw
        // IOException; the asynchronous form must throw rather than call its connect callback,
        // which would fail the test.
        ClientTransportContext context = new ClientSocketTransportContext.Builder().withHost("127.0.0.1").withPort(freePort()).build();
        assertThrows(IOException.class, () -> TransportFactory.connect(context));
        assertThrows(IOException.class, () -> TransportFactory.connect(context, t -> fail("connected"), (b, t) -> { }, t -> { }));
    }

    /**
     * Runs keytool from the running JDK's bin directory, with stderr merged into stdout, so that
     * its output becomes the failure message when the exit code is not 0.
     */
    static void keytool(String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(args));
        cmd.add(0, Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
    }

    /** A key store holding a self-signed key, and a trust store holding its certificate. */
    static synchronized ServerSSLTransportContext.Builder sslServer(int port) throws Exception {
        // The method is synchronized and the trust store is the last file written, so its presence
        // means all three files exist and the keys are generated once per class run.
        String ks = dir.resolve("server.p12").toString(), ts = dir.resolve("trust.p12").toString(), cer = dir.resolve("server.cer").toString();
        if (!Files.exists(Paths.get(ts))) {
            // A self-signed RSA 2048 key for CN=localhost, valid for two days; its certificate is
            // exported and imported into a separate PKCS12 trust store with its own password.
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                    "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret1", "-keypass", "secret1");
            keytool("-exportcert", "-alias", "server", "-keystore", ks, "-storepass", "secret1", "-file", cer);
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cer, "-keystore", ts, "-storetype", "PKCS12", "-storepass", "secret2");
        }
        ServerSSLTransportContext.Builder sb = new ServerSSLTransportContext.Builder();
        // The server gets both stores; the client gets only the trust store.
        sb.withKeyStore(ks).withKeyStorePassword("secret1").withTrustStore(ts).withTrustStorePassword("secret2");
        sb.withAdapter("127.0.0.1").withPort(port);
        return sb;
    }

    /**
     * Reads the trust store that sslServer creates, so sslServer must run first; in
     * sslBlockingExchangeBothWays the bind argument, and with it sslServer, is evaluated before
     * sslClient.
     */
    static ClientTransportContext sslClient(int port) {
        ClientSSLTransportContext.Builder cb = new ClientSSLTransportContext.Builder();
        cb.withTrustStore(dir.resolve("trust.p12").toString()).withTrustStorePassword("secret2");
        cb.withHost("127.0.0.1").withPort(port);
        return cb.build();
    }

    @Test
    void sslBlockingExchangeBothWays() throws Exception {
        int port = freePort();
        exchange(TransportFactory.bind(sslServer(port).build()), sslClient(port));
    }

    /** An asynchronous SSL server (NIO SSL channels) echoes what a blocking SSL client sends. */
    @Test
    void sslAsynchronousServerEchoesBlockingClient() throws Exception {
        int port = freePort();
        // The SSL server's connect and close callbacks do nothing; its data callback echoes each
        // buffer back on the same transport.
        AsynchronousServerTransport server = TransportFactory.bind(sslServer(port).build(), t -> { },
                (buffer, t) -> { try { t.write(buffer); } catch (IOException e) { fail(e); } }, t -> { });
        try {
            SynchronousTransport client = TransportFactory.connect(sslClient(port));
            byte[] data = new byte[9000]; // more than one network buffer
            for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);
            // Three rounds on one connection, each waiting for the full 9000-byte echo before the
            // next send.
            for (int round = 0; round < 3; round++) {
                client.getOutputStream().write(data);
                client.getOutputStream().flush();
                assertArrayEquals(data, readExactly(client.getInputStream(), data.length));
            }
            client.close();
        } finally {
            server.close();
        }
    }

    /** Each factory reads host, port and query (parameters by their with-methods) from its URL form, and refuses a bad port. */
    @Test
    void builderFactoriesTakeUrlForms() throws Exception {
        int port = freePort();
        // The writeBufferSize query parameter reaches the builder and reads back as 4096 from the
        // built context.
        ServerSocketTransportContext tcp = (ServerSocketTransportContext) ServerContextBuilderFactory.getBuilder("tcp://127.0.0.1:" + port + "?writeBufferSize=4096").build();
        assertEquals(4096, tcp.getWriteBufferSize());
        String bad = "tcp://127.0.0.1:port"; // not a number
        // The same non-numeric port is refused by the server factory, the client factory and the
        // older API's client factory, each at getBuilder, before any build.
        assertThrows(IllegalArgumentException.class, () -> ServerContextBuilderFactory.getBuilder(bad));
        assertThrows(IllegalArgumentException.class, () -> ClientContextBuilderFactory.getBuilder(bad));
        assertThrows(IllegalArgumentException.class, () -> com.zallador.um.io.ClientContextBuilderFactory.getBuilder(bad));
    }

    /** The older um.io API: an asynchronous server reads message after message, each sent once the last has arrived. */
    @Test
    void olderIoAsynchronousServerReadsMessagesInARow() throws Exception {
        int port = freePort();
        // A StringBuffer, whose methods are synchronized, because the data callback appends on a
        // transport thread while the test thread reads its length.
        StringBuffer got = new StringBuffer();
        var server = com.zallador.um.io.TransportFactory.bind(new com.zallador.um.io.ServerSocketTransportContext.Builder().withAdapter("127.0.0.1").withPort(port).build(),
                t -> { }, (buffer, t) -> got.append(US_ASCII.decode(buffer)), t -> { });
        try {
            var client = com.zallador.um.io.TransportFactory.connect(com.zallador.um.io.ClientContextBuilderFactory.getBuilder("tcp://127.0.0.1:" + port).build());
            String expected = "";
            // Each message goes out only after everything before it has arrived: the inner loop
            // waits up to 5 s, then compares the whole text; after i = 2, expected is "m0;m1;m2;".
            for (int i = 0; i < 5; i++) {
                client.getOutputStream().write(("m" + i + ";").getBytes(US_ASCII));
                client.getOutputStream().flush();
                expected += "m" + i + ";";
                for (long end = System.currentTimeMillis() + 5000; got.length() < expected.length() && System.currentTimeMillis() < end; ) Thread.sleep(10);
                assertEquals(expected, got.toString());
            }
            client.close();
        } finally {
            server.close();
        }
    }

    /** An asynchronous write consumes the heap buffer it sends, in both APIs, like a channel write. */
    @Test
    void asynchronousWriteConsumesTheBuffer() throws Exception {
        int port = freePort();
        // The blocking server never accepts here; the test only needs both clients to connect.
        SynchronousServerTransport server = TransportFactory.bind(new ServerSocketTransportContext.Builder().withAdapter("127.0.0.1").withPort(port).build());
        try {
            var older = com.zallador.um.io.TransportFactory.connect(com.zallador.um.io.ClientContextBuilderFactory.getBuilder("tcp://127.0.0.1:" + port).build(), t -> { }, (b, t) -> { }, t -> { });
            AsynchronousTransport client = TransportFactory.connect(new ClientSocketTransportContext.Builder().withHost("127.0.0.1").withPort(port).build(), t -> { }, (b, t) -> { }, t -> { });
            ByteBuffer first = ByteBuffer.wrap("abc".getBytes(US_ASCII)), second = ByteBuffer.wrap("defg".getBytes(US_ASCII));
            older.write(first);
            client.write(second);
            // Once write returns, neither buffer has bytes remaining, as after a channel write;
            // first held 3 bytes and second held 4.
            assertFalse(first.hasRemaining());
            assertFalse(second.hasRemaining());
            older.close();
            client.close();
        } finally {
            server.close();
        }
    }

    /** A string of 128 bytes or more (its length's low byte above 0x7F) crosses a tcp transport's streams. */
    @Test
    void tcpStreamsCarryLongUtfStrings() throws Exception {
        int port = freePort();
        SynchronousServerTransport server = TransportFactory.bind(new ServerSocketTransportContext.Builder().withAdapter("127.0.0.1").withPort(port).build());
        try {
            SynchronousTransport client = TransportFactory.connect(new ClientSocketTransportContext.Builder().withHost("127.0.0.1").withPort(port).build());
            SynchronousTransport accepted = server.accept();
            // writeUTF puts a two-byte length of 200 (0x00C8) before the text; readUTF must read
            // it back as 200 and then take exactly 200 bytes.
            String text = "x".repeat(200);
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            out.writeUTF(text);
            out.flush();
            assertEquals(text, new DataInputStream(accepted.getInputStream()).readUTF());
            client.close();
            accepted.close();
        } finally {
            server.close();
        }
    }

    /** A blocking read that meets the end of the channel's stream gives its pooled buffer back to the manager. */
    @Test
    void bufferInputStreamReturnsItsBufferWhenTheChannelEnds() throws Exception {
        // A buffer manager whose allocate is used at the end to show which buffer came back to it.
        var buffers = new com.zalvavio.foundation.drivers.jdk.v1_5.fBufferManager(1, 64);
        ByteBuffer[] used = new ByteBuffer[1];
        // The driver's read records the buffer it is given and returns -1, so the stream's first
        // read meets end of stream at once; its other methods do nothing.
        var channel = new com.zalvavio.foundation.drivers.nio.fBufferDriver() {
            public int read(ByteBuffer b) { used[0] = b; return -1; }
            public int getTimeOut() { return 0; }
            public void setLastRead() { }
            public void updateReceived(int bytes) { }
            public com.zalvavio.foundation.drivers.nio.fPipedOutputStream getNIOOutputStream() { return null; }
            public void write(ByteBuffer b, boolean flush) { }
            public void write(com.zalvavio.foundation.collections.fCircularQueue q, boolean flush) { }
        };
        // The stream reports the end as EOFException rather than returning -1.
        assertThrows(EOFException.class, () -> new com.zalvavio.foundation.drivers.nio.fBufferInputStream(buffers, channel).read());
        // allocate hands out the very buffer that read received, which shows the stream returned
        // it to the manager before throwing.
        assertSame(used[0], buffers.allocate());
    }
}
