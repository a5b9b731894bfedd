// Stand-in for the realm's event classes: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * Makes the realm's events from their ids for the event streams and the stores: an event is
 * written as its int id followed by its own writeExternal data. Subclasses say which event class
 * an id stands for (getObject) and how it is called (getName).
 */
public abstract class nEventFactory implements fBaseEventFactory
{
    private final ReleaseIdentifiers myRelease;

    protected nEventFactory(ReleaseIdentifiers release)
    {
        myRelease = release;
    }

    /**
     * @param id an event id
     * @return a new, empty event for the id, or null for an unknown id
     */
    protected abstract nEvent getObject(int id);

    /**
     * @param id an event id
     * @return a readable name for the events of that id
     */
    public String getName(int id)
    {
        nEvent event = getObject(id);
        return event == null ? "Unknown event " + id : event.getClass().getSimpleName();
    }

    @Override
    public fBaseEvent getEvent(int id)
    {
        return getObject(id);
    }

    @Override
    public void write(fBaseEvent event, fEventOutputStream out) throws IOException
    {
        out.writeInt(getEventId(event));
        event.writeExternal(out);
    }

    @Override
    public fBaseEvent read(fConnection connection, fOutOfBandEventHandler[] handlers) throws IOException
    {
        return read(connection.getInputStream());
    }

    @Override
    public fBaseEvent read(fEventInputStream in) throws IOException
    {
        fBaseEvent event = getEvent(in.readInt());
        if (event != null)
        {
            event.readExternal(in);
        }
        return event;
    }

    @Override
    public void close()
    {
    }

    @Override
    public ReleaseIdentifiers getReleaseIdentifier()
    {
        return myRelease;
    }

    @Override
    public boolean enableCompression()
    {
        return false;
    }

    @Override
    public boolean isMulticastEnabled()
    {
        return false;
    }

    @Override
    public fBaseEvent getKeepAlive()
    {
        return null;
    }

    @Override
    public fBaseEvent getKeepAlive(fConnection connection)
    {
        return null;
    }

    @Override
    public long getKeepAliveTime()
    {
        return 0;
    }
}
