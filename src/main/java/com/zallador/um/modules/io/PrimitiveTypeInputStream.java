package com.zallador.um.modules.io;

import com.zalvavio.foundation.io.fEventInputStream;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * This is a <code>DataInput</code> implementation which wraps a <code>fEventInputStream</code>, the reading twin of
 * {@link PrimitiveTypeOutputStream}: each read here takes back what the matching write there put out.
 * If you need to read your own custom data then access the underlying <code>fEventInputStream</code> via the 
 * {@link #getInputStream()} method.
 *
 */
public class PrimitiveTypeInputStream implements DataInput
{
    private final fEventInputStream myInputStream;

    /**
     * @param aIn The <code>fEventInputStream</code> to read from
     */
    public PrimitiveTypeInputStream(fEventInputStream aIn)
    {
        myInputStream = aIn;
    }

    public void readFully(byte[] aBytes) throws IOException
    {
        readFully(aBytes, 0, aBytes.length);
    }

    public void readFully(byte[] aBytes, int aOffset, int aLen) throws IOException
    {
        int done = 0;
        while (done < aLen)
        {
            int read = myInputStream.read(aBytes, aOffset + done, aLen - done);
            if (read <= 0)
            {
                throw new EOFException("Stream ended after " + done + " of " + aLen + " bytes");
            }
            done += read;
        }
    }

    public int skipBytes(int aCount) throws IOException
    {
        int skipped = 0;
        while (skipped < aCount && myInputStream.read() != -1)
        {
            skipped++;
        }
        return skipped;
    }

    public boolean readBoolean() throws IOException
    {
        return myInputStream.readBoolean();
    }

    public byte readByte() throws IOException
    {
        return myInputStream.readByte();
    }

    public int readUnsignedByte() throws IOException
    {
        return myInputStream.readByte() & 0xFF;
    }

    public short readShort() throws IOException
    {
        return myInputStream.readShort();
    }

    public int readUnsignedShort() throws IOException
    {
        return myInputStream.readShort() & 0xFFFF;
    }

    /**
     * Chars are written as ints by {@link PrimitiveTypeOutputStream#writeChar(int)}.
     */
    public char readChar() throws IOException
    {
        return (char) myInputStream.readInt();
    }

    public int readInt() throws IOException
    {
        return myInputStream.readInt();
    }

    public long readLong() throws IOException
    {
        return myInputStream.readLong();
    }

    public float readFloat() throws IOException
    {
        return myInputStream.readFloat();
    }

    public double readDouble() throws IOException
    {
        return myInputStream.readDouble();
    }

    /**
     * Reads a string written by writeBytes, writeChars or writeUTF, which all write a whole string.
     */
    public String readLine() throws IOException
    {
        return myInputStream.readString();
    }

    public String readUTF() throws IOException
    {
        return myInputStream.readString();
    }

    /**
     * Get the underlying <code>fEventInputStream</code> which this class is wrapping. This can be used to read
     * any of your own custom data that may not be supported by this class.
     * @return the <code>fEventInputStream</code> that this class is wrapping.
     */
    public InputStream getInputStream()
    {
        return myInputStream;
    }

}
