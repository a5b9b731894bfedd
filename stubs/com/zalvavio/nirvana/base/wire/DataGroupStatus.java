// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * A data group's settings as the realm reports them (for the realm's XML export).
 */
public final class DataGroupStatus implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String name;
    /** Conflation: null for none, else 0 (drop) or 1 (merge) over confInterval ms. */
    public final Integer confAction;
    public final int confInterval;
    public final boolean multicast;
    public final int priority;

    public DataGroupStatus(String name, Integer confAction, int confInterval, boolean multicast, int priority)
    {
        this.name = name;
        this.confAction = confAction;
        this.confInterval = confInterval;
        this.multicast = multicast;
        this.priority = priority;
    }
}
