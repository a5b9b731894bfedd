// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.Serializable;

/**
 * A publish key of a channel: for each value of the event property named key, the channel keeps
 * only the newest depth events.
 */
public class nChannelPublishKeys implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String myKey;
    private final int myDepth;

    public nChannelPublishKeys(String key, int depth) throws nIllegalArgumentException
    {
        if (key == null || key.isEmpty())
        {
            throw new nIllegalArgumentException("A publish key needs a property name");
        }
        if (depth < 1)
        {
            throw new nIllegalArgumentException("The depth of publish key " + key + " must be at least 1");
        }
        myKey = key;
        myDepth = depth;
    }

    public String getKeyName()
    {
        return myKey;
    }

    public int getDepth()
    {
        return myDepth;
    }
}
