package com.zalvavio.foundation.store.index;

/**
 * What clearing a consumer did with the events that were still pending on it.
 */
public enum ClearConsumerOperation
{
    /** The pending events were acknowledged */
    ACK,
    /** The pending events were rolled back, ready for redelivery */
    ROLLBACK
}
