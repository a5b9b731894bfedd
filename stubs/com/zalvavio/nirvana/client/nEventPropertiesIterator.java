// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.util.Iterator;

/**
 * Walks the keys of an nEventProperties in the order they were put.
 */
public class nEventPropertiesIterator
{
    private final Iterator<String> myKeys;

    nEventPropertiesIterator(Iterator<String> keys)
    {
        myKeys = keys;
    }

    public boolean hasNext()
    {
        return myKeys.hasNext();
    }

    /** The next key (a String). */
    public Object next()
    {
        return myKeys.next();
    }
}
