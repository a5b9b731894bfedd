package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * A value computed for each event a rule tests, such as an arithmetic expression or a slice of the
 * event data.
 */
public interface fOperation
{
    /**
     * @param eid the event's identifier
     * @param dict the event's dictionary, may be null
     * @param eventBytes the event's data, may be null
     * @return the value for this event, or null when it cannot be computed
     */
    Object getValue(String eid, fEventDictionary dict, byte[] eventBytes);
}
