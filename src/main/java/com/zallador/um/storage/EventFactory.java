package com.zallador.um.storage;

import com.zalvavio.foundation.io.ConnectionSingletons;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * Factory class used to create the actual {@link Event events} in a store.
 *
 */
public abstract class EventFactory 
{
	private final fBaseEventFactory proxyFactory = new ProxyFactory(); 

    /**
     * Retrieves the {@link Event} class for the supplied ID
     *
     * @param anId the event Id
     * @return the event or null if no match
     */
    public abstract Event getEvent(int anId);

    /*
     * Returns the proxy factory needed by the native API 
     * @return the proxy factory needed by the native API 
     */
    fBaseEventFactory getProxyFactory()
    {
    	return proxyFactory;
    }
    
    private final class ProxyFactory implements fBaseEventFactory
    {

        /**
         * Retrieves a fBaseEvent class for the supplied ID
         *
         * @param anId the event Id
         * @return the event or null if no match
         */
    	@Override
    	public fBaseEvent getEvent(int anId)
    	{
    		Event event = EventFactory.this.getEvent(anId);
    		return event == null ? null : event.getProxy();
    	}
    	
        /**
         * Write the supplied event to the stream
         *
         * @param anEvent    the event to write
         * @param aStream the stream to write to
         * @throws IOException on write failure
         */
    	@Override
    	public void write(fBaseEvent anEvent, fEventOutputStream aStream) throws IOException
    	{
    		aStream.writeInt(anEvent.getId());
    		anEvent.writeExternal(aStream);
    	}
    	
        /**
         * Read the next event from the supplied stream
         *
         * @param connection  the connection to read from
         * @param anOOBHandler the handlers for out of band events
         * @return the event or null if not found
         * @throws java.io.IOException if there is a problem reading the event.
         */
    	@Override
    	public fBaseEvent read(fConnection connection, fOutOfBandEventHandler[] anOOBHandler) throws IOException
    	{
    		fBaseEvent event = getEvent(connection.eventIn.readInt());
    		if (event != null)
    		{
    			event.readExternal(connection.eventIn);
    			return event;
    		}
    		return null;
    	}
    	
        /**
         * Reads the next event from the supplied fEventInputStream
         *
         * @param anInput the input stream to read from
         * @return the event or null if no match
         * @throws java.io.IOException when there is a problem reading the event
         */
    	@Override
    	public fBaseEvent read(fEventInputStream anInput) throws IOException
    	{
    		fBaseEvent event = getEvent(anInput.readInt());
    		if (event != null)
    		{
    			event.readExternal(anInput);
    			return event;
    		}
    		return null;
    	}
    	
        /**
         * Forces the factory to close
         */
    	@Override
    	public void close()
    	{
    		//unused    		
    	}
    	
    	@Override
    	public ReleaseIdentifiers getReleaseIdentifier()
    	{
    		return null;
    	}
    	
        /**
         * Request to flip compression on when supported
         *
         * @return true to use compression
         */
    	@Override
    	public boolean enableCompression()
    	{
    		return false;
    	}
    	
        /**
         * Reports if the connection uses multicast or not
         *
         * @return true if supports multicast
         */
    	@Override
    	public boolean isMulticastEnabled()
    	{
    		return false;
    	}
    	
        //------------------------------------------------------
        // Keep Alives
        //------------------------------------------------------

        /**
         * Returns a fBaseEvent used to keep the TCP connection open.
         * Javadoc note - the contents MUST be read only
         *
         * @return the value
         */
        @Override
        public fBaseEvent getKeepAlive()
        {
            return null;
        }

        /**
         * Returns the period when the connection keep alive is sent.
         * Javadoc note - the contents MUST be read only
         *
         * @return the value
         */
        @Override
        public long getKeepAliveTime()
        {
            return ConnectionSingletons.getKeepAlive();
        }
        
        /**
         * Returns a fBaseEvent used to keep the TCP connection open.
         * Javadoc note - the contents MUST be read only
         *
         * @return the value
         */
        @Override
        public fBaseEvent getKeepAlive(fConnection aSession)
        {
            return getKeepAlive();
        }
    }
}
