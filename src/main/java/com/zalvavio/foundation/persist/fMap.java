/*
 * Gives one fixed-size region of a file owned by fMapFileManager a stream-like read and write
 * interface with its own cursor. Every typed operation first checks that the region can hold the
 * bytes. Then, holding the manager's lock, it seeks the shared RandomAccessFile to the region
 * start plus the cursor, makes the matching RandomAccessFile call and advances the cursor by the
 * encoded width. The manager creates instances in allocate and reload and flags them on delete.
 * While reordering it may relocate them by swapping the file store and start pointer under the
 * same lock.
 */
package com.zalvavio.foundation.persist;

import java.io.IOException;

public class fMap 
{
    /**
     * Capacity of the region in bytes; checkOverrun keeps myOffset plus each operation's width at
     * or below this.
     */
    private final int mySize;
    /**
     * Lock object for all I/O, because every map of one manager shares its RandomAccessFile and
     * file position, so a seek and its transfer must happen as one step.
     */
    private final fMapFileManager myManager;
    /**
     * Cursor relative to the region start, not an absolute file position.
     */
    protected int myOffset = 0;
    /**
     * Set through delete by the manager; the reorder task skips maps with this flag.
     */
    protected boolean deleted = false;
    /**
     * May be replaced by the manager's moveMap, which is why each access reads it inside the lock.
     */
    protected fMapFileManager.fFileStore myFileStore;
    /**
     * File offset of the first data byte, just after the 5-byte header (a boolean allocated flag
     * and an int size) written by allocate.
     */
    protected long myFilePointer;

    public final void write(int elem) throws IOException
    {
        // The range check runs before the lock is taken, so an overrun throws without touching the
        // file or the cursor.
        checkOverrun(1);
        
        synchronized(myManager)
        {
            // Only the low eight bits of elem are written.
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.write(elem);
            myOffset++;
        }
    }
    public final void write(byte[] elem) throws IOException
    {
        write(elem, 0, elem.length);
    }
    public void write(byte[] elem, int off, int len) throws IOException
    {
        checkOverrun(len);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.write(elem, off, len);
            myOffset+=len;
        }
    }
    public final void writeInt(int i) throws IOException
    {
        checkOverrun(4);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeInt(i);
            myOffset+=4;
        }
    }
    public final void writeLong(long v) throws IOException
    {
        checkOverrun(8);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeLong(v);
            myOffset+=8;
        }
    }
    public final void writeShort(short s) throws IOException
    {
        checkOverrun(2);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeShort(s);
            myOffset+=2;
        }
    }
    public final void writeFloat(float f) throws IOException
    {
        checkOverrun(4);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeFloat(f);
            myOffset+=4;
        }
    }
    public final void writeBoolean(boolean b) throws IOException
    {
        checkOverrun(1);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeBoolean(b);
            myOffset+=1;
        }
    }
    public final void writeByte(int i) throws IOException
    {
        checkOverrun(1);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeByte(i);
            myOffset++;
        }
    }
    public final void writeChar(int i) throws IOException
    {
        checkOverrun(2);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeChar(i);
            myOffset+=2;
        }
    }
    public final void writeDouble(double v) throws IOException
    {
        checkOverrun(8);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeDouble(v);
            myOffset+=8;
        }
    }
    public final void writeBytes(String s) throws IOException
    {
        // writeBytes keeps only the low byte of each char, so the width is s.length() bytes.
        checkOverrun(s.length());
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeBytes(s);
            myOffset+=s.length();
        }
    }
    public final void writeChars(String s) throws IOException
    {
        // writeChars emits two bytes per char.
        checkOverrun(s.length()*2);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeChars(s);
            myOffset+=s.length()*2;
        }
    }
    public final void writeUTF(String s) throws IOException
    {
        // The width is the two-byte length prefix plus the encoded body; for example "aé€" needs 1
        // + 2 + 3 = 6 body bytes, so 8 in total.
        int utfLen = 2 + utfLength(s);
        checkOverrun(utfLen);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myFileStore.myFile.writeUTF(s);
            myOffset+=utfLen;
        }
    }
    public final int read() throws IOException
    {
        checkOverrun(1);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            // The seek has already fixed the position, so advancing the cursor before the read
            // does not change which byte is returned.
            myOffset++;
            return myFileStore.myFile.read();
        }
    }
    public final int read(byte[] b, int off, int len) throws IOException
    {
        checkOverrun(len);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            int n = myFileStore.myFile.read(b, off, len);
            // A result of -1 or 0 leaves the cursor unchanged; a short read advances it only by
            // the bytes actually read.
            if (n > 0)
                myOffset+=n;
            return n;
        }
    }
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }
    public final boolean readBoolean() throws IOException
    {
        checkOverrun(1);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset++;
            return myFileStore.myFile.readBoolean();
        }
    }
    public final byte readByte() throws IOException
    {
        checkOverrun(1);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset++;
            return myFileStore.myFile.readByte();
        }
    }
    public final int readUnsignedByte() throws IOException
    {
        checkOverrun(1);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset++;
            return myFileStore.myFile.readUnsignedByte();
        }
    }
    public final short readShort() throws IOException
    {
        checkOverrun(2);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset+=2;
            return myFileStore.myFile.readShort();
        }
    }
    public final int readUnsignedShort() throws IOException
    {
        checkOverrun(2);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset+=2;
            return myFileStore.myFile.readUnsignedShort();
        }
    }
    public final char readChar() throws IOException
    {
        checkOverrun(2);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset+=2;
            return myFileStore.myFile.readChar();
        }
    }
    public final int readInt() throws IOException
    {
        checkOverrun(4);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset+=4;
            return myFileStore.myFile.readInt();
        }
    }
    public final long readLong() throws IOException
    {
        checkOverrun(8);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset+=8;
            return myFileStore.myFile.readLong();
        }
    }
    public final float readFloat() throws IOException
    {
        checkOverrun(4);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset+=4;
            return myFileStore.myFile.readFloat();
        }
    }
    public final double readDouble() throws IOException
    {
        checkOverrun(8);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            myOffset+=8;
            return myFileStore.myFile.readDouble();
        }
    }
    public final String readUTF() throws IOException
    {
        // Only the length prefix is checked up front; the body length is known only after readUTF
        // returns, and the cursor then moves by prefix plus body using the same count as writeUTF.
        checkOverrun(2);
        synchronized(myManager)
        {
            myFileStore.myFile.seek(myFilePointer+myOffset);
            String s = myFileStore.myFile.readUTF();
            myOffset+=2 + utfLength(s);
            return s;
        }
    }
    /**
     * Counts bytes of the modified UTF-8 form that writeUTF produces: 0x0001 to 0x007F take one
     * byte, 0x0000 and 0x0080 to 0x07FF take two, anything above 0x07FF takes three, so a NUL char
     * counts as two.
     */
    private static int utfLength(String s)
    {
        int n = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                n += 1;
            else if (c > 0x07FF)
                n += 3;
            else
                n += 2;
        }
        return n;
    }
    /**
     * Returns the cursor within the region; getFilePointer gives the absolute start.
     */
    public long getMapPointer()
    {
        return myOffset;
    }
    /**
     * Rewinds only the cursor; moveMap relies on this to copy the whole region from offset zero.
     */
    public void reset()
    {
        myOffset = 0;
    }
    /**
     * Moves the cursor after the same range check as a read or write, without any file access or
     * lock.
     */
    public void skipBytes(int i) throws IOException
    {
        checkOverrun(i);
        myOffset+=i;
    }
    /**
     * Only flags the object; the manager's delete clears the header flag and zeros the bytes.
     */
    protected void delete()
    {
        deleted = true;
    }
    /**
     * Example: with mySize 16 and myOffset 12, writeInt passes (12 + 4 = 16) but writeLong throws
     * (12 + 8 = 20), leaving the cursor at 12.
     */
    protected void checkOverrun(int len) throws IOException
    {
        if (myOffset+len > mySize)
            throw new IOException("Exceeded allocation");
    }
    /**
     * The manager's delete seeks 5 bytes before this value to rewrite the allocated flag.
     */
    protected long getFilePointer()
    {
        return myFilePointer;
    }
    protected int getSize()
    {
        return mySize;
    }
    /**
     * Takes the manager's current file store at creation; the cursor starts at zero.
     */
    protected fMap(fMapFileManager manager, int size, long pointer)
    {
        mySize = size;
        myManager = manager;
        myFileStore = manager.myFileStore;
        myFilePointer = pointer;
    }
}
