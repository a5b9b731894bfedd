// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the data of events an nConsumeEventCompressWriter deflated and hands them on; other
 * events pass straight through.
 */
public class nConsumeEventCompressReader implements nEventListener
{
    private final nEventListener myListener;

    public nConsumeEventCompressReader(nEventListener listener)
    {
        myListener = listener;
    }

    @Override
    public void go(nConsumeEvent event)
    {
        nEventProperties properties = event.getProperties();
        if (properties == null || properties.get(nConsumeEventCompressWriter.COMPRESSED) == null)
        {
            myListener.go(event);
            return;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(event.getEventData());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try
        {
            while (!inflater.finished())
            {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    throw new DataFormatException("truncated data");
                }
                bytes.write(buffer, 0, n);
            }
        }
        catch (DataFormatException e)
        {
            throw new IllegalStateException("Event " + event.getEventID() + " does not inflate: " + e.getMessage(), e);
        }
        finally
        {
            inflater.end();
        }
        nConsumeEvent plain = new nConsumeEvent(event.getEventTag(), bytes.toByteArray());
        nEventProperties rest = nConsumeEventFragmentWriter.copy(properties, nConsumeEventCompressWriter.COMPRESSED);
        plain.setProperties(rest.isValid() ? rest : null);
        plain.setDelivered(event.getEventID(), event.getTimestamp(), event.getTTL(), event.isPersistent(), event.getAttributes());
        myListener.go(plain);
    }
}
