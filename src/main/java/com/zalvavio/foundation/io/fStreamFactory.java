/*
 * The one place that builds fEventInputStreams for files, sockets and stores, so they are all set
 * up the same way: plain file reads use native numbers and the default 10000-byte limit, streams
 * tied to a factory either take the compression flag as given (with a 10 MB limit) or take it from
 * the factory along with an explicit limit.
 */
package com.zalvavio.foundation.io;

import java.io.InputStream;

/**
 * Creates event input streams.
 */
public final class fStreamFactory
{
    /**
     * Limit on one length-prefixed read for streams tied to a factory with no explicit limit.
     */
    private static final int sDefaultFactoryBufferSize = 10000000;

    private fStreamFactory()
    {
    }

    /**
     * A stream with no factory, native numbers and a 10000-byte limit.
     */
    public static fEventInputStream createInputStream(final InputStream in)
    {
        return new fEventInputStream(in);
    }

    /**
     * A stream with no factory and native numbers.
     * @param maxBufferSize limit on one length-prefixed read; zero or less turns it off.
     */
    public static fEventInputStream createInputStream(final InputStream in, final int maxBufferSize)
    {
        return new fEventInputStream(in, maxBufferSize);
    }

    /**
     * A stream that reads events through fact (which may be null) with a 10 MB limit.
     * @param binCompress true to read compressed numbers.
     */
    public static fEventInputStream createInputStream(final InputStream in, final fBaseEventFactory fact, final boolean binCompress)
    {
        return new fEventInputStream(in, fact, sDefaultFactoryBufferSize, binCompress);
    }

    /**
     * A stream that reads events through fact and uses compressed numbers when the factory asks
     * for them; fact must not be null.
     */
    public static fEventInputStream createInputStream(final InputStream in, final fBaseEventFactory fact, final int maxBufferSize)
    {
        return new fEventInputStream(in, fact, maxBufferSize, fact.enableCompression());
    }
}
