// Stand-in for the RDMA device library: this machine has no RDMA hardware, so the
// connection's bytes travel over a loopback TCP socket instead.
package com.zalvavio.foundation.drivers.rdma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One end of an RDMA connection (stand-in: a TCP socket).
 */
public class RDMAClient {
    private final Socket mySocket;
    private final InputStream myIn;
    private final OutputStream myOut;

    /**
     * Connects to the RDMA server listening on host:port.
     */
    public RDMAClient(String host, int port) throws IOException {
        this(new Socket(host, port));
    }

    RDMAClient(Socket socket) throws IOException {
        mySocket = socket;
        try {
            mySocket.setTcpNoDelay(true);
            myIn = mySocket.getInputStream();
            myOut = mySocket.getOutputStream();
        } catch (IOException e) {
            mySocket.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return myIn;
    }

    public OutputStream getOutputStream() {
        return myOut;
    }

    public boolean isConnected() {
        return mySocket.isConnected() && !mySocket.isClosed();
    }

    public void close() {
        try {
            mySocket.close();
        } catch (IOException e) {
            // already gone
        }
    }
}
