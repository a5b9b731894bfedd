package com.zalvavio.foundation.store.index;

/**
 * The outcome of clearing a consumer from an index: the event ids that were pending on it and whether
 * they were acknowledged or rolled back.
 */
public final class ClearConsumerResult
{
    private final String myConsumerId;
    private final long[] myEids;
    private final ClearConsumerOperation myType;

    public ClearConsumerResult(String consumerId, long[] eids, ClearConsumerOperation type)
    {
        myConsumerId = consumerId;
        myEids = eids;
        myType = type;
    }

    /**
     * @return the ids of the events that were pending on the consumer
     */
    public long[] getEids()
    {
        return myEids;
    }

    /**
     * @return whether the pending events were acknowledged or rolled back
     */
    public ClearConsumerOperation getType()
    {
        return myType;
    }

    public String toString()
    {
        return "ClearConsumerResult[" + myConsumerId + " " + myType + " " + myEids.length + " events]";
    }
}
