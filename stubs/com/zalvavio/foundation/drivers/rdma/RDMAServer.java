// Stand-in for the RDMA device library: this machine has no RDMA hardware, so the
// server listens on a loopback TCP socket instead.
package com.zalvavio.foundation.drivers.rdma;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Accepts RDMA connections on a port (stand-in: a TCP server socket on the loopback address).
 */
public class RDMAServer {
    private final ServerSocket myServerSocket;

    public RDMAServer(int port) throws IOException {
        myServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Waits for the next client; fails once the server is closed.
     */
    public RDMAClient accept() throws IOException {
        return new RDMAClient(myServerSocket.accept());
    }

    public void close() throws IOException {
        myServerSocket.close();
    }
}
