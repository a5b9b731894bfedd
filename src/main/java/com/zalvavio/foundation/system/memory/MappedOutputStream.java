/*
 * Serialises primitives, strings and byte arrays straight into a chain of pages from
 * fMemoryPageManager, with no staging buffer. The first write lazily allocates the head page. A
 * value that does not fit in the current page is split across it and a newly chained page.
 * Multi-byte values are first broken into big-endian bytes by writeNative. getRecord hands back
 * the head page and resets the stream for the next record.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

public class MappedOutputStream extends PagedOutputStream
{
  private final fMemoryPageManager myManager;
  private final byte[] workingBuf = new byte[8];

  private fPage head;
  private fPage current;
	
  public MappedOutputStream(fMemoryPageManager manager) throws IOException
  {
    super(null);
    myManager = manager;
    head = current = null;
  }

  /**
   * Returns the first page and detaches the stream, so the next write allocates a new head; it
   * returns null if nothing was written since the last reset.
   */
  public fPage getRecord()
  {
    fPage tmp = head;
    head = current = null;
    return tmp;
  }
	
  /**
   * Allocates the first page lazily and records it as head. It returns true when the current page
   * alone has room for term bytes: with 3 bytes left, a writeInt gets false and goes through
   * writeNative and split.
   */
  private boolean checkBuffer(int term) throws IOException
  {
    if(current == null)
    {
      current = myManager.allocate();
      current.setAccessTime(fTimer.currentTimeMillis());
      head = current;
    }
    return (current.available() >= term);
  }

  /**
   * Replaces current with the page myManager.chain returns for it and stamps its access time; head
   * keeps pointing at the first page.
   */
  private void link() throws IOException
  {
    current = myManager.chain(current);
    current.setAccessTime(fTimer.currentTimeMillis());
  }
	
  /**
   * For example, with 3 bytes left and a 4-byte value, 3 bytes fill the page, a new page is
   * chained and the last byte is written through write. A longer array recurses once per full
   * page.
   */
  private void split(byte[] buf,int offset,int length) throws IOException
  {
    int def = current.available();
    current.put(buf, offset, def);
    link();
    int remainder = length - def;
    if(remainder != 0)
    {
      write(buf,offset+def,remainder);
    }
  }

  public void writeBoolean(boolean aBoolean) throws IOException
  {
    if(aBoolean)
    {
      writeByte((byte) 1);
    }
    else
    {
      writeByte((byte) 0);
    }
  }

  public void write(int val) throws IOException
  {
    writeByte((byte) val);
  }

  public void writeByte(byte b) throws IOException
  {
    if(checkBuffer(1))
    {
      current.putByte(b);
    }
    else
    {
      // A single byte cannot be split, so a full page first gets a chained successor and the write
      // is retried there.
      link();
      writeByte(b);
    }
  }

  public void writeInt(int anInt) throws IOException
  {
    if(checkBuffer(4))
    {
      current.putInt(anInt);
    }
    else
    {
      writeNative(anInt,4);
    }
  }
	
  public void writeLong(long aLong) throws IOException
  {
    if(checkBuffer(8))
    {
      current.putLong(aLong);
    }
    else
    {
      writeNative(aLong,8);
    }
  }

  public void writeShort(short aShort) throws IOException
  {
    if(checkBuffer(2))
    {
      current.putShort(aShort);
    }
    else
    {
      writeNative(aShort,2);
    }
  }

  public void writeFloat(float aFloat) throws IOException
  {
    if(checkBuffer(4))
    {
      current.putFloat(aFloat);
    }
    else
    {
      writeNative(Float.floatToIntBits(aFloat), 4);
    }
  }

  public void writeDouble(double aDouble) throws IOException
  {
    if(checkBuffer(8))
    {
      current.putDouble(aDouble);
    }
    else
    {
      writeNative(Double.doubleToLongBits(aDouble), 8);
    }
  }

  public void writeString(String aString) throws IOException
  {
    if(aString == null)
    {
      writeInt(0);
    }
    else
    {
      byte[] toWrite = fStringByteConverter.convert(aString);
      writeByteArray(toWrite);
    }
  }

  /**
   * Writes an int length, then the bytes; a null array writes only length 0, which
   * MappedInputStream.readByteArray reads back as an empty array.
   */
  public void writeByteArray(byte[] aBArray) throws IOException
  {
    if(aBArray == null)
    {
      writeInt(0);
    }
    else
    {
      int len = aBArray.length;
      writeInt(len);
      if(checkBuffer(len))
      {
	current.put(aBArray);        
      }
      else
      {
	split(aBArray,0,aBArray.length);
      }
    }
  }
  
  public void write(byte[] buf) throws IOException
  {
    write(buf, 0, buf.length);
  }
  
  public void write(byte[] buf, int offset, int length) throws IOException
  {
    if(checkBuffer(length))
    {
      current.put(buf, offset, length);        
    }
    else
    {
      split(buf,offset,length);
    }
  }

  /**
   * Only forgets the page chain, since bytes already sit in pages; call getRecord first to keep
   * them.
   */
  public void flush() throws IOException
  {
    head = null; current = null;
  }

  public long getByteCount()
  {
    return super.getByteCount();
  }

  public void setByteCount(long byteCount) {}

  public void close() throws IOException
  {
    try
    {
      flush();
    }
    catch (Exception e)
    {
      fConstants.logger.warn(e);
    }
  }

  public void writeExternalable(fExternalable record) throws IOException
  {
    record.writeExternal(this);
  }
	
  /**
   * Emits the value most significant byte first; for example, the int 258 becomes 00 00 01 02,
   * which MappedInputStream.readNative rebuilds the same way.
   */
  private void writeNative(long val, int count) throws IOException
  {
    if(count==8)
    {
      workingBuf[0] = (byte) (val >>> 56);
      workingBuf[1] = (byte) (val >>> 48);
      workingBuf[2] = (byte) (val >>> 40);
      workingBuf[3] = (byte) (val >>> 32);
      workingBuf[4] = (byte) (val >>> 24);
      workingBuf[5] = (byte) (val >>> 16);
      workingBuf[6] = (byte) (val >>> 8);
      workingBuf[7] = (byte) val;
      write(workingBuf);
    }
    else if(count==4)
    {
      workingBuf[0] = (byte) (val >>> 24);
      workingBuf[1] = (byte) (val >>> 16);
      workingBuf[2] = (byte) (val >>> 8);
      workingBuf[3] = (byte) val;
      write(workingBuf, 0, 4);
    }
    else
    {
      workingBuf[0] = (byte) (val >>> 8);
      workingBuf[1] = (byte) val;
      write(workingBuf, 0, 2);
    }
  }
}
