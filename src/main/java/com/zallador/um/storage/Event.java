package com.zallador.um.storage;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * Represents an event used in a store.
 * <p>
 * This class MUST be overridden by all classes that will be used as events.
 * <p>
 * Each subclass is responsible for the definition of its behaviour regarding the serialisation, writing to an
 * {@link fEventOutputStream} and reading from an {@link fEventInputStream} respectively.
 */
public abstract class Event
{
	private final EventProxy myProxy = new EventProxy();
	private long myKey;

    /**
     * Get the set event key.
     *
     * @return the event key.
     */
    public long getKey(){return myKey;}

    /**
     * Set the key for the event.
     *
     * @param aKey the key for this event.
     */
    public void setKey(long aKey){myKey = aKey;}

    /**
     * Proxy class used to handle the native API
     */
	protected final class EventProxy implements fBaseEvent
	{

		/**
		 * Returns the id of this event.
		 * @return the id of this event.
		 */
		@Override
		public int getId()
		{
			return Event.this.getID();
		}
		
		/**
		 * Retrieve the key used to identify the event.
		 *
		 * @return the key.
		 */
		@Override
		public long getKey()
		{
			return Event.this.getKey();
		}
		
		/**
		 * Sets the key used by the event store.
		 *
		 * @param aValue the new event key.
		 */
		@Override
		public void setKey(long aValue)
		{
			Event.this.setKey(aValue);
		}
		
		/**
		 * Returns an estimation of the size of this event
		 * @return an estimation of the size of this event
		 */
		@Override
		public int getSize()
		{
			return Event.this.getSize();
		}
		
		/**
		 * Returns the Event class 
		 * @return the Event class
		 */
		public Event getEvent()
		{
			return Event.this;
		}
		
		@Override
		public void writeExternal(fEventOutputStream eventOut) throws IOException
		{
			eventOut.writeLong(Event.this.myKey);
			Event.this.write(eventOut);
		}
		
		@Override
		public void readExternal(fEventInputStream eventIn) throws IOException
		{
			Event.this.myKey = eventIn.readLong();
			try
			{
				Event.this.read(eventIn);
			}
			catch (ClassNotFoundException e)
			{
				throw new IOException(e);
			}
		}
		
		/**
		 * Returns a <code>null</code> as the Event class does not support an internal {@link fBaseEvent} dictionary
		 * @return a <code>null</code>
		 */
		@Override
		public fEventDictionary getDictionary()
		{
			return null;
		}
		
		/**
		 * Returns a <code>null</code> as the Event class does not support an internal {@link fBaseEvent} header dictionary
		 * @return a <code>null</code>
		 */
		@Override
		public fEventDictionary getHeaderDictionary()
		{
			return null;
		}

		/**
		 * Ignored as the Event class does not support an internal {@link fBaseEvent} dictionary
		 * @param aValue a dictionary
		 */
		@Override
		public void setDictionary(fEventDictionary aValue)
		{
			// not supported
		}

		/**
		 * Returns the time-to-live period of this event
		 * @return the time-to-live period of this event
		 */
		@Override
		public long getTTL()
		{
			return Event.this.getTTL();
		}
		
		/**
		 * Returns true if the event is persistable, false otherwise.
		 * @return true if the event is persistable, false otherwise.
		 */
		@Override
		public boolean isPersistant()
		{
			return Event.this.isPersistent();
		}
		
		/**
		 * Returns a <code>null</code> as the Event class does not support an internal {@link fBaseEvent} clone
		 * @return a <code>null</code>
		 */
		@Override
		public fBaseEvent getClone()
		{
			return null;
		}
		
		/**
		 * Returns an empty array as the Event class does not support internal {@link fBaseEvent} data
		 * @return an empty array
		 */
		@Override
		public byte[] getData()
		{
			return new byte[0];
		}

		/** Not supported */
		@Override
		public void processLoopback() {}
		/** not supported */
		@Override
		public boolean isSynchronous(){return false;}
		/** not supported */
		@Override
		public void resetCache(){}
		/** Returns the event size as the heap usage estimate */
		@Override
		public long getHeapUsageEstimate(){return getSize();}
		/** not supported */
		@Override
		public boolean isFilterableEvent(){return false;}
		/** not supported */
		@Override
		public boolean isDeleted(){return false;}
		/** not supported */
		@Override
		public boolean isSupported(ReleaseIdentifiers identifiers){return true;}
		/** not supported */
		@Override
		public int getId(ReleaseIdentifiers identifiers){return getId();}
		/** not supported */
		@Override
		public String getIndentifier(){return null;}
		/** not supported */
		public boolean isMarked(){return false;}
		/** not supported */
		public void setMarked(){}
		/** not supported */
		@Override
		public boolean isProducerEvent(){return false;}

		@Override
		public int getPriority() 
		{
			return 0;
		}
		
	}
	
	/**
	 * Returns the proxy event needed by the native API  
	 * @return the proxy event needed by the native API
	 */
	protected EventProxy getProxy()
	{
		return myProxy;
	}

    /**
     * Get the event ID, this defines the event type to the store.
     *
     * @return the event id, must be unique in the system so as to correctly
     * retrieve the event from the store.
     */
    public abstract int getID();

    /**
     * Get the size of the event in memory/disk
     *
     * @return the size of object
     */
    public int getSize(){return 0;};

    /**
     * Get Time to Live
     *
     * @return time to live
     */
    public long getTTL() {return 0;}

    /**
     * Write this event
     *
     * @param aWriteStream the output stream to write to
     * @throws IOException failure to write to stream
     */
    public abstract void write(fEventOutputStream aWriteStream) throws IOException;

    /**
     * Read this event
     *
     * @param aReadStream the input stream to read from
     * @throws IOException failure to read from stream
     */
    public abstract void read(fEventInputStream aReadStream) throws IOException, ClassNotFoundException;

    /**
     * Defines if the event is persistable. A persistent event will be backed by the underlying storage,
     * a non-persistable event will not.
     *
     * @return true if persistable
     */
    public abstract boolean isPersistent();
}
