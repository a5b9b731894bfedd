/*
 * Starts an HTTP server driver on a free local port with a status handler that writes a fixed 200
 * response and closes. The test then sends a raw HTTP/1.0 GET over a plain socket, checks the
 * status line, and closes the server in finally.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An HTTP interface bound through the server driver factory.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class HttpServerDriverTest {

    @Test
    void httpInterfaceAnswersStatusRequest() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the probe socket is closed before the driver binds
        // that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The handler writes the whole response itself, with Content-Length 2 matching the
        // two-byte body, then closes the driver.
        fStatusHandler status = (request, driver) -> {
            OutputStream out = driver.getOutputStream();
            out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            driver.close();
        };
        // The connection callback does nothing; the test expects the factory to return the HTTP
        // driver for an fHTTPConfig.
        fServerDriver server = fServerDriverFactory.getServerDriver(new fHTTPConfig("http", "127.0.0.1", port), (driver, srv) -> { }, status);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertTrue(server instanceof fServerHTTPDriver);
            // A read timeout, so a missing response fails the test instead of hanging it.
            socket.setSoTimeout(20000);
            socket.getOutputStream().write("GET /status HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            // Only the first line of the response is checked.
            assertEquals("HTTP/1.0 200 OK", in.readLine());
        } finally {
            server.close();
        }
    }
}
