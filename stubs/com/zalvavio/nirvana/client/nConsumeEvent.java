// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;

/**
 * An event: a tag, the data bytes and optional properties. Built by a publisher; the realm
 * fills in the EID, timestamp and attributes of the events it delivers.
 */
public class nConsumeEvent implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Acknowledges a delivered event to the consumer it came from. */
    interface Acknowledger
    {
        void ack(long eid) throws nBaseClientException;
    }

    private final String myTag;
    private final byte[] myData;
    private long myEID = -1;
    private long myTimestamp;
    private long myTTL;
    private boolean isPersistent;
    private nEventProperties myProperties;
    private nEventAttributes myAttributes;
    private transient Acknowledger myAcknowledger;

    public nConsumeEvent(String tag, byte[] data)
    {
        myTag = tag;
        myData = data == null ? new byte[0] : data;
    }

    /** An event whose data is the XML text of the document (UTF-8). */
    public nConsumeEvent(String tag, Document document)
    {
        this(tag, toBytes(document));
    }

    private static byte[] toBytes(Document document)
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(bytes));
            return bytes.toByteArray();
        }
        catch (TransformerException e)
        {
            throw new IllegalArgumentException("The document cannot be written as XML: " + e.getMessage(), e);
        }
    }

    /** The EID the realm gave the event, -1 before it was published. */
    public long getEventID()
    {
        return myEID;
    }

    public String getEventTag()
    {
        return myTag;
    }

    public byte[] getEventData()
    {
        return myData;
    }

    /** When the realm stored the event (epoch ms), 0 before it was published. */
    public long getTimestamp()
    {
        return myTimestamp;
    }

    /** Whether this is an end-of-channel marker; the stand-in realm delivers no such markers. */
    public boolean isEndOfChannel()
    {
        return false;
    }

    public boolean hasAttributes()
    {
        return myAttributes != null;
    }

    public nEventAttributes getAttributes()
    {
        return myAttributes;
    }

    /** The properties, or null when the event has none. */
    public nEventProperties getProperties()
    {
        return myProperties;
    }

    public void setProperties(nEventProperties properties)
    {
        myProperties = properties;
    }

    /**
     * Acknowledges this event to the durable it was delivered from (without auto-acknowledge).
     * Events from other sources have nothing to acknowledge.
     */
    public void ack() throws nBaseClientException
    {
        if (myAcknowledger != null)
        {
            myAcknowledger.ack(myEID);
        }
    }

    long getTTL()
    {
        return myTTL;
    }

    boolean isPersistent()
    {
        return isPersistent;
    }

    void setDelivered(long eid, long timestamp, long ttl, boolean persistent, nEventAttributes attributes)
    {
        myEID = eid;
        myTimestamp = timestamp;
        myTTL = ttl;
        isPersistent = persistent;
        myAttributes = attributes;
    }

    void setAcknowledger(Acknowledger acknowledger)
    {
        myAcknowledger = acknowledger;
    }
}
