// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.ParseException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nSelectorParserException;

/**
 * A parsed selector (the project's MessageFilter / fFilter); an empty or missing selector matches
 * every event.
 */
final class Selector
{
    static final Selector ALL = new Selector("", null);

    final String text;
    private final fFilter myFilter;

    private Selector(String text, fFilter filter)
    {
        this.text = text;
        myFilter = filter;
    }

    static Selector parse(String selector) throws nSelectorParserException
    {
        if (selector == null || selector.trim().isEmpty())
        {
            return ALL;
        }
        try
        {
            return new Selector(selector, new MessageFilter(selector).createFilter());
        }
        catch (ParseException | RuntimeException e)
        {
            throw new nSelectorParserException("Selector \"" + selector + "\" does not parse: " + e.getMessage());
        }
    }

    boolean matches(nPublished event)
    {
        return myFilter == null || myFilter.isMatch(event);
    }

    boolean isAll()
    {
        return myFilter == null;
    }
}
