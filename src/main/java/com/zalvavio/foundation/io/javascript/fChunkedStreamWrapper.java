package com.zalvavio.foundation.io.javascript;

import com.zalvavio.foundation.io.fChunkedOutputStream;

/**
 * Comet streaming over a chunked HTTP response: each flushed batch of messages, a JSON array, goes
 * out as one chunk.
 */
public class fChunkedStreamWrapper extends fStreamWrapper
{
    public fChunkedStreamWrapper(final fChunkedOutputStream out)
    {
        super(out);
    }
}
