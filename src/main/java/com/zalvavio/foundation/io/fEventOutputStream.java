/*
 * The writing twin of fEventInputStream: every writeX produces exactly what the matching readX
 * reads. Numbers are written fixed-width big-endian, or through the compressed encoding when
 * canCompressBinary is set (see fEventStreamConstants); floats and doubles travel as their bit
 * patterns. Strings and byte arrays carry an int length prefix (which follows the compression
 * setting too). Events are handed to the configured factory. Every byte passed to the wrapped
 * stream is counted, so getByteCount matches what the reading side counts for the same data.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements an event output stream: writes primitives, strings, byte arrays and events in the
 * format fEventInputStream reads.
 */
public class fEventOutputStream extends OutputStream
{
    private final OutputStream myOutputStream;
    private fBaseEventFactory myFactory;
    /**
     * When true, writeInt, writeShort, writeLong, writeFloat and writeDouble (and the length
     * prefixes) use the compressed encoding instead of fixed-width native values.
     */
    private boolean canCompressBinary;
    /**
     * Running total of bytes handed to the wrapped stream.
     */
    private long myByteCount;
    private Object myContext;
    /**
     * Scratch for one encoded number, wide enough for a compressed long.
     */
    private final byte[] myTempBuf = new byte[fEventStreamConstants.sMaxCompressedSize];

    /**
     * No factory and native encoding.
     */
    public fEventOutputStream(final OutputStream out)
    {
        this(out, null, false);
    }

    /**
     * Compression follows the factory, as on the reading side, so fact must not be null.
     */
    public fEventOutputStream(final OutputStream out, final fBaseEventFactory fact)
    {
        this(out, fact, fact.enableCompression());
    }

    public fEventOutputStream(final OutputStream out, final fBaseEventFactory fact, final boolean binCompress)
    {
        this.myOutputStream = out;
        this.myFactory = fact;
        this.canCompressBinary = binCompress;
    }

    public Object getContext()
    {
        return this.myContext;
    }

    public void setContext(final Object context)
    {
        this.myContext = context;
    }

    public fBaseEventFactory getFactory()
    {
        return this.myFactory;
    }

    public void setCanCompressBinary(final boolean canCompressBinary)
    {
        this.canCompressBinary = canCompressBinary;
    }

    public long getByteCount()
    {
        return this.myByteCount;
    }

    /**
     * Writes the low eight bits of b, which read() returns sign-extended.
     */
    public void write(final int b) throws IOException
    {
        this.myOutputStream.write(b);
        this.myByteCount++;
    }

    public void write(final byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        this.myOutputStream.write(b, off, len);
        this.myByteCount += len;
    }

    public void flush() throws IOException
    {
        this.myOutputStream.flush();
    }

    /**
     * Closes the wrapped stream, which flushes it first if it buffers.
     */
    public void close() throws IOException
    {
        this.myOutputStream.close();
    }

    /**
     * Writes 1 for true and 0 for false; readBoolean reads only 1 as true.
     */
    public void writeBoolean(final boolean value) throws IOException
    {
        write(value ? 1 : 0);
    }

    public void writeByte(final byte value) throws IOException
    {
        write(value);
    }

    public void writeShort(final short value) throws IOException
    {
        writeNumber(value, 2);
    }

    public void writeInt(final int value) throws IOException
    {
        writeNumber(value, 4);
    }

    public void writeLong(final long value) throws IOException
    {
        writeNumber(value, 8);
    }

    /**
     * Writes the float's int bit pattern as writeInt would.
     */
    public void writeFloat(final float value) throws IOException
    {
        writeNumber(Float.floatToRawIntBits(value), 4);
    }

    /**
     * Writes the double's long bit pattern as writeLong would.
     */
    public void writeDouble(final double value) throws IOException
    {
        writeNumber(Double.doubleToRawLongBits(value), 8);
    }

    /**
     * Writes the string's bytes (as fStringByteConverter gives them) after an int length. Null and
     * the empty string both write a length of 0, which readString returns as "".
     */
    public void writeString(final String value) throws IOException
    {
        if (value == null)
        {
            writeInt(0);
            return;
        }
        final byte[] bytes = fStringByteConverter.convert(value);
        writeInt(bytes.length);
        write(bytes);
    }

    /**
     * Writes an int length and the bytes. Null writes the length -1, which readByteArrayNull
     * returns as null and readByteArray as an empty array.
     */
    public void writeByteArray(final byte[] value) throws IOException
    {
        if (value == null)
        {
            writeInt(-1);
            return;
        }
        writeInt(value.length);
        write(value);
    }

    /**
     * Hands the event to the factory, which writes it in the form its read(fEventInputStream)
     * reads back through readEvent.
     * @throws IOException when no factory is set, or the write fails.
     */
    public void writeEvent(final fBaseEvent event) throws IOException
    {
        if (this.myFactory == null)
        {
            throw new IOException("No factory to save fExternalable classes");
        }
        this.myFactory.write(event, this);
    }

    /**
     * Lets the object write itself; its readExternal reads it back.
     */
    public void writeExternalable(final fExternalable value) throws IOException
    {
        value.writeExternal(this);
    }

    /**
     * Compressed form, or the low len bytes big-endian, matching readBinary / readNative(len).
     */
    private void writeNumber(final long value, final int len) throws IOException
    {
        if (this.canCompressBinary)
        {
            final int size = fEventStreamConstants.encodeCompressed(value, this.myTempBuf);
            write(this.myTempBuf, 0, size);
        }
        else
        {
            fEventStreamConstants.encodeNative(value, len, this.myTempBuf);
            write(this.myTempBuf, 0, len);
        }
    }
}
