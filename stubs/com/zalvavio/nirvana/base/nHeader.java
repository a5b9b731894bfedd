// Stand-in for the realm's event header: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fMissingKeyHandler;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a stored event: named values (JMSType, JMSCorrelationID...) and the message type
 * (6 = a protobuf event whose JMSType names its message type). As an event dictionary's missing
 * key handler it answers lookups of header names the dictionary itself lacks.
 */
public class nHeader implements fMissingKeyHandler
{
    /** The header value that names the event's (protobuf message) type. */
    public static final String TYPE = "JMSType";

    private final Map<String, Object> myValues = new LinkedHashMap<>();
    private byte myMessageType;

    public nHeader()
    {
    }

    /** Takes every entry of the dictionary as a header value. */
    public void convertFromDictionary(fEventDictionary dictionary)
    {
        for (Enumeration<String> keys = dictionary.getKeysAsStrings(); keys.hasMoreElements();)
        {
            String key = keys.nextElement();
            myValues.put(key, dictionary.get(key));
        }
    }

    public byte getMessageType()
    {
        return myMessageType;
    }

    public void setMessageType(byte type)
    {
        myMessageType = type;
    }

    /** The JMSType value as text, or null. */
    public String getType()
    {
        Object type = myValues.get(TYPE);
        if (type instanceof byte[])
        {
            return fStringByteConverter.convert((byte[]) type);
        }
        return type == null ? null : type.toString();
    }

    /** The header values by name, in the order they were set. */
    public Map<String, Object> getValues()
    {
        return myValues;
    }

    @Override
    public Object getObjectFromString(String key)
    {
        return myValues.get(key);
    }

    @Override
    public Object getObjectFromBytes(byte[] key)
    {
        return getObjectFromString(fStringByteConverter.convert(key));
    }
}
