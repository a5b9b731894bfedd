package com.zallador.um.modules.event;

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
 * An abstract class for an Events factory. This needs to be used by the Storage class
 * 
 * You need to extend this class and override the {@link #getEvent(int)} method. This will be called to
 * get a new Event class for the specified identifier. This is so that the Storage Module knows that type of events 
 * being stored so that it can construct new events from the store.
 *
 */
public abstract class EventFactory
{
    /**
     * Implement this class to return new classes that are based off Events
     * 
     * @param aID the ID of the event to return.
     * @return the new instance of the Events that is based off the ID.
     */
    public abstract Event getEvent(int aID);
    
    private fBaseEventFactory myProxy = new ProxyFactory();
    
    public fBaseEventFactory getProxyFactory()
    {
        return myProxy;
    }
    
    private final class ProxyFactory implements fBaseEventFactory
    {

        public fBaseEvent getEvent(int aID)
        {
            Event e = EventFactory.this.getEvent(aID);
            return e == null ? null : e.getProxy();
        }

        public void write(fBaseEvent aEvent, fEventOutputStream aOutput) throws IOException
        {
            aOutput.writeInt(aEvent.getId());
            aEvent.writeExternal(aOutput);
        }

        public fBaseEvent read(fConnection aConnection, fOutOfBandEventHandler[] aHandlers) throws IOException
        {
            fBaseEvent t = getEvent(aConnection.eventIn.readInt());
            if (t != null)
            {
                t.readExternal(aConnection.eventIn);
                return t;
            }
            return null;
        }

        public fBaseEvent read(fEventInputStream aInput) throws IOException
        {
            fBaseEvent t = getEvent(aInput.readInt());
            if (t != null)
            {
                t.readExternal(aInput);
                return t;
            }
            return null;
        }

        public void close()
        {
        }

        public boolean enableCompression()
        {
            return false;
        }

        public boolean isMulticastEnabled()
        {
            return false;
        }

		@Override
		public ReleaseIdentifiers getReleaseIdentifier() {
			return null;
		}

		@Override
		public fBaseEvent getKeepAlive() {
			
			return null;
		}

		@Override
		public long getKeepAliveTime() {
			return ConnectionSingletons.getKeepAlive();
		}

		@Override
		public fBaseEvent getKeepAlive(fConnection aConnection) {
			return getKeepAlive();
		}


    }

}
