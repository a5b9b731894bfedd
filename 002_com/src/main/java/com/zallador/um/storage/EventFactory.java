/*
 * Maps numeric event ids to new Event instances for the storage managers. Subclasses implement
 * getEvent, and the inner ProxyFactory adapts this to fBaseEventFactory by returning the proxy of
 * the created Event. Everything else in the adapter returns fixed values: no compression, no
 * keep-alive event, version 0, no multicast.
 */
package com.zallador.um.storage;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;

import java.io.IOException;

public abstract class EventFactory
{
    private fBaseEventFactory proxyFactory = new ProxyFactory();
    
    /**
     * ProxyFactory calls getProxy() on the result, so returning null for a requested id makes it
     * throw NullPointerException.
     */
    public abstract Event getEvent(int aId);
    
    protected fBaseEventFactory getProxyFactory()
    {
        return proxyFactory;
    }
    
    private final class ProxyFactory implements fBaseEventFactory
    {
        public void close()
        {
        }

        public boolean enableCompression()
        {
            return false;
        }

        public int getEventId(fBaseEvent aEvent)
        {
            // Ids come from the event itself, which for an EventProxy is the subclass's getID().
            return aEvent.getId();
        }

        public fBaseEvent getEvent(int aId)
        {
            return EventFactory.this.getEvent(aId).getProxy();
        }

        public fBaseEvent getKeepAlive()
        {
            return null;
        }

        /**
         * Delegates to the no-argument form, so it also returns null.
         */
        public fBaseEvent getKeepAlive(fConnection connection)
        {
            return getKeepAlive();
        }

        public long getKeepAliveTime()
        {
            // Uses the keep-alive time held statically by fConnection.
            return fConnection.getKeepAlive();
        }

        public int getVersion()
        {
            return 0;
        }

        public boolean isMulticastEnabled()
        {
            return false;
        }

        /**
         * Always returns null, and write below does nothing, so no event is read or written
         * through these two methods.
         */
        public fBaseEvent read(fConnection connection, fOutOfBandEventHandler[] otherJars) throws IOException
        {
            return null;
        }

        public void setMaxBufferSize(int maxBufferSize)
        {
        }

        public void write(fBaseEvent anEvent, fEventOutputStream aOut) throws IOException
        {

        }
    }
}
