package com.zallador.um.modules.event;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zallador.um.modules.io.PrimitiveTypeInputStream;
import com.zallador.um.modules.io.PrimitiveTypeOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Event.java
 * 
 * This is an abstract class which your Event class should extend. These events can be put and get from events stores
 * using the Persistence Module
 * 
 * There are abstract methods which need to be implemented and default methods which can be overridden. These include:
 * 
 *      {@link #getID()}             You need to provide a unique ID for each event type this class represents
 *      {@link #write(DataOutput)}   Write all the non-native members to the stream
 *      {@link #read(DataInput)}     Read all the non-native members to the stream
 *      {@link #getTTL()}            This determines if the event should never expire or should expire after a period of time 
 * 
 */
public abstract class Event
{
    private long myKey;
    private EventProxy myProxy = new EventProxy();
    
    /**
     * Get the ID for this Event. This ID is unique to this event type. You need to make sure you provide a unique ID
     * for each event type that this class represents.
     * @return the unique ID for this event type.
     */
    public abstract int getID();
    /**
     * Write the data for this event. This can be used to write out all the non-native attributes to the data output
     * stream
     * @param aOut the output to write to.
     * @throws IOException if writing the values fails
     */
    public abstract void write(DataOutput aOut) throws IOException;
    /**
     * Read the data for this event. This can be used to read in all the non-native attributes from the data input
     * stream.
     * @param aIn the input to read from.
     * @throws IOException if reading the values fails
     */
    public abstract void read(DataInput aIn) throws IOException;
    /**
     * Flag indicating if this event is persistent or non-persistent
     * @return boolean indicating if this event is persistent
     */
    public abstract boolean isPersistent();
    /**
     * The key of this event. If this is not set this will return 0.
     * @return the key of this event.
     */
    public long getKey()
    {
        return myKey;
    }
    /**
     * Set the key for this event. This is used when the event is stored and you can simply retrieve the event you 
     * want by providing the associated key for this Event.
     * @param aKey The key associated with this event
     */
    public void setKey(long aKey)
    {
        myKey = aKey;
    }
    /**
     * Get the size of this event. This is used to limit the maximum memory size used by the event store. 
     * Defaults to 0
     * @return the size of this event in bytes.
     */
    public int getSize()
    {
        return 0;
    }
    /**
     * Get the TTL for this event. This determines if the event should be deleted from the event store after a certain
     * period of time. Defaults to 0.
     * @return the TTL for this event. This is an offset in milliseconds from current system time which indicates
     * how long this event is valid for. Or after this period of time the event will be purged from the store.
     */
    public long getTTL()
    {
        return 0;
    }
    
    public fBaseEvent getProxy()
    {
        return myProxy;
    }
    
    public class EventProxy implements fBaseEvent
    {

        public int getId()
        {
            return getID();
        }

        public long getKey()
        {
            return Event.this.getKey();
        }

        public void setKey(long aKey)
        {
            Event.this.setKey(aKey);
        }

        public int getSize()
        {
            return Event.this.getSize();
        }
        
        public Event getEvent()
        {
            return Event.this;
        }

        public void writeExternal(fEventOutputStream aOut) throws IOException
        {
            aOut.writeLong(Event.this.myKey);
            if (aOut.getContext() == null)
            {
                aOut.setContext(new PrimitiveTypeOutputStream(aOut));
            }
            Event.this.write((PrimitiveTypeOutputStream) aOut.getContext());
        }

        public void readExternal(fEventInputStream aIn) throws IOException
        {
            Event.this.myKey = aIn.readLong();
            if (aIn.getContext() == null)
            {
                aIn.setContext(new PrimitiveTypeInputStream(aIn));
            }
            Event.this.read((PrimitiveTypeInputStream) aIn.getContext());
        }

        public fEventDictionary getDictionary()
        {
            return null;
        }

        public fEventDictionary getHeaderDictionary()
        {
            return null;
        }

        public long getTTL()
        {
            return Event.this.getTTL();
        }
        
        public boolean isPersistant()
        {
        	return Event.this.isPersistent();
        }

		@Override
		public boolean isDeleted() 
		{
			return false;
		}

		@Override
		public boolean isSupported(ReleaseIdentifiers version)
		{
			return true;
		}

		@Override
		public int getId(ReleaseIdentifiers version)
		{
			return this.getId();
		}

		@Override
		public void setDictionary(fEventDictionary aDictionary) {
		}

		@Override
		public fBaseEvent getClone() {
			return null;
		}

		@Override
		public byte[] getData() {
			return new byte[0];
		}

		@Override
		public String getIndentifier() {
			return null;
		}

		public boolean isMarked() {
			return false;
		}

		public void setMarked() {
		}

		@Override
		public void processLoopback() {
		}

		@Override
		public boolean isSynchronous() {
			return false;
		}

		@Override
		public void resetCache() {
		}

		@Override
		public long getHeapUsageEstimate() {
			return getSize();
		}

		@Override
		public boolean isFilterableEvent() {
			return false;
		}

		@Override
		public boolean isProducerEvent() {
			return false;
		}

		@Override
		public int getPriority() {
			return 0;
		}
    }
}
