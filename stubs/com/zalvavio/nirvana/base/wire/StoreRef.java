// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import com.zalvavio.nirvana.client.nChannelAttributes;

import java.io.Serializable;

/**
 * A channel or queue as the realm describes it: its attributes and which kind it is.
 */
public final class StoreRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final nChannelAttributes attributes;
    public final boolean queue;

    public StoreRef(nChannelAttributes attributes, boolean queue)
    {
        this.attributes = attributes;
        this.queue = queue;
    }
}
