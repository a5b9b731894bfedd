package com.zalvavio.foundation.io.javascript;

import java.io.OutputStream;

/**
 * Comet streaming as Server-Sent Events (text/event-stream): each flushed batch of messages is one
 * event whose data is the batch as a JSON array.
 */
public class fServerSentEvents extends fStreamWrapper
{
    public fServerSentEvents(final OutputStream out)
    {
        super(out, "data: ", "\n\n");
    }
}
