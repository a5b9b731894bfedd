// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * Publishes each event to a channel or queue as fragments of at most maxFragment data bytes; an
 * nConsumeEventFragmentReader puts them back together. The fragments of one event are stored at
 * once, in order.
 */
public class nConsumeEventFragmentWriter
{
    static final String FRAGMENT_ID = "nirvana.fragment.id";
    static final String FRAGMENT_INDEX = "nirvana.fragment.index";
    static final String FRAGMENT_COUNT = "nirvana.fragment.count";

    private final nAbstractChannel myStore;
    private final int myMaxFragment;

    public nConsumeEventFragmentWriter(nAbstractChannel store, int maxFragment)
    {
        if (maxFragment < 1)
        {
            throw new IllegalArgumentException("Fragments must hold at least one byte");
        }
        myStore = store;
        myMaxFragment = maxFragment;
    }

    public void publish(nConsumeEvent event) throws nBaseClientException
    {
        byte[] data = event.getEventData();
        int count = Math.max(1, (data.length + myMaxFragment - 1) / myMaxFragment);
        String id = UUID.randomUUID().toString();
        nConsumeEvent[] fragments = new nConsumeEvent[count];
        for (int i = 0; i < count; i++)
        {
            nConsumeEvent fragment = new nConsumeEvent(event.getEventTag(),
                    Arrays.copyOfRange(data, i * myMaxFragment, Math.min(data.length, (i + 1) * myMaxFragment)));
            nEventProperties properties = copy(event.getProperties());
            properties.put(FRAGMENT_ID, id);
            properties.put(FRAGMENT_INDEX, Integer.toString(i));
            properties.put(FRAGMENT_COUNT, Integer.toString(count));
            fragment.setProperties(properties);
            fragments[i] = fragment;
        }
        myStore.store(fragments);
    }

    /** A copy of the properties (an empty set for null), without the given keys. */
    static nEventProperties copy(nEventProperties properties, String... without)
    {
        nEventProperties copy = new nEventProperties();
        if (properties != null)
        {
            for (Map.Entry<String, Object> entry : properties.values().entrySet())
            {
                if (!Arrays.asList(without).contains(entry.getKey()))
                {
                    copy.putValue(entry.getKey(), entry.getValue());
                }
            }
        }
        return copy;
    }
}
