/*
 * An in-memory output stream whose contents are taken with toByteArray and dropped with reset,
 * so one instance collects one batch after another.
 */
package com.zalvavio.foundation.io;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer used as an output stream.
 */
public class fByteArrayOutputStream extends ByteArrayOutputStream
{
    /**
     * @param size the initial capacity in bytes; the buffer grows as needed.
     */
    public fByteArrayOutputStream(final int size)
    {
        super(size);
    }
}
