// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * The realm's answer to the Request with the same id: a value, or the exception the operation
 * ended with.
 */
public final class Reply implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final long id;
    public final Object value;
    public final Exception error;

    public Reply(long id, Object value, Exception error)
    {
        this.id = id;
        this.value = value;
        this.error = error;
    }
}
