// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;

import java.io.IOException;

/**
 * A record of the realm's audit log (event id 78). fAudit fills its dictionary with the entry
 * (category, data, severity, type, time); the event keeps its key and that dictionary in the audit store.
 */
public class nAuditEvent extends nEvent
{
    public static final int ID = 78;

    private fEventDictionary myEntry = new fEventDictionary();

    public nAuditEvent()
    {
        super(ID);
    }

    @Override
    public fEventDictionary getDictionary()
    {
        return myEntry;
    }

    @Override
    public void setDictionary(fEventDictionary entry)
    {
        myEntry = entry;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        out.writeLong(getKey());
        myEntry.writeExternal(out);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        setKey(in.readLong());
        myEntry = new fEventDictionary();
        myEntry.readExternal(in);
    }

    @Override
    public String toString()
    {
        return myEntry.get("category") + " " + myEntry.get("data");
    }
}
