package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP session drivers of a server, by the hash of their session cookie. Iterating callers
 * synchronize on the map, and may remove entries through the iterator.
 */
public class fClientDriverMap
{
    private final Map<Long, fDriver> myDrivers = new LinkedHashMap<Long, fDriver>();

    /**
     * @return an iterator over the drivers, in the order they were added
     */
    @SuppressWarnings("rawtypes")
    public synchronized Iterator getDrivers()
    {
        return myDrivers.values().iterator();
    }

    /**
     * Forgets the driver of the session with this key.
     */
    public synchronized void remove(long key)
    {
        myDrivers.remove(key);
    }

    public synchronized void put(long key, fDriver driver)
    {
        myDrivers.put(key, driver);
    }

    /**
     * @return the driver of the session with this key, or null
     */
    public synchronized fDriver get(long key)
    {
        return myDrivers.get(key);
    }
}
