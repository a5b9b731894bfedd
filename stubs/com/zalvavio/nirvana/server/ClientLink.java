// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.wire.RealmConnection;
import com.zalvavio.nirvana.base.wire.Reply;
import com.zalvavio.nirvana.base.wire.Request;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zallador.um.modules.transport.SynchronousTransport;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One client connection to the realm. Its requests run on the server's worker threads, so a
 * request waiting for events does not hold up the connection's others; replies go back in
 * whatever order the requests finish. When the connection goes, its consumers close (their
 * unacknowledged events become deliverable again) and the stores it created to auto-delete go.
 */
public final class ClientLink implements Runnable
{
    private final SynchronousTransport myTransport;
    private final Dispatcher myDispatcher;
    private final ExecutorService myWorkers;
    private final Runnable myOnClose;
    private final Map<Long, Consumer> myConsumers = new ConcurrentHashMap<>();
    private final List<Runnable> myCloseActions = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<nConsumeEvent> myStream = new LinkedBlockingQueue<>();
    private ObjectOutputStream myOut;
    private volatile String mySubject = "unknown@unknown";
    private volatile boolean isStream;
    private volatile boolean isClosed;
    private static final java.util.concurrent.atomic.AtomicLong ourIds = new java.util.concurrent.atomic.AtomicLong();
    /** The connection's id, unique in the server process. */
    final long id = ourIds.incrementAndGet();

    ClientLink(SynchronousTransport transport, Dispatcher dispatcher, ExecutorService workers, Runnable onClose)
    {
        myTransport = transport;
        myDispatcher = dispatcher;
        myWorkers = workers;
        myOnClose = onClose;
    }

    @Override
    public void run()
    {
        try
        {
            myOut = new ObjectOutputStream(new BufferedOutputStream(myTransport.getOutputStream()));
            myOut.flush();
            // No read-ahead buffer: the transport's stream waits until it has every byte asked for.
            ObjectInputStream in = new ObjectInputStream(myTransport.getInputStream());
            in.setObjectInputFilter(RealmConnection.WIRE_FILTER);
            while (!isClosed)
            {
                Request request = (Request) in.readObject();
                myWorkers.execute(() -> send(myDispatcher.dispatch(this, request)));
            }
        }
        catch (Exception e)
        {
            // the client went away (or sent something unreadable): the link ends
        }
        finally
        {
            close();
        }
    }

    private void send(Reply reply)
    {
        try
        {
            synchronized (myOut)
            {
                myOut.writeObject(reply);
                myOut.reset();
                myOut.flush();
            }
        }
        catch (IOException e)
        {
            close();
        }
    }

    /** The subject (user@host) the client works as. */
    public String getSubject()
    {
        return mySubject;
    }

    void setSubject(String subject)
    {
        mySubject = subject;
    }

    /** Runs the action when the connection goes (e.g. deleting an auto-delete store). */
    public void onClose(Runnable action)
    {
        myCloseActions.add(action);
    }

    void addConsumer(Consumer consumer)
    {
        myConsumers.put(consumer.id, consumer);
    }

    Consumer consumer(long id) throws com.zalvavio.nirvana.client.nIllegalStateException
    {
        Consumer consumer = myConsumers.get(id);
        if (consumer == null)
        {
            throw new com.zalvavio.nirvana.client.nIllegalStateException("No open consumer " + id + " on this session");
        }
        return consumer;
    }

    /** The consumers the connection has open now (a copy). */
    List<Consumer> consumers()
    {
        return new ArrayList<>(myConsumers.values());
    }

    Consumer removeConsumer(long id)
    {
        return myConsumers.remove(id);
    }

    /** Makes the connection a data stream: it receives every event written to a data group. */
    void openStream()
    {
        isStream = true;
    }

    boolean isStream()
    {
        return isStream && !isClosed;
    }

    void deliverToStream(nConsumeEvent event)
    {
        myStream.offer(event);
    }

    /** The data-group events that arrived since the last poll, waiting up to timeoutMs for one. */
    nConsumeEvent[] pollStream(long timeoutMs) throws InterruptedException
    {
        List<nConsumeEvent> events = new ArrayList<>();
        nConsumeEvent first = myStream.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (first != null)
        {
            events.add(first);
            myStream.drainTo(events);
        }
        return events.toArray(new nConsumeEvent[0]);
    }

    void close()
    {
        if (isClosed)
        {
            return;
        }
        isClosed = true;
        myTransport.close();
        for (Consumer consumer : myConsumers.values())
        {
            consumer.close();
        }
        myConsumers.clear();
        for (Runnable action : myCloseActions)
        {
            try
            {
                action.run();
            }
            catch (RuntimeException e)
            {
                System.err.println("Realm: on closing a connection: " + e);
            }
        }
        myOnClose.run();
    }
}
