// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * One request from a client connection to the realm: an operation name (see Ops) and its
 * arguments. The id pairs it with its Reply.
 */
public final class Request implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final long id;
    public final String op;
    public final Object[] args;

    public Request(long id, String op, Object[] args)
    {
        this.id = id;
        this.op = op;
        this.args = args;
    }
}
