// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zallador.um.modules.event.Event;
import com.zallador.um.modules.event.EventFactory;
import com.zallador.um.modules.io.PrimitiveTypeInputStream;
import com.zallador.um.modules.io.PrimitiveTypeOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * How a store keeps an nPublished through the storage API: event id 10, written with the
 * event's own writeExternal on the store's event stream (the form the offline tools read back).
 */
final class StoredEvent extends Event
{
    static final int ID = 10;

    /** Makes the events a store reads back from its file. */
    static final EventFactory FACTORY = new EventFactory()
    {
        @Override
        public Event getEvent(int id)
        {
            return id == ID ? new StoredEvent() : null;
        }
    };

    private nPublished myEvent;

    StoredEvent()
    {
    }

    StoredEvent(nPublished event)
    {
        myEvent = event;
        setKey(event.getEID());
    }

    nPublished getPublished()
    {
        return myEvent;
    }

    @Override
    public int getID()
    {
        return ID;
    }

    @Override
    public long getKey()
    {
        return myEvent == null ? super.getKey() : myEvent.getEID();
    }

    @Override
    public void setKey(long key)
    {
        super.setKey(key);
        if (myEvent != null)
        {
            myEvent.setEID(key);
        }
    }

    @Override
    public int getSize()
    {
        return myEvent == null ? 0 : myEvent.getSize();
    }

    @Override
    public boolean isPersistent()
    {
        return myEvent != null && myEvent.isPersistant();
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        if (!(out instanceof PrimitiveTypeOutputStream) || !(((PrimitiveTypeOutputStream) out).getOutputStream() instanceof fEventOutputStream))
        {
            throw new IOException("Unexpected output stream " + out.getClass());
        }
        myEvent.writeExternal((fEventOutputStream) ((PrimitiveTypeOutputStream) out).getOutputStream());
    }

    @Override
    public void read(DataInput in) throws IOException
    {
        if (!(in instanceof PrimitiveTypeInputStream) || !(((PrimitiveTypeInputStream) in).getInputStream() instanceof fEventInputStream))
        {
            throw new IOException("Unexpected input stream " + in.getClass());
        }
        myEvent = new nPublished(ID);
        myEvent.readExternal((fEventInputStream) ((PrimitiveTypeInputStream) in).getInputStream());
        super.setKey(myEvent.getEID());
    }
}
