/*
 * Tests login and connection security. A pair of piped in-JVM drivers runs a client context
 * against a negotiating server context to check release negotiation, SASL fallback and refusal,
 * and other tests cover bypassed server contexts, SASL PLAIN parsing, password lookup, reasons
 * found through cause chains, the driver monitor and a CRL-based validator. The bypass test
 * switches the server context factory JVM-wide with no way back, so it affects any later test that
 * asks the factory for a context.
 */
package com.zalvavio.foundation.security;

import static org.junit.jupiter.api.Assertions.*;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.security.auth.fAttribute;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.auth.fLookupAdapter;
import com.zalvavio.foundation.security.login.*;
import com.zalvavio.foundation.security.login.client.ClientLoginContextNegotiator;
import com.zalvavio.foundation.security.login.events.*;
import com.zalvavio.foundation.security.login.server.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Arrays;
import java.util.concurrent.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class fSecurityTest {

    /** A driver over two pipes, so a client and a server context can log in to each other in one JVM. */
    static final class PipeDriver extends fDriver {
        private final String id;
        PipeDriver(fLoginContext ctx, String id, InputStream in, OutputStream out) {
            super(ctx);
            this.id = id;
            // The streams are set before open(), which runs the login exchange over them.
            setInputStream(in);
            setOutputStream(out);
        }
        public void setTimeout(int t) { }
        public int getTimeout() { return 0; }
        public String getId() { return id; }
        public String getLocalId() { return id; }
        public int getLocalPort() { return 0; }
        public boolean supportAsyncReading() { return false; }
        public boolean supportAsyncWriting() { return false; }
        public fConnectionDetails getConnectionDetails() { return new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp, "localhost", 9000, ""); }
        public boolean isSecure() { return false; }
        public boolean isRequireClientAuth() { return false; }
    }

    /** Runs a client login with the given header/password against a negotiating server; returns {client, server}. */
    private static fDriver[] handshake(ConnectHeader header, String password) throws Exception {
        // The two pipes cross: what the client writes on c2s the server reads, and s2c carries the
        // replies, each with a 64 KB buffer.
        PipedOutputStream c2s = new PipedOutputStream(), s2c = new PipedOutputStream();
        fDriver client = new PipeDriver(new ClientLoginContextNegotiator(header, "alice", password, null), "127.0.0.1:9000",
                new PipedInputStream(s2c, 65536), new BufferedOutputStream(c2s));
        fDriver server = new PipeDriver(new ServerLoginContextNegotiator(false), "127.0.0.1:40000",
                new PipedInputStream(c2s, 65536), new BufferedOutputStream(s2c));
        // The server opens on a pool thread because each side's open blocks reading the other's
        // messages, so running both opens on one thread would hang.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<?> serverSide = pool.submit(() -> { server.open(); return null; });
            try {
                client.open();
            } finally {
                // Waits up to 10 seconds for the server; an authentication failure on the server
                // side is swallowed so the client's own exception is what the test sees, and any
                // other failure is rethrown.
                try { serverSide.get(10, TimeUnit.SECONDS); } catch (ExecutionException e) { if (!(e.getCause() instanceof fAuthenticationException)) throw e; }
            }
        } finally {
            // shutdownNow interrupts a server thread that is still blocked reading its pipe.
            pool.shutdownNow();
        }
        return new fDriver[] {client, server};
    }

    private static ConnectHeader clientHeader(AuthenticationMode mode, ReleaseIdentifiers... releases) {
        // The header carries the releases the client offers, native client mode and an empty
        // header map.
        return new ConnectHeader(mode, Arrays.asList(releases), ConnectionMode.NATIVE_CLIENT, new HeaderMap());
    }

    @Test
    void simpleHandshakeNegotiatesHighestCommonReleaseAndSetsSubjects() throws Exception {
        // The client offers two releases, and both sides then report HIGHEST_SUPPORT_RELEASE's
        // identifier as the remote release, while the server's response names 10.7.0.0.
        fDriver[] d = handshake(clientHeader(AuthenticationMode.NONE, ReleaseIdentifiers.R10_5_0_0, ReleaseIdentifiers.R10_7_0_0), null);
        for (fDriver driver : d) {
            assertTrue(driver.getLoginResponse().authenticated());
            assertEquals(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier(), driver.getLoginResponse().getRemoteRelease());
        }
        assertTrue(d[1].getLoginResponse().toString().contains("release=10.7.0.0"), d[1].getLoginResponse().toString());
        assertEquals("alice", d[1].getSubject().getUser());
        assertTrue(d[1].getSubject().isAuthenticated());
    }

    @Test
    void saslRequestFallsBackToSimpleLoginWhenServerDoesNotAuthenticate() throws Exception {
        // The client asks for SASL with a password against a server built with false, yet the
        // login still succeeds and the server's subject is alice.
        fDriver[] d = handshake(clientHeader(AuthenticationMode.SASL, ReleaseIdentifiers.R10_11_0_0), "secret");
        assertTrue(d[0].getLoginResponse().authenticated());
        assertEquals("alice", d[1].getSubject().getUser());
    }

    @Test
    void handshakeWithoutCommonReleaseIsRefused() {
        // With UNKNOWN as its only release the client shares none with the server, and the login
        // fails with an "unsupported endpoint" message.
        fAuthenticationException e = assertThrows(fAuthenticationException.class,
                () -> handshake(clientHeader(AuthenticationMode.NONE, ReleaseIdentifiers.UNKNOWN), null));
        assertTrue(e.getMessage().contains("unsupported endpoint"), e.getMessage());
    }

    @Test
    void bypassedServerContextLogsInWithoutExchangeExceptForHttp() throws Exception {
        ServerLoginContextFactory.bypassLoginContext(); // one-way and JVM-wide, as the transport API uses it
        // After the bypass an nhp context still negotiates, while nsp gets a context that logs in
        // without reading, so open() succeeds on an empty input.
        assertTrue(ServerLoginContextFactory.getContext(fConnectionDetails.PROTOCOL_IDENTIFIER.nhp, false) instanceof ServerLoginContextNegotiator);
        fLoginContext ctx = ServerLoginContextFactory.getContext(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp, false);
        PipeDriver driver = new PipeDriver(ctx, "10.1.2.3:5555", new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        driver.open();
        assertTrue(driver.getLoginResponse().authenticated());
        // The subject name is "anonymous@" plus the host part of the driver id, without its port.
        assertEquals("anonymous@10.1.2.3", driver.getSubject().getName());
    }

    @Test
    void saslPlainResponseNeedsExactlyThreeElements() throws Exception {
        // A PLAIN message splits on NUL bytes into three elements, and an empty first element
        // becomes null; a message with only two elements throws.
        assertEquals(Arrays.asList(null, "alice", "pw"), SASLServerLoginContext.parseSaslPlainResponse("\0alice\0pw".getBytes()));
        assertThrows(fAuthenticationException.class, () -> SASLServerLoginContext.parseSaslPlainResponse("a\0b".getBytes()));
    }

    @Test
    void entryWithoutStoredPasswordRefusesAnEmptyPassword() throws Exception {
        // The lookup returns a PASSWORD attribute whose value is null, and even an empty password
        // must then fail to verify.
        fLookupAdapter directory = new fLookupAdapter() {
            public java.util.List<fAttribute> lookup(String user, java.util.List<String> ids) {
                return java.util.List.of(new fAttribute("PASSWORD", null)); } };
        assertFalse(directory.verifyPassword("alice", ""));
    }

    @Test
    void reasonIsFoundThroughTheCauseChain() {
        // isReason searches the cause chain, so reason 1 is found inside the IOException, while an
        // exception built from a message alone doesn't match reason 1.
        Exception wrapped = new IOException(new fAuthenticationException(1));
        assertTrue(fAuthenticationException.isReason(wrapped, 1));
        assertFalse(fAuthenticationException.isReason(wrapped, 2));
        assertFalse(fAuthenticationException.isReason(new fAuthenticationException("x"), 1));
    }

    @Test
    void monitorClosesDriversThatOutstayTheTimeout() throws Exception {
        fDriverConnectionMonitor monitor = new fDriverConnectionMonitor("test", 5, 100, 1);
        // Both drivers have no context or streams, since the monitor only needs to close them.
        PipeDriver slow = new PipeDriver(null, "a:1", null, null), done = new PipeDriver(null, "b:2", null, null);
        fDriverMonitorEntry doneEntry = new fDriverMonitorEntry(done);
        monitor.add(new fDriverMonitorEntry(slow));
        monitor.add(doneEntry);
        // The removed entry is no longer watched, so its driver stays open while the other one is
        // closed.
        monitor.remove(doneEntry);
        // Polls every 20 ms for up to 100 rounds, about two seconds, for the monitor to close the
        // slow driver.
        for (int i = 0; i < 100 && !slow.isClosed(); i++) Thread.sleep(20);
        monitor.close();
        assertTrue(slow.isClosed());
        assertFalse(done.isClosed());
    }

    @Test
    void crlValidatorRefusesClientsOnceItsCrlFileIsGone() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File crl = File.createTempFile("revoked", ".crl");
        // An empty CRL signed with a fresh RSA key revokes nothing, so the validator accepts a
        // client while the file exists and refuses it once the file is deleted.
        Files.write(crl.toPath(), new X509v2CRLBuilder(new X500Name("CN=test"), new Date())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded());
        fSSLConfig config = new fSSLConfig("NSPS", "0.0.0.0", 0, false);
        config.setCRL(crl.getPath());
        fConnectionValidator validator = fSubjectHelper.loadValidator(config);
        InetSocketAddress client = new InetSocketAddress("127.0.0.1", 40000);
        assertTrue(validator.isValid(client, new Certificate[0]));
        assertTrue(crl.delete());
        assertFalse(validator.isValid(client, new Certificate[0]));
    }
}
