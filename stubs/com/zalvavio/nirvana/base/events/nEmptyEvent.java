// Stand-in for the realm's event classes: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

/**
 * An event that is only its id: what a factory makes for ids it has no class for, so that the
 * id can still be read and written.
 */
public class nEmptyEvent extends nEvent
{
    public nEmptyEvent(int id)
    {
        super(id);
    }

    @Override
    public void writeExternal(fEventOutputStream out)
    {
    }

    @Override
    public void readExternal(fEventInputStream in)
    {
    }
}
