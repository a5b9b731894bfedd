// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named properties of an event, in the order they were put. Values are strings, numbers,
 * booleans, characters, primitive and string arrays, nested property sets and arrays of them.
 * Selectors test these properties.
 */
public class nEventProperties implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> myValues = new LinkedHashMap<>();

    public nEventProperties()
    {
    }

    public void put(String key, String value)
    {
        myValues.put(key, value);
    }

    /** Any supported value; used when the realm hands properties back. */
    void putValue(String key, Object value)
    {
        myValues.put(key, value);
    }

    /** The value under key, or null. */
    public Object get(String key)
    {
        return myValues.get(key);
    }

    /** The value under key as a string, or null when there is none. */
    public String getString(String key)
    {
        Object value = myValues.get(key);
        return value == null ? null : value.toString();
    }

    public Enumeration<String> getKeysAsStrings()
    {
        return Collections.enumeration(myValues.keySet());
    }

    public nEventPropertiesIterator getKeyIterator()
    {
        return new nEventPropertiesIterator(myValues.keySet().iterator());
    }

    /** Whether there is anything to show: at least one property. */
    public boolean isValid()
    {
        return !myValues.isEmpty();
    }

    Map<String, Object> values()
    {
        return myValues;
    }

    @Override
    public String toString()
    {
        return myValues.toString();
    }
}
