package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * An event that offers rules a dictionary of its own to filter on, in place of its event dictionary
 * (for example one decoded from its payload).
 */
public interface fFilterable
{
    fEventDictionary getFilterableDictionary();
}
