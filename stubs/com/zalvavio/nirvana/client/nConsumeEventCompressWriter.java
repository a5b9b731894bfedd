// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Deflates each event's data and passes the event on to a fragment writer; an
 * nConsumeEventCompressReader inflates it again.
 */
public class nConsumeEventCompressWriter
{
    static final String COMPRESSED = "nirvana.compressed";

    private final nConsumeEventFragmentWriter myWriter;

    public nConsumeEventCompressWriter(nConsumeEventFragmentWriter writer)
    {
        myWriter = writer;
    }

    public void publish(nConsumeEvent event) throws nBaseClientException
    {
        Deflater deflater = new Deflater();
        deflater.setInput(event.getEventData());
        deflater.finish();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
        {
            bytes.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        nConsumeEvent compressed = new nConsumeEvent(event.getEventTag(), bytes.toByteArray());
        nEventProperties properties = nConsumeEventFragmentWriter.copy(event.getProperties());
        properties.put(COMPRESSED, "true");
        compressed.setProperties(properties);
        myWriter.publish(compressed);
    }
}
