// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A JMS connection: one session with the realm, shared by the connection's JMS sessions.
 * Consumers receive messages only while the connection is started.
 */
final class ConnectionImpl implements Connection
{
    final nSession realm;
    private final List<SessionImpl> mySessions = new CopyOnWriteArrayList<>();
    private volatile boolean isStarted;
    private volatile boolean isClosed;

    ConnectionImpl(String url, String user, String password) throws JMSException
    {
        nSession session = null;
        try
        {
            nSessionAttributes attributes = new nSessionAttributes(url);
            session = user == null ? nSessionFactory.create(attributes) : nSessionFactory.create(attributes, user, password);
            session.init();
        }
        catch (nBaseClientException e)
        {
            nSessionFactory.close(session);
            throw jms("Cannot connect to the realm at " + url, e);
        }
        realm = session;
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        if (isClosed)
        {
            throw new javax.jms.IllegalStateException("The connection is closed");
        }
        SessionImpl session = new SessionImpl(this, transacted, acknowledgeMode);
        mySessions.add(session);
        return session;
    }

    /** Starts delivering messages to the consumers' listeners. */
    @Override
    public void start()
    {
        isStarted = true;
    }

    boolean isStarted()
    {
        return isStarted && !isClosed;
    }

    /** Closes the sessions (their consumers stop) and the realm session. */
    @Override
    public void close() throws JMSException
    {
        if (isClosed)
        {
            return;
        }
        isClosed = true;
        for (SessionImpl session : mySessions)
        {
            session.close();
        }
        nSessionFactory.close(realm);
    }

    void removeSession(SessionImpl session)
    {
        mySessions.remove(session);
    }

    static JMSException jms(String message, Exception cause)
    {
        JMSException e = new JMSException(message + (cause == null ? "" : ": " + cause.getMessage()));
        e.setLinkedException(cause);
        e.initCause(cause);
        return e;
    }

    // ---- not used by the tools ----

    @Override
    public Session createSession(int sessionMode)
    {
        // Throws here, whereas a JMS 2.0 Connection creates a session in the given mode; the
        // no-argument createSession below throws too, so only createSession(boolean, int) yields
        // sessions.
        throw new UnsupportedOperationException();
    }

    @Override
    public Session createSession()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getClientID()
    {
        return null;
    }

    @Override
    public void setClientID(String clientID)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionMetaData getMetaData()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExceptionListener getExceptionListener()
    {
        return null;
    }

    @Override
    public void setExceptionListener(ExceptionListener listener)
    {
        // Throws here, whereas a JMS Connection registers the listener to be told of problems with
        // the connection.
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop()
    {
        // Throws here, whereas a JMS Connection's stop pauses delivery to its consumers until
        // start is called again; in this stub a started connection stays started until close.
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionConsumer createSharedConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    {
        throw new UnsupportedOperationException();
    }
}
