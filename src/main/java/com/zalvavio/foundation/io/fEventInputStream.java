/*
 * Reads primitives, strings, byte arrays and events from a wrapped InputStream, decoding numbers
 * either as fixed-width native values or through a compressed decoding chosen by
 * canCompressBinary. Every read goes through readComplete or read(), which first drain a pushback
 * buffer filled by the rollback methods, so bytes handed back come out before new data from the
 * wrapped stream. readFullBuffer chooses between looping until a request is met, throwing
 * EOFException at end of stream, and accepting whatever one underlying read returns.
 * Length-prefixed reads are checked against myMaxBufferSize, and readEvent hands the whole stream
 * to the configured factory.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Implements an event input stream, this differs from a data input stream in that it can 
 *  load objects based on a message class id in an event.
 */
public class fEventInputStream extends InputStream
{
    /**
     * Shared by every instance and set once in the static block; it supplies the scratch buffer
     * and the string and array payload buffers.
     */
    protected static fMemoryManager myMemoryManager;
    /**
     * Empty array that readByteArray and readByteArrayNull return for empty payloads; every such
     * call gets this same instance.
     */
    protected final byte[] myZeroByte;
    /**
     * One-byte scratch filled by readByte and passed to the compressed decoder.
     */
    private final byte[] myTmpBinary;
    /**
     * Eight-byte scratch, wide enough for readNative(8); rollback(int) also borrows it as an
     * encoding area.
     */
    protected final byte[] myTempBuf;
    /**
     * When true, readInt, readShort, readLong, readFloat and readDouble use the compressed
     * decoding instead of fixed-width native values.
     */
    private boolean canCompressBinary;
    private final InputStream myInputStream;
    /**
     * Running total of bytes delivered through readComplete, including bytes taken from the
     * pushback buffer.
     */
    private long myByteCount;
    /**
     * True makes readComplete keep reading until the full length arrives and makes read() and
     * read(byte[]) go through it; false accepts one underlying read.
     */
    private boolean readFullBuffer;
    private fBaseEventFactory myFactory;
    /**
     * Upper bound on a single readComplete request or length prefix; zero or a negative value
     * turns the check off.
     */
    protected int myMaxBufferSize;
    protected fMemoryExceptionHandler myMemoryHandler;
    private Object myContext;
    /**
     * Bytes pushed back by rollback, consumed from index 0; null when nothing is pending.
     */
    private byte[] myRollbackByte;

    static
    {
        myMemoryManager = fMemoryManager.getInstance();
    }
    
    public fEventInputStream()
    {
        // No wrapped stream, a limit of 10000 bytes and native decoding.
        this(null, 10000, false);
    }
    
    public fEventInputStream(InputStream input)
    {
        this(input, 10000, false);
        
    }

    public fEventInputStream(InputStream input, int maxbuffersize)
    {
        this(input, maxbuffersize, false);
    }
    
    /**
     * Main constructor used by the public overloads; no factory is set, so readEvent fails until
     * setFactory is called.
     */
    public fEventInputStream(InputStream in, int maxbuffersize, boolean compress)
    {
        this.myZeroByte = new byte[0];
        this.myTmpBinary = new byte[1];
        this.readFullBuffer = true;
        this.myRollbackByte = null;
        this.myInputStream = in;
        this.myFactory = null;
        this.canCompressBinary = compress;
        this.myMemoryHandler = null;
        // The scratch buffer comes from the shared memory manager and is handed back in close.
        this.myTempBuf = myMemoryManager.allocateBuffer(8);
        setMaxBufferSize(maxbuffersize);
    }

    @Deprecated 
    public fEventInputStream(InputStream in, fBaseEventFactory fact) 
    {
       // Delegates to the int overload, so compression is taken from the factory.
       this(in, fact, 10000000);
    }
    
    @Deprecated 
    public fEventInputStream(InputStream in, fBaseEventFactory fact, final boolean binCompress)
    {
      this.myZeroByte = new byte[0];
      this.myTmpBinary = new byte[1];
      this.readFullBuffer = true;
      this.myRollbackByte = null;
      this.myInputStream = in;
      this.myFactory = fact;
      this.canCompressBinary = binCompress;
      this.myMemoryHandler = null;
      this.myTempBuf = myMemoryManager.allocateBuffer(8);
      setMaxBufferSize(10000000);
    }
    
    @Deprecated 
    public fEventInputStream(InputStream in, fBaseEventFactory fact, final int maxbuffersize)
    {
      this.myZeroByte = new byte[0];
      this.myTmpBinary = new byte[1];
      this.readFullBuffer = true;
      this.myRollbackByte = null;
      this.myInputStream = in;
      this.myFactory = fact;
      // Compression follows the factory here, so fact must not be null.
      this.canCompressBinary = fact.enableCompression();
      this.myMemoryHandler = null;
      this.myTempBuf = myMemoryManager.allocateBuffer(8);
      setMaxBufferSize(maxbuffersize);
    }
    
    public fEventInputStream(InputStream in, fBaseEventFactory fact, final int maxbuffersize, final boolean binCompress) 
    {
      this.myZeroByte = new byte[0];
      this.myTmpBinary = new byte[1];
      this.readFullBuffer = true;
      this.myRollbackByte = null;
      this.myInputStream = in;
      this.myFactory = fact;
      this.canCompressBinary = binCompress;
      this.myMemoryHandler = null;
      this.myTempBuf = myMemoryManager.allocateBuffer(8);
      setMaxBufferSize(maxbuffersize);
    }

    public Object getContext()
    {
        return this.myContext;
    }
    
    public void setContext(final Object context)
    {
        this.myContext = context;
    }
    
    public InputStream getPrimitiveInputStream()
    {
        return this.myInputStream;
    }
    
    public void setMemoryExceptionHandler(final fMemoryExceptionHandler handler)
    {
        this.myMemoryHandler = handler;
    }

    public void setMaxBufferSize(final int myMaxBufferSize) {
        this.myMaxBufferSize = myMaxBufferSize;
    }
    
    public boolean isReadFullBuffer() 
    {
        return this.readFullBuffer;
    }
    
    public void setReadFullBuffer(final boolean readFullBuffer) {
        this.readFullBuffer = readFullBuffer;
    }
    
    public boolean isCanCompressBinary() {
        return this.canCompressBinary;
    }
    
    public void setCanCompressBinary(final boolean canCompressBinary) {
        this.canCompressBinary = canCompressBinary;
    }
    
    public int available() throws IOException
    {
        // Pending pushback bytes are added to what the wrapped stream reports, since both can be
        // read next.
        return ((this.myRollbackByte == null) ? 0 : this.myRollbackByte.length) + this.myInputStream.available();
    }

    public void close()
    {
        try
        {
            if(this.myInputStream != null)
            {
                this.myInputStream.close();
            }
        }
        catch(Exception e)
        {
            fConstants.logger.debug("Failed to close InputStream=" + this.myInputStream + " - " + e);
        }
        // Runs even when closing the wrapped stream failed; that failure is only logged at debug
        // level and not rethrown.
        myMemoryManager.release(this.myTempBuf);
    }
    
    /**
     * Reads a boolean.
     * @return the boolean value.
     * @throws IOException - If an I/O exception occurs.
     */
    public boolean readBoolean() throws IOException
    {
        // Only a byte equal to 1 reads as true; any other value, such as 2 or -1, gives false.
        return (readByte() == 1);
    }

    /**
     * Reads a byte.
     * @return the eight-bit byte value.
     * @throws IOException - If an I/O exception occurs.
     */
    public byte readByte() throws IOException
    {
        // Goes through readComplete, so a pending pushback byte is returned first and, in
        // full-buffer mode, end of stream raises EOFException.
        readComplete(this.myTmpBinary, 1);
        return myTmpBinary[0];
    }
    
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        // Reads into a fresh len-sized array through read(byte[]) and copies the rv bytes obtained
        // to b at off.
        final byte[] temp = new byte[len];
        int rv = read(temp);
        
        // A negative count, which only the non-full mode can produce, becomes an IOException
        // instead of the usual -1.
        if(rv < 0)
        {
            throw new IOException("Stream closed");
        }
        
        System.arraycopy(temp, 0, b, off, rv);
        return rv; 
    }
    
    /**
     * Reads an unsigned eight-bit value.
     * @return the next byte of this input stream as an int from 0 to 255.
     * @throws IOException - If an I/O exception occurs.
     */
    public int read() throws IOException 
    {
        if (this.readFullBuffer)
        {
            return readByte() & 0xFF;
        }
      int toRead = 0;
      
      // Takes the first pending byte and copies the rest into a shorter array, dropping to null
      // after the last one; example: pending {5,6} returns 5 and leaves {6}.
      if(this.myRollbackByte != null)
      {
          toRead = this.myRollbackByte[0] & 0xFF;
          if(this.myRollbackByte.length > 1)
          {
              final byte[] tmp = new byte[this.myRollbackByte.length-1];
              System.arraycopy(this.myRollbackByte, 1, tmp, 0, tmp.length);
              this.myRollbackByte = tmp;
          }
          else
          {
              this.myRollbackByte = null;
          }
      }
      else
      {
          // Only with nothing pending does the wrapped stream supply the byte, returning -1 at its
          // end.
          toRead = this.myInputStream.read();
      }
      return toRead;
    }

    /**
     * Reads a 32-bit integer.
     * @return the integer value.
     * @throws IOException - If an I/O exception occurs.
     */
    public int readInt() throws IOException
    {
        if (this.canCompressBinary)
        {
            // The compressed value is decoded as a long and narrowed by the cast.
            return (int)readBinary();
        }
        return (int)readNative(4);
    }

    /**
     * Reads a 16-bit value.
     * @throws IOException - If an I/O exception occurs.
     */
    public short readShort() throws IOException
    {
        if (this.canCompressBinary)
        {
            return (short)readBinary();
        }
        // Two native bytes are decoded to a long and narrowed to short.
        return (short)readNative(2);
    }

    /**
     * Reads a long integer.
     * @return the long integer value.
     * @throws IOException - If an I/O exception occurs.
     */
    public long readLong() throws IOException
    {
        if (this.canCompressBinary)
        {
            return readBinary();
        }
        return readNative(8);
    }

    /**
     * Reads a single precision floating point number in IEEE32 format.
     * @return the float value.
     * @throws IOException - If an I/O exception occurs.
     */
    public float readFloat() throws IOException
    {
        if (this.canCompressBinary)
        {
            // Floats travel as their int bit pattern, so the compressed or native decoding applies
            // to the bits, not to the numeric value.
            return Float.intBitsToFloat((int)readBinary());
        }
        return Float.intBitsToFloat((int)readNative(4));
    }

    /**
     * Reads a double precision floating point number in IEEE64 format.
     * @return the double value.
     * @throws IOException - If an I/O exception occurs.
     */
    public double readDouble() throws IOException
    {
        if (this.canCompressBinary)
        {
            // Doubles travel as their long bit pattern, decoded like readLong.
            return Double.longBitsToDouble(readBinary());
        }
        return Double.longBitsToDouble(readNative(8));
    }

    /**
     * Pushes a byte back onto the stream so it is read next, ahead of any previously rolled back bytes.
     * @param incomingByte byte to rollback on stream.
     */
    public void rollback(final byte incomingByte)
    {
        final byte[] bytes = new byte[1];
        bytes[0] = incomingByte;
        rollback(bytes, 0, bytes.length);
    }
    
    /**
     * Pushes an array of bytes back onto the stream so they are read next, ahead of any previously rolled back bytes.
     * @param incomingByte bytes to rollback on stream.
     */
    public void rollback(final byte[] incomingByte)
    {
        rollback(incomingByte, 0, incomingByte.length);
    }
    
    /**
     * Pushes an array of bytes back onto the stream so they are read next, ahead of any previously rolled back bytes.
     * @param incomingByte bytes to rollback on stream.
     * @param offset position to start from in the byte array.
     * @param length number of bytes to read from the byte array.
     */
    public void rollback(final byte[] incomingByte, final int offset, final int length)
    {
        // With nothing pending the slice is copied as is; otherwise the new bytes go in front, so
        // pending {C} followed by rollback({A,B}) gives {A,B,C} and A is read next.
        if(this.myRollbackByte == null)
        {
            this.myRollbackByte = new byte[length];
            System.arraycopy(incomingByte, offset, this.myRollbackByte, 0, length);
            return;
        }
        final byte[] tmp = new byte[this.myRollbackByte.length+length];
        System.arraycopy(incomingByte, offset, tmp, 0, length);
        System.arraycopy(this.myRollbackByte, 0, tmp, length, this.myRollbackByte.length);
        this.myRollbackByte = tmp;
    }
    
    public void rollback(final int data)
    {
        byte[] rollbackData = null;
        // Takes the same branch readInt takes, so the pushed bytes are in the format the next
        // readInt expects under the current setting.
        if(isCanCompressBinary())
        {
            // myTempBuf is only borrowed; the len encoded bytes are copied out before readNative
            // can reuse it.
            final int len = fEventStreamConstants.encodeCompressed(data, this.myTempBuf);
            rollbackData = new byte[len];
            System.arraycopy(this.myTempBuf, 0, rollbackData, 0, len);
        }
        else
        {
            // Native form always uses 4 bytes, matching readNative(4) in readInt.
            rollbackData = new byte[4];
            fEventStreamConstants.encodeNative(data, 4, rollbackData);
        }
        rollback(rollbackData);
    }
    
    /**
     * Reads to a UTF string from the stream.
     * @return the UTF string.
     * @throws IOException - If an I/O exception occurs.
     */
    public String readString() throws IOException
    {
        // The length prefix is read with readInt and so follows the compression setting; zero or
        // any negative length yields an empty string.
        final int len = readInt();
        if (this.myMaxBufferSize > 0 && len > this.myMaxBufferSize)
        {
            // Oversized lengths are logged at error level before the read fails, and no payload
            // bytes are consumed.
            fConstants.logger.error("IO : Input exceeded input buffer size");
            throw new IOException("IO : Input exceeded input buffer size");
        }
        if(len > 0)
        {
            // The buffer is requested with this stream's memory exception handler, and
            // readComplete fills len bytes before conversion.
            final byte[] bytes = myMemoryManager.allocateBuffer(len, this.myMemoryHandler);
            readComplete(bytes, len);
            return fStringByteConverter.convert(bytes);
        }
        return "";
    }

    
    /**
     * Read an array of bytes from the stream. A null array is returned as an empty array.
     * @return array of bytes read from stream.
     * @throws IOException - If an I/O exception occurs.
     */
    public byte[] readByteArray() throws IOException
    {
        // Turns the -1 null marker into the shared empty array, so callers never get null.
        final byte[] rv = readByteArrayNull();
        if(rv == null)
        {
            return this.myZeroByte;
        }
        return rv;
    }
    
    /**
     * Read an array of bytes from the stream. A length of -1 yields a null byte array.
     * @return array of bytes read from stream.
     * @throws IOException - If an I/O exception occurs.
     */
    public byte[] readByteArrayNull() throws IOException
    {
        final int len = readInt();
        byte[] newData = null;
        if (this.myMaxBufferSize > 0 && len > this.myMaxBufferSize)
        {
            fConstants.logger.error("IO : Input exceeded input buffer size:" + this.myMaxBufferSize + " requested ["+len+"]");
            throw new IOException("IO : Input exceeded input buffer size");
        }
        // Positive lengths read that many bytes, -1 gives null, and zero or any other negative
        // length gives the shared empty array; example: -5 returns an empty array without reading
        // further.
        if(len > 0)
        {
            newData = myMemoryManager.allocateBuffer(len, this.myMemoryHandler);
            readComplete(newData, len);
        }
        else if(len == -1)
        {
            newData = null;
        }
        else
        {
            newData = this.myZeroByte;
        }
        return newData;
    }


    /**
     * Reads an fBaseEvent object from the stream this is dependent that the factory has previously been
     * passed to the constructor of this class. It may be that it is always important to specify this.
     * @throws IOException - If an I/O exception occurs.
     */
    public fBaseEvent readEvent() throws IOException
    {
        if (this.myFactory != null)
        {
            // The factory receives this stream and reads the event through it; without a factory
            // the call throws instead of returning null.
            return this.myFactory.read(this);
        }
        throw new IOException("No factory to load fExternalable classes");
    }

    public int read(final byte[] b) throws IOException
    {
        if (this.readFullBuffer)
        {
            // The whole array is always filled, so the count returned is always b.length.
            readComplete(b, b.length);
            return b.length;
        }
        int r = 0;
        int toread = b.length;
        // Pending bytes are served first; if any were copied the call returns only those, even
        // when fewer than b.length, and the wrapped stream is not touched; example: two pending
        // bytes and an eight-byte array return 2.
        if(this.myRollbackByte != null)
        {
            for(int x=0;x < this.myRollbackByte.length && r < toread;x++,r++)
            {
                b[r] = this.myRollbackByte[x];
            }
            if(r == this.myRollbackByte.length)
            {
                this.myRollbackByte = null;
            }
            else
            {
                final byte[] tmp = new byte[this.myRollbackByte.length-r];
                System.arraycopy(this.myRollbackByte, r, tmp, 0, tmp.length);
                this.myRollbackByte = tmp;
            }
        }
        if(r != 0)
        {
            return r;
        }
        
        // Reached only with nothing pending, so r is 0 and this is one read of up to b.length
        // bytes that may return fewer, or -1.
        return this.myInputStream.read(b,r,toread-r);
    }
    
    public long getByteCount()
    {
        return this.myByteCount;
    }
    

    protected void readComplete(final byte[] b, final int len) throws IOException
    {
        // The limit applies to the requested length even when part of it comes from pushback
        // bytes.
        if (this.myMaxBufferSize > 0 &&len > this.myMaxBufferSize)
        {
            throw new IOException("Exceeded maximum buffer size");
        }
        
        int r = 0;
        int toread = len;
        if(this.myRollbackByte != null)
        {
            // Copies pending bytes up to len; r then counts bytes already placed in b.
            for(int x=0;x < this.myRollbackByte.length && r < toread;x++,r++)
            {
                b[r] = this.myRollbackByte[x];
            }
            if(r == this.myRollbackByte.length)
            {
                this.myRollbackByte = null;
            }
            else
            {
                // When the request ends before the pending bytes do, the leftover tail stays
                // pending for the next read.
                final byte[] tmp = new byte[this.myRollbackByte.length-r];
                System.arraycopy(this.myRollbackByte, r, tmp, 0, tmp.length);
                this.myRollbackByte = tmp;
            }
        }
        if (this.readFullBuffer)
        {
            // Reads continue from offset r until len is reached; a -1 at any point ends with
            // EOFException, leaving earlier bytes in b.
            while (r < toread)
            {
                final int currRead = this.myInputStream.read(b, r, toread - r);
                if (currRead == -1)
                {
                    throw new EOFException("Socket Stream reach EOF");
                }
                r += currRead;
            }
        }
        else
        {
            final int currRead = this.myInputStream.read(b, r, toread - r);
            if (currRead == -1 && r == 0)
            {
                throw new EOFException("Socket Stream reach EOF");
            }
            if (currRead > 0)
            {
                r += currRead;
            }
        }
        // Adds pushback and wrapped-stream bytes alike to the running total.
        this.myByteCount += r;
    }
    
    
    /**
     * Reads a natively encoded value of the given number of bytes.
     * @param len number of bytes to read.
     * @return the decoded value.
     * @throws IOException - If an I/O exception occurs.
     */
    public long readNative(final int len) throws IOException
    {
        // len must be at most 8, the size of myTempBuf; callers narrow the decoded long
        // themselves.
        readComplete(this.myTempBuf, len);
        return fEventStreamConstants.decodeNative(len, this.myTempBuf);
    }
    
    private long readBinary() throws IOException
    {
        // Hands the decoder the one-byte scratch and this stream itself.
        return fEventStreamConstants.decodeCompressed(this.myTmpBinary, this);
    }

    public fBaseEventFactory getFactory()
    {
        return this.myFactory;
    }
    
    public void setFactory(final fBaseEventFactory factory)
    {
        this.myFactory = factory;
        // A non-null factory also sets the compression flag from the factory; passing null leaves
        // the current flag unchanged.
        if(this.myFactory != null)
        {
            setCanCompressBinary(this.myFactory.enableCompression());
        }
    }

    public long[] readLongArray() throws IOException
    {
        final int len = readInt();
        // Unlike readByteArrayNull, any negative length is rejected; each element is then read
        // with readLong, so the compression setting applies per element.
        if (len < 0 || (this.myMaxBufferSize > 0 && len > this.myMaxBufferSize))
        {
            fConstants.logger.error("IO : Input exceeded input buffer size:" + this.myMaxBufferSize + " requested ["+len+"]");
            throw new IOException("IO : Input exceeded input buffer size");
        }
        final long[] data = new long[len];
        
        for(int x=0;x < data.length;x++)
        {
            data[x] = readLong();
        }
        return data;
    }
    
    
}
