// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncTransactionReader;
import com.zalvavio.nirvana.client.nSelectorParserException;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Receives a destination's messages and hands them to its listener while the connection is
 * started. A topic consumer reads the channel from the moment it was made (messages published
 * before are not its); a queue consumer takes each message from the queue for good once its
 * listener has had it (in a transacted session: at commit). Queue messages taken and not yet
 * committed go back to the queue when the consumer closes.
 */
final class MessageConsumerImpl implements MessageConsumer, Runnable
{
    private static final long POLL_MS = 500;

    private final SessionImpl mySession;
    private final DestinationImpl myDestination;
    private final String mySelector;
    private final nChannelIterator myIterator;
    private final nQueueSyncTransactionReader myReader;
    private final Thread myThread;
    private volatile MessageListener myListener;
    private volatile boolean isClosed;
    /** The last queue event handed to the listener and not yet committed, -1 for none. */
    private long myUncommitted = -1;

    MessageConsumerImpl(SessionImpl session, DestinationImpl destination, String selector) throws JMSException
    {
        mySession = session;
        myDestination = destination;
        mySelector = selector;
        nAbstractChannel store = session.store(destination);
        try
        {
            if (destination.isQueue())
            {
                myReader = ((nQueue) store).createTransactionalReader(new nQueueReaderContext(selector));
                myIterator = null;
            }
            else
            {
                myIterator = ((nChannel) store).createIterator(selector, -1);
                myReader = null;
            }
        }
        catch (nSelectorParserException e)
        {
            InvalidSelectorException invalid = new InvalidSelectorException(e.getMessage());
            invalid.setLinkedException(e);
            throw invalid;
        }
        catch (nBaseClientException e)
        {
            throw ConnectionImpl.jms("Cannot consume from " + destination, e);
        }
        myThread = new Thread(this, "JMS consumer of " + destination);
        myThread.setDaemon(true);
        myThread.start();
    }

    @Override
    public void setMessageListener(MessageListener listener)
    {
        myListener = listener;
    }

    @Override
    public MessageListener getMessageListener()
    {
        return myListener;
    }

    @Override
    public String getMessageSelector()
    {
        return mySelector;
    }

    /** Waits for messages while the connection is started and a listener is set, and delivers them. */
    @Override
    public void run()
    {
        while (!isClosed)
        {
            try
            {
                if (myListener == null || !mySession.connection.isStarted())
                {
                    Thread.sleep(50);
                    continue;
                }
                nConsumeEvent event = myReader != null ? myReader.pop(POLL_MS, null) : myIterator.getNext(POLL_MS);
                if (event != null)
                {
                    deliver(event);
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (Exception e)
            {
                if (!isClosed)
                {
                    System.err.println(myThread.getName() + ": " + e);
                    try
                    {
                        Thread.sleep(POLL_MS);
                    }
                    catch (InterruptedException stop)
                    {
                        return;
                    }
                }
            }
        }
    }

    private void deliver(nConsumeEvent event) throws nBaseClientException
    {
        synchronized (mySession.deliveryLock)
        {
            if (isClosed)
            {
                return;
            }
            myUncommitted = event.getEventID();
            try
            {
                myListener.onMessage(new TextMessageImpl(event, myDestination));
            }
            catch (RuntimeException e)
            {
                System.err.println(myThread.getName() + ": the listener failed: " + e);
            }
            if (myReader != null && !mySession.transacted && myUncommitted >= 0)
            {
                myReader.commit(myUncommitted);
                myUncommitted = -1;
            }
        }
    }

    /** Takes the queue messages delivered since the last commit for good (transacted sessions). */
    void commitReceived() throws JMSException
    {
        synchronized (mySession.deliveryLock)
        {
            if (myReader == null || myUncommitted < 0)
            {
                return;
            }
            try
            {
                myReader.commit(myUncommitted);
                myUncommitted = -1;
            }
            catch (nBaseClientException e)
            {
                throw ConnectionImpl.jms("Cannot commit the messages received from " + myDestination, e);
            }
        }
    }

    /** Stops delivery; uncommitted queue messages go back to the queue. */
    @Override
    public void close() throws JMSException
    {
        if (isClosed)
        {
            return;
        }
        isClosed = true;
        if (Thread.currentThread() != myThread)
        {
            try
            {
                myThread.join(2 * POLL_MS + 1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        try
        {
            if (myReader != null)
            {
                nQueue.destroyReader(myReader);
            }
            else
            {
                myIterator.close();
            }
        }
        catch (nBaseClientException e)
        {
            throw ConnectionImpl.jms("Cannot close the consumer of " + myDestination, e);
        }
        finally
        {
            mySession.removeConsumer(this);
        }
    }

    // ---- not used by the tools ----

    @Override
    public Message receive()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Message receive(long timeout)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Message receiveNoWait()
    {
        throw new UnsupportedOperationException();
    }
}
