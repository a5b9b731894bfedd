// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.Serializable;

/**
 * Header values the realm attaches to an event it delivers: delivery mode, priority, when it was
 * published, by whom and when it expires, and whether (and how often) it has been delivered
 * before. The JMS-style identifiers (application, correlation, message id, reply-to) are null:
 * nothing in this client API sets them.
 */
public class nEventAttributes implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Delivery modes. */
    public static final byte NON_PERSISTENT = 1;
    public static final byte PERSISTENT = 2;

    private final boolean isMergeAllowed;
    private final byte myMessageType;
    private final byte myDeliveryMode;
    private final byte myPriority;
    private final long myTimestamp;
    private final long myExpiration;
    private final int myRedeliveredCount;
    private final byte[] myPublisherHost;
    private final byte[] myPublisherName;
    private final java.util.LinkedHashMap<String, Object> myHeaderValues = new java.util.LinkedHashMap<>();

    nEventAttributes(boolean mergeAllowed, byte messageType, byte deliveryMode, byte priority, long timestamp,
            long expiration, int redeliveredCount, String publisher)
    {
        int at = publisher == null ? -1 : publisher.indexOf('@');
        myPublisherName = publisher == null ? null : (at < 0 ? publisher : publisher.substring(0, at)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        myPublisherHost = at < 0 ? null : publisher.substring(at + 1).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        isMergeAllowed = mergeAllowed;
        myMessageType = messageType;
        myDeliveryMode = deliveryMode;
        myPriority = priority;
        myTimestamp = timestamp;
        myExpiration = expiration;
        myRedeliveredCount = redeliveredCount;
    }

    /**
     * Attributes read from a stored event's header: its message type, and each header value by
     * name (getAttributeNamesEnumeration, getAttribute).
     */
    protected nEventAttributes(com.zalvavio.nirvana.base.nHeader header)
    {
        this(false, header.getMessageType(), NON_PERSISTENT, (byte) 0, 0L, 0L, 0, null);
        myHeaderValues.putAll(header.getValues());
    }

    /** The names of the header values (empty unless made from a header). */
    public java.util.Enumeration<String> getAttributeNamesEnumeration()
    {
        return java.util.Collections.enumeration(myHeaderValues.keySet());
    }

    /** The header value of that name, or null. */
    public Object getAttribute(String name)
    {
        return myHeaderValues.get(name);
    }

    public boolean allowMerging()
    {
        return isMergeAllowed;
    }

    public byte getMessageType()
    {
        return myMessageType;
    }

    /** NON_PERSISTENT or PERSISTENT. */
    public byte getDeliveryMode()
    {
        return myDeliveryMode;
    }

    public byte getPriority()
    {
        return myPriority;
    }

    public byte[] getApplicationId()
    {
        return null;
    }

    public byte[] getCorrelationId()
    {
        return null;
    }

    public byte[] getMessageId()
    {
        return null;
    }

    public byte[] getPublisherHost()
    {
        return myPublisherHost;
    }

    public byte[] getPublisherName()
    {
        return myPublisherName;
    }

    public byte[] getReplyToName()
    {
        return null;
    }

    /** When the realm stored the event (epoch ms); 0 when unknown. */
    public long getTimestamp()
    {
        return myTimestamp;
    }

    /** When the event expires (epoch ms); 0 when it does not. */
    public long getExpiration()
    {
        return myExpiration;
    }

    public boolean isRedelivered()
    {
        return myRedeliveredCount > 0;
    }

    public int getRedeliveredCount()
    {
        return myRedeliveredCount;
    }
}
