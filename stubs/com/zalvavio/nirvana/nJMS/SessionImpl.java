// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A JMS session on the connection's realm session. A transacted session keeps the messages its
 * producers send until commit, which also takes the queue messages its consumers received for
 * good. The listeners of one session are called one at a time.
 */
final class SessionImpl implements Session
{
    final ConnectionImpl connection;
    final boolean transacted;
    /** Held while a listener of this session runs. */
    final Object deliveryLock = new Object();
    private final int myAcknowledgeMode;
    private final Map<String, nAbstractChannel> myStores = new HashMap<>();
    private final List<Object[]> myPending = new ArrayList<>();
    private final List<MessageConsumerImpl> myConsumers = new CopyOnWriteArrayList<>();
    private volatile boolean isClosed;

    SessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode)
    {
        this.connection = connection;
        this.transacted = transacted;
        myAcknowledgeMode = transacted ? SESSION_TRANSACTED : acknowledgeMode;
    }

    @Override
    public MessageProducer createProducer(Destination destination) throws JMSException
    {
        checkOpen();
        return new MessageProducerImpl(this, destination(destination));
    }

    /** A consumer of the destination's messages that match the selector (null: all). */
    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
    {
        checkOpen();
        MessageConsumerImpl consumer = new MessageConsumerImpl(this, destination(destination), messageSelector);
        myConsumers.add(consumer);
        return consumer;
    }

    @Override
    public TextMessage createTextMessage(String text)
    {
        TextMessageImpl message = new TextMessageImpl();
        message.setText(text);
        return message;
    }

    /** Sends the event to the destination now, or at commit in a transacted session. */
    void send(DestinationImpl destination, nConsumeEvent event) throws JMSException
    {
        checkOpen();
        if (transacted)
        {
            synchronized (myPending)
            {
                myPending.add(new Object[] { destination, event });
            }
        }
        else
        {
            publish(destination, event);
        }
    }

    private void publish(DestinationImpl destination, nConsumeEvent event) throws JMSException
    {
        nAbstractChannel store = store(destination);
        try
        {
            if (destination.isQueue())
            {
                ((nQueue) store).push(event);
            }
            else
            {
                ((nChannel) store).publish(event);
            }
        }
        catch (nBaseClientException e)
        {
            throw ConnectionImpl.jms("Cannot send to " + destination, e);
        }
    }

    /** The realm store behind the destination: a channel for a topic, a queue for a queue. */
    nAbstractChannel store(DestinationImpl destination) throws JMSException
    {
        synchronized (myStores)
        {
            nAbstractChannel store = myStores.get(destination.storeName());
            if (store != null)
            {
                return store;
            }
            try
            {
                nChannelAttributes attributes = new nChannelAttributes(destination.storeName());
                store = destination.isQueue() ? connection.realm.findQueue(attributes) : connection.realm.findChannel(attributes);
            }
            catch (nChannelNotFoundException | nIllegalChannelMode e)
            {
                JMSException invalid = new InvalidDestinationException("The realm has no " + (destination.isQueue() ? "queue " : "channel ")
                        + destination.storeName() + " for " + destination);
                invalid.setLinkedException(e);
                throw invalid;
            }
            catch (nBaseClientException e)
            {
                throw ConnectionImpl.jms("Cannot find " + destination, e);
            }
            myStores.put(destination.storeName(), store);
            return store;
        }
    }

    /** Sends the messages kept since the last commit and takes the received queue messages for good. */
    @Override
    public void commit() throws JMSException
    {
        checkOpen();
        if (!transacted)
        {
            throw new javax.jms.IllegalStateException("The session is not transacted");
        }
        List<Object[]> pending;
        synchronized (myPending)
        {
            pending = new ArrayList<>(myPending);
            myPending.clear();
        }
        for (Object[] send : pending)
        {
            publish((DestinationImpl) send[0], (nConsumeEvent) send[1]);
        }
        for (MessageConsumerImpl consumer : myConsumers)
        {
            consumer.commitReceived();
        }
    }

    @Override
    public boolean getTransacted()
    {
        return transacted;
    }

    @Override
    public int getAcknowledgeMode()
    {
        return myAcknowledgeMode;
    }

    /** Closes the consumers; messages sent and not committed are dropped. */
    @Override
    public void close() throws JMSException
    {
        if (isClosed)
        {
            return;
        }
        isClosed = true;
        for (MessageConsumerImpl consumer : myConsumers)
        {
            consumer.close();
        }
        synchronized (myPending)
        {
            myPending.clear();
        }
        connection.removeSession(this);
    }

    void removeConsumer(MessageConsumerImpl consumer)
    {
        myConsumers.remove(consumer);
    }

    private void checkOpen() throws javax.jms.IllegalStateException
    {
        if (isClosed)
        {
            throw new javax.jms.IllegalStateException("The session is closed");
        }
    }

    private static DestinationImpl destination(Destination destination) throws InvalidDestinationException
    {
        if (!(destination instanceof DestinationImpl))
        {
            throw new InvalidDestinationException("Not a destination of the realm: " + destination);
        }
        return (DestinationImpl) destination;
    }

    // ---- not used by the tools ----

    @Override
    public BytesMessage createBytesMessage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MapMessage createMapMessage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Message createMessage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ObjectMessage createObjectMessage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ObjectMessage createObjectMessage(Serializable object)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public StreamMessage createStreamMessage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public TextMessage createTextMessage()
    {
        // Throws here, though JMS defines it as a text message with no text;
        // createTextMessage(null) gives the same message.
        throw new UnsupportedOperationException();
    }

    @Override
    public void rollback()
    {
        // Throws here, whereas a JMS rollback drops the transacted session's unsent messages and
        // redelivers those it consumed; here pending sends are only dropped by close.
        throw new UnsupportedOperationException();
    }

    @Override
    public void recover()
    {
        // Throws here, whereas a JMS recover restarts delivery from the first unacknowledged
        // message.
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageListener getMessageListener()
    {
        return null;
    }

    @Override
    public void setMessageListener(MessageListener listener)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void run()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageConsumer createConsumer(Destination destination)
    {
        // Throws here, though JMS treats it as a consumer with no selector;
        // createConsumer(destination, null) gives that consumer.
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Queue createQueue(String queueName)
    {
        // Throws here, whereas a JMS session makes a queue from its name; new QueueImpl(name)
        // gives one.
        throw new UnsupportedOperationException();
    }

    @Override
    public Topic createTopic(String topicName)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageConsumer createDurableConsumer(Topic topic, String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueueBrowser createBrowser(Queue queue)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public TemporaryQueue createTemporaryQueue()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public TemporaryTopic createTemporaryTopic()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsubscribe(String name)
    {
        throw new UnsupportedOperationException();
    }
}
