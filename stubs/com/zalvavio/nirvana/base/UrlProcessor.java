// Stand-in for the realm's shared classes: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits an rname string into its realm addresses. "a,b" and "a;b" are one list of addresses;
 * "(a,b)(c;d)" gives one list per bracketed group.
 */
public final class UrlProcessor
{
    private UrlProcessor()
    {
    }

    /** The groups of realm addresses an rname string names. */
    public static final class RNameList
    {
        private final List<List<String>> myRNames;

        RNameList(List<List<String>> rnames)
        {
            myRNames = Collections.unmodifiableList(rnames);
        }

        /** One list of addresses per group, in the order given. */
        public List<List<String>> getRNames()
        {
            return myRNames;
        }
    }

    public static RNameList processURL(String url) throws nIllegalArgumentException
    {
        if (url == null || url.trim().isEmpty())
        {
            throw new nIllegalArgumentException("No realm address given");
        }
        String s = url.trim();
        List<List<String>> groups = new ArrayList<>();
        if (s.charAt(0) != '(')
        {
            groups.add(splitGroup(s, url));
            return new RNameList(groups);
        }
        int i = 0;
        while (i < s.length())
        {
            if (s.charAt(i) != '(')
            {
                throw new nIllegalArgumentException("Expected '(' at position " + i + " of " + url);
            }
            int close = s.indexOf(')', i);
            if (close < 0)
            {
                throw new nIllegalArgumentException("Missing ')' in " + url);
            }
            groups.add(splitGroup(s.substring(i + 1, close), url));
            i = close + 1;
        }
        return new RNameList(groups);
    }

    private static List<String> splitGroup(String group, String url) throws nIllegalArgumentException
    {
        List<String> names = new ArrayList<>();
        for (String part : group.split("[,;]"))
        {
            String name = part.trim();
            if (name.isEmpty() || name.indexOf('(') >= 0 || name.indexOf(')') >= 0 || !name.contains("://"))
            {
                throw new nIllegalArgumentException("Malformed realm address '" + name + "' in " + url);
            }
            names.add(name);
        }
        if (names.isEmpty())
        {
            throw new nIllegalArgumentException("Empty address group in " + url);
        }
        return names;
    }
}
