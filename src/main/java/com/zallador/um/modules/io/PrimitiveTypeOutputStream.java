package com.zallador.um.modules.io;

import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * This is a <code>DataOutput</code> implementation which wraps a <code>fEventOutputStream</code>
 * This wraps all the calls onto a <code>fEventOutputStream</code> and write all the natively supported datatypes
 * If you need to write your own custom data then access the underlying <code>fEventOutputStream</code> via the 
 * {@link #getOutputStream()} method.
 *
 */
public class PrimitiveTypeOutputStream implements DataOutput
{
    private fEventOutputStream myOutputStream;

    /**
     * Constructor that takes an <code>OutputStream</code> as the input. This will wrap the <code>OutputStream</code>
     * inside a <code>fEventOutputStream</code> if this is not already a <code>fEventOutputStream</code>
     * @param aOut The <code>OutputStream</code> to wrap
     */
    public PrimitiveTypeOutputStream(OutputStream aOut)
    {
        if (aOut instanceof fEventOutputStream)
        {
            myOutputStream = (fEventOutputStream) aOut;
        }
        else
        {
            myOutputStream = new fEventOutputStream(aOut,null,false);
            myOutputStream.setContext(this);
        }
    }
    
    public void close() throws IOException
    {
        myOutputStream.close();
    }
    
    public void flush() throws IOException
    {
        myOutputStream.flush();
    }

    public void writeBoolean(boolean aValue) throws IOException
    {
        myOutputStream.writeBoolean(aValue);
    }

    public void writeByte(int aValue) throws IOException
    {
        myOutputStream.writeByte((byte)(aValue&0x000000FF));
    }

    public void writeShort(int aValue) throws IOException
    {
        myOutputStream.writeShort((short) (aValue&0x0000FFFF));
    }

    public void writeChar(int aValue) throws IOException
    {
        myOutputStream.writeInt(aValue);
    }

    public void writeInt(int aValue) throws IOException
    {
        myOutputStream.writeInt(aValue);
    }

    public void writeLong(long aValue) throws IOException
    {
        myOutputStream.writeLong(aValue);
    }

    public void writeFloat(float aValue) throws IOException
    {
        myOutputStream.writeFloat(aValue);
    }

    public void writeDouble(double aValue) throws IOException
    {
        myOutputStream.writeDouble(aValue);
    }

    public void writeBytes(String aValue) throws IOException
    {
        myOutputStream.writeString(aValue);
    }

    public void writeChars(String aValue) throws IOException
    {
        myOutputStream.writeString(aValue);
    }

    public void writeUTF(String aValue) throws IOException
    {
        myOutputStream.writeString(aValue);
    }

    public void write(int aInt) throws IOException
    {
        myOutputStream.write(aInt);
    }

    public void write(byte[] aBytes) throws IOException
    {
        myOutputStream.write(aBytes);
    }

    public void write(byte[] aBytes, int aOffset, int aLen) throws IOException
    {
        myOutputStream.write(aBytes,aOffset,aLen);
    }

    /**
     * Get the undernearth <code>fEventOutputStream</code> which this class is wrapping. This can be used to write out
     * any of your own custom data that may not be supported by this class.
     * @return the <code>fEventOutputStream</code> that this class is wrapping.
     */
    public OutputStream getOutputStream()
    {
        return myOutputStream;
    }

}
