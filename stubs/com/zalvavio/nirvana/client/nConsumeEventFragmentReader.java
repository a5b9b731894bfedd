// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the fragments an nConsumeEventFragmentWriter published and hands each whole event on;
 * events that are not fragments pass straight through.
 */
public class nConsumeEventFragmentReader implements nEventListener
{
    private final nEventListener myListener;
    private final Map<String, nConsumeEvent[]> myPartial = new HashMap<>();

    public nConsumeEventFragmentReader(nEventListener listener)
    {
        myListener = listener;
    }

    @Override
    public void go(nConsumeEvent event)
    {
        nEventProperties properties = event.getProperties();
        Object id = properties == null ? null : properties.get(nConsumeEventFragmentWriter.FRAGMENT_ID);
        if (id == null)
        {
            myListener.go(event);
            return;
        }
        int index = Integer.parseInt(properties.get(nConsumeEventFragmentWriter.FRAGMENT_INDEX).toString());
        int count = Integer.parseInt(properties.get(nConsumeEventFragmentWriter.FRAGMENT_COUNT).toString());
        nConsumeEvent[] parts;
        synchronized (myPartial)
        {
            parts = myPartial.computeIfAbsent(id.toString(), k -> new nConsumeEvent[count]);
            parts[index] = event;
            for (nConsumeEvent part : parts)
            {
                if (part == null)
                {
                    return;
                }
            }
            myPartial.remove(id.toString());
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (nConsumeEvent part : parts)
        {
            data.writeBytes(part.getEventData());
        }
        nConsumeEvent last = parts[parts.length - 1];
        nConsumeEvent whole = new nConsumeEvent(event.getEventTag(), data.toByteArray());
        nEventProperties rest = nConsumeEventFragmentWriter.copy(properties, nConsumeEventFragmentWriter.FRAGMENT_ID,
                nConsumeEventFragmentWriter.FRAGMENT_INDEX, nConsumeEventFragmentWriter.FRAGMENT_COUNT);
        whole.setProperties(rest.isValid() ? rest : null);
        whole.setDelivered(last.getEventID(), last.getTimestamp(), last.getTTL(), last.isPersistent(), last.getAttributes());
        myListener.go(whole);
    }
}
