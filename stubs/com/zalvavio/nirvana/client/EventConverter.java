// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.events.nPublished;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;

/**
 * Turns the events a realm stores (nPublished) into the events clients see (nConsumeEvent) and
 * back. Properties become a foundation dictionary, which is what selectors are evaluated on.
 */
public final class EventConverter
{
    private EventConverter()
    {
    }

    public static nConsumeEvent nPublishedTonConsumeEvent(nPublished event)
    {
        return nPublishedTonConsumeEvent(event, 0);
    }

    /** As nPublishedTonConsumeEvent(event), for an event delivered redeliveredCount times before. */
    public static nConsumeEvent nPublishedTonConsumeEvent(nPublished event, int redeliveredCount)
    {
        String tag = event.getTag() == null ? null : new String(event.getTag(), StandardCharsets.UTF_8);
        nConsumeEvent result = new nConsumeEvent(tag, event.getData());
        if (event.getDictionary() != null && event.getDictionary().getSize() > 0)
        {
            result.setProperties(toProperties(event.getDictionary()));
        }
        long expiration = event.getTTL() > 0 ? event.getTimestamp() + event.getTTL() : 0;
        nEventAttributes attributes = new nEventAttributes(false, event.getType(),
                event.isPersistant() ? nEventAttributes.PERSISTENT : nEventAttributes.NON_PERSISTENT,
                (byte) event.getPriority(), event.getTimestamp(), expiration, redeliveredCount, event.getPublisher());
        result.setDelivered(event.getEID(), event.getTimestamp(), event.getTTL(), event.isPersistant(), attributes);
        return result;
    }

    /**
     * The event a store keeps for a published nConsumeEvent; persistent is the store's choice
     * (persistent stores keep every event on disk).
     */
    public static nPublished nConsumeEventTonPublished(nConsumeEvent event, long chanId, boolean persistent, String publisher)
    {
        byte[] tag = event.getEventTag() == null ? null : event.getEventTag().getBytes(StandardCharsets.UTF_8);
        fEventDictionary dictionary = event.getProperties() == null ? null : toDictionary(event.getProperties());
        nPublished result = new nPublished(chanId, tag, event.getEventData(), (byte) 0, dictionary, event.getTTL(),
                persistent || event.isPersistent());
        result.setPublisher(publisher);
        return result;
    }

    public static fEventDictionary toDictionary(nEventProperties properties)
    {
        fEventDictionary dictionary = new fEventDictionary();
        for (Map.Entry<String, Object> entry : properties.values().entrySet())
        {
            Object value = entry.getValue();
            if (value instanceof String)
            {
                dictionary.put(entry.getKey(), (String) value);
            }
            else if (value instanceof String[])
            {
                dictionary.put(entry.getKey(), (String[]) value);
            }
            else if (value instanceof nEventProperties)
            {
                dictionary.put(entry.getKey(), toDictionary((nEventProperties) value));
            }
            else if (value instanceof nEventProperties[])
            {
                nEventProperties[] nested = (nEventProperties[]) value;
                fEventDictionary[] dictionaries = new fEventDictionary[nested.length];
                for (int i = 0; i < nested.length; i++)
                {
                    dictionaries[i] = toDictionary(nested[i]);
                }
                dictionary.put(entry.getKey(), dictionaries);
            }
            else
            {
                dictionary.put(entry.getKey(), value);
            }
        }
        return dictionary;
    }

    public static nEventProperties toProperties(fEventDictionary dictionary)
    {
        nEventProperties properties = new nEventProperties();
        for (Enumeration<String> keys = dictionary.getKeysAsStrings(); keys.hasMoreElements();)
        {
            String key = keys.nextElement();
            Object value = dictionary.get(key);
            if (value instanceof fEventDictionary)
            {
                value = toProperties((fEventDictionary) value);
            }
            else if (value instanceof fEventDictionary[])
            {
                fEventDictionary[] nested = (fEventDictionary[]) value;
                nEventProperties[] converted = new nEventProperties[nested.length];
                for (int i = 0; i < nested.length; i++)
                {
                    converted[i] = toProperties(nested[i]);
                }
                value = converted;
            }
            properties.putValue(key, value);
        }
        return properties;
    }
}
