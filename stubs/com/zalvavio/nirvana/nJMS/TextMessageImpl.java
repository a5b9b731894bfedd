// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.TextMessage;

/**
 * A text message: made by a session to be sent, or read from a realm event delivered to a
 * consumer (the text is the event's data, the message id its tag, the properties its properties,
 * the timestamp and delivery mode what the realm reports).
 */
final class TextMessageImpl implements TextMessage
{
    private String myText;
    private String myMessageID;
    private long myTimestamp;
    private int myDeliveryMode = DeliveryMode.PERSISTENT;
    private boolean isRedelivered;
    private Destination myDestination;
    private final Map<String, Object> myProperties = new LinkedHashMap<>();

    TextMessageImpl()
    {
    }

    /** The message a consumer of the destination receives for the event. */
    TextMessageImpl(nConsumeEvent event, Destination destination)
    {
        myText = new String(event.getEventData(), StandardCharsets.UTF_8);
        String tag = event.getEventTag();
        myMessageID = tag != null && tag.startsWith("ID:") ? tag : "ID:" + event.getEventID();
        myTimestamp = event.getTimestamp();
        if (event.hasAttributes())
        {
            myDeliveryMode = event.getAttributes().getDeliveryMode();
            isRedelivered = event.getAttributes().isRedelivered();
        }
        myDestination = destination;
        nEventProperties properties = event.getProperties();
        if (properties != null)
        {
            for (Enumeration<String> keys = properties.getKeysAsStrings(); keys.hasMoreElements();)
            {
                String key = keys.nextElement();
                myProperties.put(key, properties.get(key));
            }
        }
    }

    @Override
    public void setText(String text)
    {
        myText = text;
    }

    @Override
    public String getText()
    {
        return myText;
    }

    @Override
    public String getJMSMessageID()
    {
        return myMessageID;
    }

    @Override
    public void setJMSMessageID(String id)
    {
        myMessageID = id;
    }

    @Override
    public long getJMSTimestamp()
    {
        return myTimestamp;
    }

    @Override
    public void setJMSTimestamp(long timestamp)
    {
        myTimestamp = timestamp;
    }

    @Override
    public int getJMSDeliveryMode()
    {
        return myDeliveryMode;
    }

    @Override
    public void setJMSDeliveryMode(int deliveryMode)
    {
        myDeliveryMode = deliveryMode;
    }

    @Override
    public Destination getJMSDestination()
    {
        return myDestination;
    }

    @Override
    public void setJMSDestination(Destination destination)
    {
        myDestination = destination;
    }

    @Override
    public boolean getJMSRedelivered()
    {
        return isRedelivered;
    }

    @Override
    public Enumeration<String> getPropertyNames()
    {
        return Collections.enumeration(myProperties.keySet());
    }

    /** The property's value, or null when the message has no such property. */
    @Override
    public Object getObjectProperty(String name)
    {
        return myProperties.get(name);
    }

    // ---- not used by the tools ----

    @Override
    public byte[] getJMSCorrelationIDAsBytes()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJMSCorrelationIDAsBytes(byte[] correlationID)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJMSCorrelationID(String correlationID)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getJMSCorrelationID()
    {
        // Throws here, whereas a JMS message gives null when no correlation id was set.
        throw new UnsupportedOperationException();
    }

    @Override
    public Destination getJMSReplyTo()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJMSReplyTo(Destination replyTo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJMSRedelivered(boolean redelivered)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getJMSType()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJMSType(String type)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getJMSExpiration()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJMSExpiration(long expiration)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getJMSDeliveryTime()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJMSDeliveryTime(long deliveryTime)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getJMSPriority()
    {
        // Throws here, whereas a JMS message reports its priority.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJMSPriority(int priority)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearProperties()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean propertyExists(String name)
    {
        // Throws here, whereas JMS answers whether the property is set; getObjectProperty
        // returning null says the same here.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBooleanProperty(String name)
    {
        // Each typed getter throws here, whereas JMS converts the stored value (an int property
        // read as a string gives its decimal text); only getObjectProperty reads properties.
        throw new UnsupportedOperationException();
    }

    @Override
    public byte getByteProperty(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public short getShortProperty(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIntProperty(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLongProperty(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getFloatProperty(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getDoubleProperty(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getStringProperty(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBooleanProperty(String name, boolean value)
    {
        // Each property setter throws here, whereas a JMS message being built takes properties;
        // messages a session makes carry none, and only received messages have properties.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setByteProperty(String name, byte value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setShortProperty(String name, short value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setIntProperty(String name, int value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLongProperty(String name, long value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFloatProperty(String name, float value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDoubleProperty(String name, double value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setStringProperty(String name, String value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setObjectProperty(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledge()
    {
        // Throws here, whereas JMS acknowledges the session's consumed messages in
        // client-acknowledge mode.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearBody()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getBody(Class<T> c)
    {
        // Throws here, whereas JMS gives a text message's body as a String; getText gives it.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBodyAssignableTo(@SuppressWarnings("rawtypes") Class c)
    {
        throw new UnsupportedOperationException();
    }
}
