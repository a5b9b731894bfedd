/*
 * Reads primitives, strings and byte arrays from a chain of fPage objects set by setRecord. Reads
 * go through current, and checkBuffer steps to the next chained page, swapping it in, once current
 * is drained. A value that does not fit in what remains of a page is copied byte by byte across
 * pages by readComplete into the inherited myTempBuf. readNative then rebuilds it from big-endian
 * bytes. Length-prefixed strings and arrays are limited by myMaxBufferSize.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;

public class MappedInputStream extends fEventInputStream
{
  private fPage head;
  private fPage current;

  public MappedInputStream () throws IOException
  {
    super(null);
    // The default limit of Integer.MAX_VALUE lets any positive int length pass until
    // setMaxBufferSize lowers it; a limit of zero or less switches the length checks off.
    myMaxBufferSize = Integer.MAX_VALUE;
    head = current = null;
  }

  public InputStream getPrimitiveInputStream()
  {
    return null;
  }

  public void setMemoryExceptionHandler(fMemoryExceptionHandler aHandler)
  {
    myMemoryHandler = aHandler;
  }

  public void setMaxBufferSize(int aSize)
  {
    myMaxBufferSize = aSize;
  }

  public boolean isCanCompressBinary()
  {
    return false;
  }

  public void setRecord(fPage rec) throws IOException
  {
    // The record must not be null; its head page is swapped in and flipped before any read, and
    // reading restarts from that head.
    if(rec == null) throw new IOException("Null record set");
    head = rec; current = head;
    head.swapIn();
    head.flip();
    head.setAccessTime(fTimer.currentTimeMillis());
  }

  /**
   * Counts the bytes left across current and every page chained after it, not just the current
   * page; it returns 0 before any record is set.
   */
  public int available() throws IOException
  {
    int sum = 0;
    if(current != null)
    {
      sum += current.available();
      fPage chain = current.getChain();
      while(chain != null)
      {
        sum += chain.available();
        chain = chain.getChain();
      }
    }
    return sum;
  }

  public void close()
  {
    try
    {
      myMemoryManager.release(myTempBuf);
    }
    catch (Exception e)
    {
      fConstants.logger.debug("IO exception : " + e.getMessage());
      fConstants.logger.debug(e);
    }
  }
  
  /**
   * Moves on only when current is fully drained, and throws at the end of the chain. It returns
   * true when current alone holds required bytes, so with 3 bytes left a readInt gets false and
   * falls back to readNative.
   */
  private boolean checkBuffer(int required) throws IOException
  {
    if(current == null) throw new IOException("Record not initialised");
    if(current.available()==0)
    {
      fPage chain = current.getChain();
      if(chain != null)
      {
        current = chain;
        current.swapIn();
        current.setAccessTime(fTimer.currentTimeMillis());
      }
      else
      {
        throw new IOException("End of stream reached");
      }
    }
    if(current.available() >= required)
    {
      return true;
    }
    return false;
  }

  public boolean readBoolean() throws IOException
  {
    byte b = readByte();
    // Only the byte value 1 reads as true; any other byte reads as false.
    return (b==1);
  }

  public byte readByte() throws IOException
  {
    // A single byte needs no fallback; checkBuffer is called to step past a drained page or to
    // throw at the end of the chain.
    checkBuffer(1);
    byte c = current.getByte();
    return c;
  }

  public int read() throws IOException
  {
    // This returns -1 at the end of the data only once a record is set; with no record, readByte
    // throws "Record not initialised".
    if(current != null && available() == 0) return -1;
    return readByte() & 0xFF;
  }

  public int readInt() throws IOException
  {
    if(checkBuffer(4))
    {
      return current.getInt();
    }
    else
    {
      return (int) readNative(4);
    }
  }
	
  public short readShort() throws IOException
  {
    if(checkBuffer(2))
    {
      return current.getShort();
    }
    else
    {
      return (short) readNative(2);
    }
  }

  public long readLong() throws IOException
  {
    if(checkBuffer(8))
    {
      return current.getLong();
    }
    else
    {
      return readNative(8);
    }
  }

  public float readFloat() throws IOException
  {
    int temp;
    if(checkBuffer(4))
    {
      temp = current.getInt();
    }
    else
    {
      temp = (int) readNative(4);
    }
    return Float.intBitsToFloat( temp );
  }

  public double readDouble() throws IOException
  {
    long temp;
    if(checkBuffer(8))
    {
      temp = current.getLong();
    }
    else
    {
      temp = readNative(8);
    }
    return Double.longBitsToDouble( temp );
  }
  
  public void rollback(byte b)
  {
    byte[] tmp = new byte[1];
    tmp[0] = b;
    rollback(tmp);
  }

  public void rollback(byte[] data)
  {
  }

  public String readString() throws IOException
  {
    int len = readInt();
    if( (myMaxBufferSize > 0) && (len > myMaxBufferSize) )
    {
      fConstants.logger.error("IO : Input exceeded input buffer size");
      throw new IOException("IO : Input exceeded input buffer size");
    }
    // A length of zero or less yields an empty string, so a string written as null reads back as
    // "".
    if(len>0)
    {
      byte[] strbuf = myMemoryManager.allocateBuffer(len, myMemoryHandler);
      readComplete(strbuf,len);
      String s = fStringByteConverter.convert(strbuf);
      return s;
    }
    return "";
  }
  
  public byte[] readByteArray() throws IOException
  {
    int len = readInt();
    if( (myMaxBufferSize > 0) && (len > myMaxBufferSize) )
    {
      fConstants.logger.error("IO : Input exceeded input buffer size:" + myMaxBufferSize + " requested [" + len + "]");
      throw new IOException("IO : Input exceeded input buffer size");
    }
    if(len>0)
    {
      byte[] buf = myMemoryManager.allocateBuffer(len, myMemoryHandler);
      readComplete(buf,len);
      return buf;
    }
    // A length of zero or less returns the shared myZeroByte array instead of allocating one.
    return myZeroByte;
  }

  public fBaseEvent readEvent() throws IOException
  {
    throw new IOException("No factory to load fExternalable classes");
  }

  /**
   * Unlike InputStream.read, this fills the whole array or throws; it does not return a short
   * count or -1.
   */
  public int read(byte[] buf) throws IOException
  {
    readComplete(buf,buf.length);
    return buf.length;
  }

  public long getByteCount()
  {
    return 0L;
  }
  
  protected void readComplete(byte[] buff, int length) throws IOException
  {
    readComplete(buff,0,length);
  }

  /**
   * Copies what the current page holds, steps to the chained page, swapping it in, and recurses
   * for the rest. For example, 8 bytes with 3 left copies 3, moves on and reads 5. If the chain
   * ends first, current becomes null and the next checkBuffer throws "Record not initialised".
   */
  private void readComplete(byte[] buff, int offset, int length) throws IOException
  {
    if((myMaxBufferSize > 0) && (length > myMaxBufferSize))
    {
      throw new IOException("Exceeded maximum buffer size");
    }
    if(checkBuffer(length))
    {
      current.get(buff, offset, length);
    }
    else
    {
        // Read in as much as possible from the current page
        int avail = current.available();
        current.get(buff, offset, avail);

        current = current.getChain();
        if(current != null)
        {
          current.swapIn();
          current.setAccessTime(fTimer.currentTimeMillis());
        }
        readComplete(buff, offset + avail, length - avail);
    }
  }

  /**
   * Rebuilds the value from bytes most significant first, masking each byte with 0xFF so a
   * negative byte does not spread sign bits. For example, bytes FF FE give 65534, which
   * readShort's cast turns into -2. myTempBuf must hold at least count bytes.
   */
  public long readNative(int count) throws IOException
  {
    readComplete(myTempBuf,count);
    long total = 0;
    if(count==8)
    {
      total = ((long)(myTempBuf[0] & 0xFF)<<56);
      total = total | ((long)(myTempBuf[1] & 0xFF)<<48);
      total = total | ((long)(myTempBuf[2] & 0xFF)<<40);
      total = total | ((long)(myTempBuf[3] & 0xFF)<<32);
      total = total | ((long)(myTempBuf[4] & 0xFF)<<24);
      total = total | ((long)(myTempBuf[5] & 0xFF)<<16);
      total = total | ((long)(myTempBuf[6] & 0xFF)<<8);
      total = total | ((long)(myTempBuf[7] & 0xFF));
    }
    else if(count==4)
    {
      total = ((long)(myTempBuf[0] & 0xFF)<<24);
      total = total | ((long)(myTempBuf[1] & 0xFF)<<16);
      total = total | ((long)(myTempBuf[2] & 0xFF)<<8);
      total = total | ((long)(myTempBuf[3] & 0xFF));
    }
    else
    {
      total = ((long)(myTempBuf[0] & 0xFF)<<8);
      total = total | ((long)(myTempBuf[1] & 0xFF));
    }
    return total;
  }
}
