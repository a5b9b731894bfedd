// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;

import java.io.IOException;

/**
 * The events the stand-in server keeps in its store files: id 10, a stored nPublished. Tools
 * that read those files without the storage API (GetEventsInfo) load this factory by name.
 * The storage API writes each event's key in front of the event's own data; the stored event
 * here reads and writes it too.
 */
public class nServerEventFactory extends nEventFactory
{
    /** The id of a stored event. */
    public static final int PUBLISHED = 10;

    public nServerEventFactory()
    {
        super(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE);
    }

    @Override
    public fBaseEvent getEvent(int id)
    {
        return id == PUBLISHED ? new StoredPublished() : getObject(id);
    }

    /** The server keeps no other events in its store files. */
    @Override
    protected nEvent getObject(int id)
    {
        return null;
    }

    @Override
    public String getName(int id)
    {
        return id == PUBLISHED ? "Published event" : super.getName(id);
    }

    /** An nPublished as a store file holds it: the storage key, then the event. */
    private static final class StoredPublished extends nPublished
    {
        StoredPublished()
        {
            super(PUBLISHED);
        }

        @Override
        public void writeExternal(fEventOutputStream out) throws IOException
        {
            out.writeLong(getEID());
            super.writeExternal(out);
        }

        @Override
        public void readExternal(fEventInputStream in) throws IOException
        {
            long key = in.readLong();
            super.readExternal(in);
            setEID(key);
        }
    }
}
