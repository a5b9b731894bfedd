/*
 * Treats a ByteBuffer as an array of 64-bit words holding one bit per value, covering values from
 * startOffset up to startOffset plus size. Each bit operation turns a value into the byte position
 * of its word through getIndex, then into a bit inside that word by subtracting the word's first
 * value. Queries and updates read and write the buffer directly with absolute getLong and putLong.
 * Searches scan the words in order and stop at the first non-zero word. setStartOffset can move a
 * cleared set so it covers another range.
 */
package com.zalvavio.foundation.persist.bitset;

import static com.zalvavio.foundation.persist.bitset.Constants.BITS_PER_BYTE_POWER;
import static com.zalvavio.foundation.persist.bitset.Constants.BITS_PER_LONG_POWER;
import static com.zalvavio.foundation.persist.bitset.Constants.BYTES_PER_LONG_POWER;

import java.nio.ByteBuffer;

/**
 * The MappedBitSet is a bitset backed by a byte buffer. <br>
 * This class is used by the PagedPrimitiveLongQueue to represent a small window into the complete 
 * queue. It assumes no size and obtains its size from the size of the backing buffer. 
 */
public class MappedBitSet {	
	private final ByteBuffer mapSet;
	private final long filePos;
	private final int longCount;
	private final int size;
	
	/**
	 * Value held by bit 0 of word 0; it is not final so that a reused set can be moved to a new
	 * range.
	 */
	private long startOffset;
	
	MappedBitSet(long startOffset, long filePos, ByteBuffer map) {
		this.startOffset = startOffset;
		this.filePos = filePos;
		this.mapSet = map;	
		// Only whole 8-byte words count: capacity 16 gives longCount 2 and size 128 bits, and
		// capacity 20 also gives 2, so its last 4 bytes are never touched.
		this.longCount = (this.mapSet.capacity() >> BYTES_PER_LONG_POWER);
		this.size = longCount << BITS_PER_LONG_POWER;
	}
	
	/**
	 * Zeroes every word rather than letting go of the buffer.
	 */
	void close() {
		clearAll();			
	}

	long getFileOffset() {		
		return this.filePos;
	}

	int size() {
		return this.size;
	}

	void clearAll() {		
		for (int idx = 0 ; idx < longCount ; idx++) {
			mapSet.putLong( (idx << BYTES_PER_LONG_POWER), 0);
		}
	}

	void reset() {
		clearAll();
	}

	boolean isEmpty() {	
		long l = 0;
		for (int idx = 0 ; idx < longCount ; idx++) {
			l = mapSet.getLong( (idx << BYTES_PER_LONG_POWER));
			if (l != 0) return false;
		}		
		return true;
	}	
	
	PrimitiveLongIterator getIterator() {
		return new PrimitiveMappedBitSetIterator(this);
	}
	
	/**
	 * Both sets must have the same word count, or an Exception is thrown before any word changes;
	 * start offsets are not compared, so words are combined by position only.
	 */
	void or(MappedBitSet set) throws Exception {
		if (this.longCount != set.longCount) {
			throw new Exception("Bit Set Sizes are not the same, current "+this.longCount+" incoming "+set.longCount);
		}
		
		long incoming,current;
		int idx = 0;
		for (int idy = 0 ; idy < this.longCount ; idy++) {
			idx = (idy << BYTES_PER_LONG_POWER);
			incoming = set.mapSet.getLong(idx);
			current = this.mapSet.getLong(idx);			
			this.mapSet.putLong(idx, (incoming | current)); 
		}
		
	}
	
	void and(MappedBitSet set) throws Exception {
		if (this.longCount != set.longCount) {
			throw new Exception("Bit Set Sizes are not the same, current "+this.longCount+" incoming "+set.longCount);
		}
		
		long incoming,current;
		int idx = 0;
		for (int idy = 0 ; idy < this.longCount ; idy++) {
			idx = (idy << BYTES_PER_LONG_POWER);
			incoming = set.mapSet.getLong(idx);
			current = this.mapSet.getLong(idx);
			
			// A word is written back only when the AND drops at least one of its bits.
			if (current != (incoming & current)) {
				this.mapSet.putLong(idx, (incoming & current)); 				
			}
		}
	}
	
	
	long lastSet() {		
		long value = 0;
		int current = 0;
		for (int idx = longCount-1 ;idx >=0 ; idx--) {
			value = mapSet.getLong( (idx << BYTES_PER_LONG_POWER) );			
			if (value !=0 ) {
				current = getLastBitSet(value);
				// With startOffset 128 and word 1 as the highest non-zero word, top bit 5, the
				// result is 128 + 64 + 5 = 197; -1 means no bit is set.
				return startOffset + (((long)idx << BITS_PER_LONG_POWER))+current;
			}
		}

		return -1;
	}
	
	long firstSet() {
		long value = 0;
		int current = 0;
		for (int idx = 0 ; idx < longCount ; idx++) {
			value = mapSet.getLong((idx << BYTES_PER_LONG_POWER));
			if (value !=0 ) {
				current = getFirstBitSet(value);
				return startOffset + ((  ((long)idx << BITS_PER_LONG_POWER))+current);
			}
		}
		return -1;
	}
	
	/**
	 * Returns the lowest set value strictly greater than offset, or -1. An offset below
	 * startOffset starts the scan at word 0. In the first word, bits at or below offset are
	 * removed from a local copy one at a time; with startOffset 0, bits 3 and 9 set and offset 3,
	 * bit 3 is skipped and 9 is returned.
	 */
	long nextSet(long offset) {
		if (offset == -1 ) return firstSet();
		int lidx = (int)((Math.max(offset, startOffset) - startOffset) >> BITS_PER_LONG_POWER);
		long current = 0;		
		int bidx = 0;
		long value = 0;
		
		for(int idx = lidx; idx < longCount; idx++) {
			value = mapSet.getLong((idx << BYTES_PER_LONG_POWER));					
			
			if (value !=0 ) {
				bidx = getFirstBitSet(value);
				while (bidx <=63 && bidx != -1) {						
					current = startOffset + ( (((long)idx << BITS_PER_LONG_POWER))+bidx);
					if ( current > offset ) return current;
					value = value & ~(1L << bidx);
					bidx = getFirstBitSet(value);
				}				
			}
		}
		return -1;
	}

	

	/**
	 * Returns whether the bit was already set, so a caller can count only new values. offset must
	 * lie in this set's range. idx is a byte position, so idx << 3 is the first value of that
	 * word: for startOffset 0 and offset 70, idx is 8, the word starts at 64 and the mask is 1L <<
	 * 6.
	 */
	public boolean set(long offset) {
		int idx = getIndex(offset);
		long currentValue = mapSet.getLong(idx);
		long t = currentValue;
		long bitMask = 1L << (int)(offset - (startOffset+( ((long)idx << BITS_PER_BYTE_POWER))) );
		currentValue = currentValue | bitMask;
		mapSet.putLong(idx, currentValue );							
		return (t & bitMask) != 0L;
	}
	
	boolean isSet(long offset)  {
		int idx = getIndex(offset);
		long currentValue = mapSet.getLong(idx);		
		long bitMask = 1L << (int)(offset - (startOffset+( ((long)idx << BITS_PER_BYTE_POWER))) );
		currentValue = currentValue & bitMask;
		return currentValue != 0;				
	}

	public  void clear(long offset) {
		int idx = getIndex(offset);
		long currentValue = mapSet.getLong(idx);		
		long bitMask = 1L << (int)(offset - (startOffset+( ((long)idx << BITS_PER_BYTE_POWER))) );
		currentValue = currentValue & ~bitMask;
		mapSet.putLong(idx,currentValue);
	}
		
	/**
	 * Offset 70 with startOffset 0 lies in word 1, whose bytes start at position 8; an offset
	 * below startOffset gives a negative position, which the buffer rejects with
	 * IndexOutOfBoundsException.
	 */
	private int getIndex(long offset) {		
		int firstLongIndex =  (int) ((offset - startOffset) >> BITS_PER_LONG_POWER); // 6 == log2(64);
		int firstByteIndex = firstLongIndex << BYTES_PER_LONG_POWER; // 3 == log2(8)
		return firstByteIndex; 
	}

	
	// Position of the lowest set bit, or -1 if none is set
	
   private int  getFirstBitSet(long valueIn) {
    	// Long.lowestOneBit leaves a single bit, and counting right shifts until it is zero gives
    	// its position, so 0b1000 gives 3. For bit 63 the signed shift keeps the sign bit, so the
    	// value never reaches zero and the found < 63 bound ends the loop at 63. Zero input
    	// returns -1.
    	long value = Long.lowestOneBit(valueIn);
		
		int found = -1;
		
		while (value != 0L && found < 63) { 			
			found++;
			value = value >> 1;		
		}
		return found;		
	}
   
   /**
    * Same counting on the highest set bit, so any negative input returns 63.
    */
   private int  getLastBitSet(long valueIn) {
    	long value = Long.highestOneBit(valueIn);
		
		int found = -1;
		
		while (value != 0L && found < 63) { 			
			found++;
			value = value >> 1;		
		}
		return found;		
	}

   
  	/**
  	 * Long.bitCount per word; PagedPrimitiveLongQueue sums these results to rebuild its count.
  	 */
  	int bitSetCount() {
        int wordsInUse = this.longCount;
        int sum = 0;
        long value = 0;
         for (int i = 0; i < wordsInUse; i++) { 
            value =  mapSet.getLong( (i << BYTES_PER_LONG_POWER) );
        	sum += Long.bitCount(value);
        }
        return sum;
    }

	long getStartOffset() {		
		return startOffset;
	}
	
	void setStartOffset(long offset) {
		this.startOffset = offset;
	}
	
	public ByteBuffer getBuffer() {
		return mapSet;
	}
	@Override
	public String toString() {  
		StringBuilder builder = new StringBuilder("Start:");
		builder.append(this.startOffset);
		builder.append(" BitSize:");
		builder.append(this.size());
		builder.append(" Buffer:");
		builder.append(this.mapSet);
		builder.append("\n");
				
		// Long.toBinaryString drops leading zeros, so each row is only as long as its highest set
		// bit and a zero word prints as 0.
		for (int i = 0; i < this.longCount; i++) { 
            builder.append("\t");
            builder.append(i);
            builder.append("> ");
            builder.append(Long.toBinaryString(mapSet.getLong( i << BYTES_PER_LONG_POWER )));
            builder.append("\n");
        }

		return builder.toString();
	}
	
	/**
	 * Words come out in buffer order, the order unpack writes them back in.
	 */
	public long[]  pack() { 		
		long []l = new long[this.longCount];
		for (int i = 0; i < this.longCount; i++) { 			
            l[i] = mapSet.getLong(i << BYTES_PER_LONG_POWER);             
        }
		return l;
	}

	/**
	 * Writes data.length words from position 0, and words past that keep their old values. An
	 * array longer than longCount makes the buffer throw once a put passes its capacity, after the
	 * earlier words have been written.
	 */
	public void unpack(long []data)  { 
		for (int i = 0; i < data.length; i++) { 			
            mapSet.putLong(i << BYTES_PER_LONG_POWER, data[i]);            
        }
	}
	
	
	

}
