// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Conflation of a data group: within each interval, events are dropped (DROP) or merged (MERGE).
 */
public class nConflationAttributes
{
    public static final int DROP = 0;
    public static final int MERGE = 1;

    private final int myAction;
    private final int myInterval;

    public nConflationAttributes(int action, int intervalMs) throws nIllegalArgumentException
    {
        if (action != DROP && action != MERGE)
        {
            throw new nIllegalArgumentException("The conflation action must be 0 (drop) or 1 (merge)");
        }
        if (intervalMs <= 0)
        {
            throw new nIllegalArgumentException("The conflation interval must be positive");
        }
        myAction = action;
        myInterval = intervalMs;
    }

    /** Merging conflation over the interval. */
    public nConflationAttributes(int intervalMs) throws nIllegalArgumentException
    {
        this(MERGE, intervalMs);
    }

    public int getAction()
    {
        return myAction;
    }

    public int getInterval()
    {
        return myInterval;
    }
}
