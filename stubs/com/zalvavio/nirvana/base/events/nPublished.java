// Stand-in for the realm's stored event: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.filters.fFilterable;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.protobuf.nProtobufDataConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An event as a channel or queue keeps it: EID, store id, tag, data, properties (as a foundation
 * dictionary), time to live and persistence. The stand-in realm server stores these in its stores'
 * .mem files (event id 10) and runs selectors on them, as an fBaseEvent, through fFilter.
 */
public class nPublished implements fBaseEvent, fFilterable
{
    private final int myId;
    private long myEID;
    private long myChanId;
    private byte[] myTag;
    private byte[] myData;
    private byte myType;
    private fEventDictionary myDictionary;
    private long myTTL;
    private boolean isPersistent;
    private boolean isTransient;
    private long myTimestamp;
    private int myPriority;
    private String myPublisher;
    /** Header and protobuf converter: kept in memory only (not part of the external form). */
    private nHeader myHeader;
    private nProtobufDataConverter myConverter;

    /** An empty event of the given event id, to be filled by readExternal. */
    public nPublished(int eventId)
    {
        myId = eventId;
    }

    public nPublished(long chanId, byte[] tag, byte[] data, byte type, fEventDictionary dictionary, long ttl, boolean persistent)
    {
        this(10);
        myChanId = chanId;
        myTag = tag;
        myData = data == null ? new byte[0] : data;
        myType = type;
        myDictionary = dictionary;
        myTTL = ttl;
        isPersistent = persistent;
        myTimestamp = System.currentTimeMillis();
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        out.writeLong(myEID);
        out.writeLong(myChanId);
        out.writeByteArray(myTag);
        out.writeByteArray(myData);
        out.writeByte(myType);
        out.writeBoolean(myDictionary != null);
        if (myDictionary != null)
        {
            myDictionary.writeExternal(out);
        }
        out.writeLong(myTTL);
        out.writeBoolean(isPersistent);
        out.writeBoolean(isTransient);
        out.writeLong(myTimestamp);
        out.writeInt(myPriority);
        out.writeString(myPublisher);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        myEID = in.readLong();
        myChanId = in.readLong();
        myTag = in.readByteArrayNull();
        myData = in.readByteArray();
        myType = in.readByte();
        if (in.readBoolean())
        {
            myDictionary = new fEventDictionary();
            myDictionary.readExternal(in);
        }
        else
        {
            myDictionary = null;
        }
        myTTL = in.readLong();
        isPersistent = in.readBoolean();
        isTransient = in.readBoolean();
        myTimestamp = in.readLong();
        myPriority = in.readInt();
        String publisher = in.readString();
        myPublisher = publisher.isEmpty() ? null : publisher;
    }

    public long getEID()
    {
        return myEID;
    }

    public void setEID(long eid)
    {
        myEID = eid;
    }

    @Override
    public long getKey()
    {
        return myEID;
    }

    @Override
    public void setKey(long key)
    {
        myEID = key;
    }

    @Override
    public int getId()
    {
        return myId;
    }

    @Override
    public int getId(ReleaseIdentifiers release)
    {
        return myId;
    }

    public long getChannelAttributesId()
    {
        return myChanId;
    }

    public void setChannelAttributesId(long chanId)
    {
        myChanId = chanId;
    }

    /** The tag bytes, or null for an untagged event. */
    public byte[] getTag()
    {
        return myTag;
    }

    public byte getType()
    {
        return myType;
    }

    @Override
    public byte[] getData()
    {
        return myData;
    }

    @Override
    public fEventDictionary getDictionary()
    {
        return myDictionary;
    }

    @Override
    public void setDictionary(fEventDictionary dictionary)
    {
        myDictionary = dictionary;
    }

    /** The event's header, or null. */
    public nHeader getHeader()
    {
        return myHeader;
    }

    public void setHeader(nHeader header)
    {
        myHeader = header;
    }

    /** Makes selectors test the fields of the event's protobuf data (when it decodes). */
    public void setDictionaryConverter(nProtobufDataConverter converter)
    {
        myConverter = converter;
    }

    /**
     * What selectors test: the decoded protobuf fields when a converter is set and decodes the
     * data, else the properties (an empty dictionary when there are none).
     */
    @Override
    public fEventDictionary getFilterableDictionary()
    {
        fEventDictionary decoded = myConverter == null ? null : myConverter.getDictionary();
        if (decoded != null)
        {
            return decoded;
        }
        return myDictionary != null ? myDictionary : new fEventDictionary();
    }

    @Override
    public fEventDictionary getHeaderDictionary()
    {
        return null;
    }

    /** The tag as text: what a selector's EVENTDATA.TAG compares with. */
    @Override
    public String getIndentifier()
    {
        return myTag == null ? null : new String(myTag, StandardCharsets.UTF_8);
    }

    @Override
    public long getTTL()
    {
        return myTTL;
    }

    @Override
    public boolean isPersistant()
    {
        return isPersistent;
    }

    public boolean isTransient()
    {
        return isTransient;
    }

    public void setTransient(boolean value)
    {
        isTransient = value;
    }

    /** When the realm stored the event (epoch ms). */
    public long getTimestamp()
    {
        return myTimestamp;
    }

    @Override
    public int getPriority()
    {
        return myPriority;
    }

    public void setPriority(int priority)
    {
        myPriority = priority;
    }

    /** The subject (user@host) of the session that published the event, or null. */
    public String getPublisher()
    {
        return myPublisher;
    }

    public void setPublisher(String subject)
    {
        myPublisher = subject;
    }

    /** Bytes of tag and data, the size the stores account for. */
    @Override
    public int getSize()
    {
        return (myTag == null ? 0 : myTag.length) + (myData == null ? 0 : myData.length);
    }

    @Override
    public long getHeapUsageEstimate()
    {
        return 64L + getSize() + (myDictionary == null ? 0 : myDictionary.estimateHeapUsage());
    }

    @Override
    public fBaseEvent getClone()
    {
        nPublished copy = new nPublished(myId);
        copy.myEID = myEID;
        copy.myChanId = myChanId;
        copy.myTag = myTag;
        copy.myData = myData;
        copy.myType = myType;
        copy.myDictionary = myDictionary;
        copy.myTTL = myTTL;
        copy.isPersistent = isPersistent;
        copy.isTransient = isTransient;
        copy.myTimestamp = myTimestamp;
        copy.myPriority = myPriority;
        copy.myPublisher = myPublisher;
        copy.myHeader = myHeader;
        copy.myConverter = myConverter;
        return copy;
    }

    @Override
    public boolean isFilterableEvent()
    {
        return true;
    }

    @Override
    public boolean isSynchronous()
    {
        return false;
    }

    @Override
    public boolean isDeleted()
    {
        return false;
    }

    @Override
    public boolean isSupported(ReleaseIdentifiers release)
    {
        return true;
    }

    @Override
    public boolean isProducerEvent()
    {
        return false;
    }

    @Override
    public void processLoopback()
    {
    }

    @Override
    public void resetCache()
    {
    }
}
