package com.zalvavio.foundation.io.javascript;

import java.io.OutputStream;

/**
 * Comet streaming into a hidden iframe: each flushed batch of messages becomes a script tag that
 * calls the page's a(...) function (written by the comet driver at the start of the response)
 * with the batch as a JSON array.
 */
public class fScriptTagInsertion extends fStreamWrapper
{
    public fScriptTagInsertion(final OutputStream out)
    {
        super(out, "<script>a(", ");</script>");
    }
}
