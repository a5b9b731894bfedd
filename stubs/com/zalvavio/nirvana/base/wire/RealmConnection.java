// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zallador.um.modules.transport.ClientSocketTransportContext;
import com.zallador.um.modules.transport.SynchronousTransport;
import com.zallador.um.modules.transport.TransportFactory;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A client's connection to a realm server over the project's tcp transport. Requests and replies
 * are serialised objects; any number of threads may have requests outstanding at once (a reader
 * thread hands each reply to the caller waiting for its id), so a long wait for events on one
 * thread does not hold up the others.
 */
public final class RealmConnection
{
    /** Only the realm's own classes and the JDK's travel over the wire. */
    public static final ObjectInputFilter WIRE_FILTER =
            ObjectInputFilter.Config.createFilter("java.**;com.zalvavio.nirvana.**;!*");

    /** How long a request may take beyond the time the operation itself waits. */
    private static final long REPLY_MARGIN_MS = 60000;

    private final SynchronousTransport myTransport;
    private final String myAddress;
    private final ObjectOutputStream myOut;
    private final AtomicLong myBytesOut = new AtomicLong();
    private final AtomicLong myBytesIn = new AtomicLong();
    private final AtomicLong myIds = new AtomicLong();
    private final Map<Long, CompletableFuture<Reply>> myPending = new ConcurrentHashMap<>();
    private volatile boolean isClosed;

    private RealmConnection(SynchronousTransport transport, String address) throws IOException
    {
        myTransport = transport;
        myAddress = address;
        myOut = new ObjectOutputStream(new BufferedOutputStream(new CountingOut(transport.getOutputStream(), myBytesOut)));
        myOut.flush();
        Thread reader = new Thread(this::readReplies, "RealmConnection reader " + address);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Connects to the first of the addresses ("nsp://host:port") where a realm server answers.
     */
    public static RealmConnection open(List<String> addresses) throws nRealmUnreachableException
    {
        Exception last = null;
        for (String address : addresses)
        {
            try
            {
                if (!address.toLowerCase().startsWith("nsp://"))
                {
                    throw new IOException("the stand-in realm serves nsp:// only");
                }
                String hostPort = address.substring("nsp://".length());
                int slash = hostPort.indexOf('/');
                if (slash >= 0)
                {
                    hostPort = hostPort.substring(0, slash);
                }
                int colon = hostPort.lastIndexOf(':');
                ClientSocketTransportContext context = new ClientSocketTransportContext.Builder()
                        .withHost(hostPort.substring(0, colon))
                        .withPort(Integer.parseInt(hostPort.substring(colon + 1))).build();
                return new RealmConnection(TransportFactory.connect(context), address);
            }
            catch (Exception e)
            {
                last = e;
            }
        }
        throw new nRealmUnreachableException("No realm server answered at " + addresses + (last == null ? "" : " (" + last.getMessage() + ")"), last);
    }

    /**
     * Sends a request and waits for its reply. waitMs is how long the operation itself may wait
     * on the server (e.g. for events); the reply may take that long plus a margin.
     */
    public Object call(String op, long waitMs, Object... args) throws nBaseClientException
    {
        if (isClosed)
        {
            throw new nSessionNotConnectedException("The session is not connected to " + myAddress);
        }
        long id = myIds.incrementAndGet();
        CompletableFuture<Reply> future = new CompletableFuture<>();
        myPending.put(id, future);
        try
        {
            synchronized (myOut)
            {
                myOut.writeObject(new Request(id, op, args));
                myOut.reset();
                myOut.flush();
            }
            Reply reply = future.get(waitMs + REPLY_MARGIN_MS, TimeUnit.MILLISECONDS);
            if (reply.error == null)
            {
                return reply.value;
            }
            if (reply.error instanceof nBaseClientException)
            {
                throw (nBaseClientException) reply.error;
            }
            if (reply.error instanceof RuntimeException)
            {
                throw (RuntimeException) reply.error;
            }
            throw new nUnexpectedResponseException(reply.error.toString());
        }
        catch (IOException e)
        {
            close();
            throw new nSessionNotConnectedException("Connection to " + myAddress + " lost: " + e.getMessage());
        }
        catch (ExecutionException e)
        {
            throw new nSessionNotConnectedException("Connection to " + myAddress + " lost: " + e.getCause().getMessage());
        }
        catch (TimeoutException e)
        {
            throw new nRequestTimedOutException("No reply from " + myAddress + " to " + op);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new nRequestTimedOutException("Interrupted while waiting for the reply to " + op);
        }
        finally
        {
            myPending.remove(id);
        }
    }

    /** The address ("nsp://host:port") the connection was made to. */
    public String getAddress()
    {
        return myAddress;
    }

    public boolean isClosed()
    {
        return isClosed;
    }

    public void close()
    {
        if (isClosed)
        {
            return;
        }
        isClosed = true;
        myTransport.close();
        failPending(new IOException("connection closed"));
    }

    public long getOutputByteCount()
    {
        return myBytesOut.get();
    }

    public long getInputByteCount()
    {
        return myBytesIn.get();
    }

    private void readReplies()
    {
        try
        {
            // No read-ahead buffer: the transport's stream reads exactly what is asked for, waiting until it
            // has all of it, and ObjectInputStream never asks for more than the next object needs.
            ObjectInputStream in = new ObjectInputStream(new CountingIn(myTransport.getInputStream(), myBytesIn));
            in.setObjectInputFilter(WIRE_FILTER);
            while (!isClosed)
            {
                Reply reply = (Reply) in.readObject();
                CompletableFuture<Reply> future = myPending.get(reply.id);
                if (future != null)
                {
                    future.complete(reply);
                }
            }
        }
        catch (Exception e)
        {
            isClosed = true;
            myTransport.close();
            failPending(e);
        }
    }

    private void failPending(Exception cause)
    {
        for (CompletableFuture<Reply> future : myPending.values())
        {
            future.completeExceptionally(cause);
        }
    }

    /** Counts the bytes read, for the session's byte counters. */
    private static final class CountingIn extends FilterInputStream
    {
        private final AtomicLong myCount;

        CountingIn(InputStream in, AtomicLong count)
        {
            super(in);
            myCount = count;
        }

        @Override
        public int read() throws IOException
        {
            int b = super.read();
            if (b >= 0)
            {
                myCount.incrementAndGet();
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            int n = super.read(b, off, len);
            if (n > 0)
            {
                myCount.addAndGet(n);
            }
            return n;
        }
    }

    /** Counts the bytes written, for the session's byte counters. */
    private static final class CountingOut extends FilterOutputStream
    {
        private final AtomicLong myCount;

        CountingOut(OutputStream out, AtomicLong count)
        {
            super(out);
            myCount = count;
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
            myCount.incrementAndGet();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
            myCount.addAndGet(len);
        }
    }
}
