// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nConsumeEvent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;

/**
 * Sends text messages to one destination: each becomes an event of the realm store, tagged with
 * the message id, the text (UTF-8) as its data.
 */
final class MessageProducerImpl implements MessageProducer
{
    private final SessionImpl mySession;
    private final DestinationImpl myDestination;

    MessageProducerImpl(SessionImpl session, DestinationImpl destination)
    {
        mySession = session;
        myDestination = destination;
    }

    /** Gives the message a new id, timestamp and the destination, and sends it. */
    @Override
    public void send(Message message) throws JMSException
    {
        if (!(message instanceof TextMessageImpl))
        {
            throw new MessageFormatException("Only text messages made by a session of the realm can be sent");
        }
        TextMessageImpl text = (TextMessageImpl) message;
        text.setJMSMessageID("ID:" + UUID.randomUUID());
        text.setJMSTimestamp(System.currentTimeMillis());
        text.setJMSDestination(myDestination);
        text.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        byte[] data = text.getText() == null ? new byte[0] : text.getText().getBytes(StandardCharsets.UTF_8);
        mySession.send(myDestination, new nConsumeEvent(text.getJMSMessageID(), data));
    }

    @Override
    public Destination getDestination()
    {
        return myDestination;
    }

    @Override
    public void close()
    {
        // nothing is held for a producer
    }

    // ---- not used by the tools ----

    @Override
    public void setDisableMessageID(boolean value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getDisableMessageID()
    {
        return false;
    }

    @Override
    public void setDisableMessageTimestamp(boolean value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getDisableMessageTimestamp()
    {
        return false;
    }

    @Override
    public void setDeliveryMode(int deliveryMode)
    {
        // Throws here, whereas a JMS producer keeps the given mode as its default for later sends;
        // getDeliveryMode always reports PERSISTENT, and send always stamps that mode.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getDeliveryMode()
    {
        return DeliveryMode.PERSISTENT;
    }

    @Override
    public void setPriority(int defaultPriority)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPriority()
    {
        return Message.DEFAULT_PRIORITY;
    }

    @Override
    public void setTimeToLive(long timeToLive)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getTimeToLive()
    {
        return Message.DEFAULT_TIME_TO_LIVE;
    }

    @Override
    public void setDeliveryDelay(long deliveryDelay)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getDeliveryDelay()
    {
        return Message.DEFAULT_DELIVERY_DELAY;
    }

    @Override
    public void send(Message message, int deliveryMode, int priority, long timeToLive)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void send(Destination destination, Message message)
    {
        // Throws here, though JMS defines this form for producers made without a destination;
        // every producer here is bound to one destination and sent to with send(Message).
        throw new UnsupportedOperationException();
    }

    @Override
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void send(Message message, CompletionListener completionListener)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void send(Message message, int deliveryMode, int priority, long timeToLive, CompletionListener completionListener)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void send(Destination destination, Message message, CompletionListener completionListener)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive, CompletionListener completionListener)
    {
        throw new UnsupportedOperationException();
    }
}
