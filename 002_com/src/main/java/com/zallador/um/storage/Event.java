/*
 * Base class for user events held in a Storage; each event carries a long key and one EventProxy
 * that adapts it to the fBaseEvent interface the persistence managers work with. Subclasses supply
 * the id, the persistence flag and the payload serialization, while size and TTL default to zero.
 * The proxy writes the key before the subclass payload and reads it back in the same order.
 * Storage passes the proxy into the managers and, on reads, casts results back to EventProxy to
 * recover the Event.
 */
package com.zallador.um.storage;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public abstract class Event
{
    private long key;
    /**
     * Created once per event, so every call hands out the same proxy, and that proxy always leads
     * back to this instance.
     */
    private EventProxy proxy = new EventProxy();
    
    public abstract int getID();
    public abstract void write(fEventOutputStream aOutput) throws IOException;
    public abstract void read(fEventInputStream aInput) throws IOException, ClassNotFoundException;
    public abstract boolean isPersistent();
    
    public long getKey()
    {
        return key;
    }
    
    public void setKey(long aKey)
    {
        key = aKey;
    }
    
    /**
     * Zero unless overridden; the proxy also reports this value as the heap usage estimate.
     */
    public int getSize()
    {
        return 0;
    }
    
    /**
     * Zero unless overridden; the proxy reports this TTL to the managers.
     */
    public long getTTL()
    {
        return 0;
    }
    
    protected EventProxy getProxy()
    {
        return proxy;
    }
    
    /**
     * Inner class, so each proxy is bound to the Event that created it and reads and writes that
     * Event's key field directly.
     */
    protected final class EventProxy implements fBaseEvent
    {
        public int getId()
        {
            return Event.this.getID();
        }
        
        public long getKey()
        {
            return Event.this.getKey();
        }

        public void setKey(long key)
        {
            Event.this.setKey(key);
        }

        public int getSize()
        {
            return Event.this.getSize();
        }

        public Event getEvent()
        {
            return Event.this;
        }

        public void writeExternal(fEventOutputStream output) throws IOException
        {
            // The key goes first, so readExternal must read it before the payload.
            output.writeLong(key);
            Event.this.write(output);
        }

        public void readExternal(fEventInputStream input) throws IOException
        {
            // Restores the key before the subclass reads its payload, matching the order used in
            // writeExternal.
            key = input.readLong();
            try
            {
                Event.this.read(input);
            }
            catch (ClassNotFoundException e)
            {
                // Wraps the exception because the fBaseEvent signature only allows IOException.
                throw new IOException(e);
            }
        }

        public fBaseEvent getClone()
        {
            return null;
        }

        public void resetCache()
        {

        }

        public fEventDictionary getDictionary()
        {
            return null;
        }

        public fEventDictionary getHeaderDictionary()
        {
            return null;
        }

        public byte[] getData()
        {
            // Returns an empty array; the event's content travels through writeExternal instead.
            return new byte[0];
        }

        public long getTTL()
        {
            return Event.this.getTTL();
        }

        public boolean isSynchronous()
        {
            return false;
        }

        public String getIndentifier()
        {
            return null;
        }

        public boolean isPersistant()
        {
            return Event.this.isPersistent();
        }

        public void setDictionary(fEventDictionary dict)
        {

        }

        public boolean isMarked()
        {
            return false;
        }

        public void setMarked()
        {

        }

        public void processLoopback()
        {

        }

        public long getHeapUsageEstimate()
        {
            // Equals getSize(), so it is 0 for subclasses that do not override it.
            return getSize();
        }

        public boolean isFilterableEvent()
        {
            return false;
        }

        public int getPriority()
        {
            return 0;
        }
    
        

    }
}
