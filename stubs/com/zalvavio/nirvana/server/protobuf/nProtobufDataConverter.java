// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;

import java.util.Map;

/**
 * Turns a protobuf event's data into the dictionary selectors test: each set field by name,
 * nested messages as nested dictionaries, enums by name, bytes as byte[] (repeated fields are
 * left out). The event is a protobuf event when its header's message type is 6; its JMSType names
 * the message type, looked up in the cache ProtobufCacheLookup keeps for the event's channel.
 */
public class nProtobufDataConverter
{
    private final nPublished myEvent;

    public nProtobufDataConverter(nPublished event)
    {
        myEvent = event;
    }

    /**
     * @return the decoded fields, or null when the event is no protobuf event, its channel has no
     *         cache, the cache lacks its type or the data does not parse
     */
    public fEventDictionary getDictionary()
    {
        nHeader header = myEvent.getHeader();
        if (header == null || header.getMessageType() != 6)
        {
            return null;
        }
        fProtobufCache cache = ProtobufCacheLookup.getInstance().getCache(myEvent.getChannelAttributesId());
        Descriptor type = cache == null || header.getType() == null ? null : cache.getDescriptor(header.getType());
        if (type == null)
        {
            return null;
        }
        try
        {
            return toDictionary(DynamicMessage.parseFrom(type, myEvent.getData()));
        }
        catch (InvalidProtocolBufferException e)
        {
            return null;
        }
    }

    private static fEventDictionary toDictionary(Message message)
    {
        fEventDictionary dictionary = new fEventDictionary();
        for (Map.Entry<FieldDescriptor, Object> field : message.getAllFields().entrySet())
        {
            if (field.getKey().isRepeated())
            {
                continue;
            }
            String name = field.getKey().getName();
            Object value = field.getValue();
            if (value instanceof Message)
            {
                dictionary.put(name, toDictionary((Message) value));
            }
            else if (value instanceof EnumValueDescriptor)
            {
                dictionary.put(name, ((EnumValueDescriptor) value).getName());
            }
            else if (value instanceof ByteString)
            {
                dictionary.put(name, ((ByteString) value).toByteArray());
            }
            else
            {
                dictionary.put(name, value);
            }
        }
        return dictionary;
    }
}
