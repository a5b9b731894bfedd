package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.logger.fLogLevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * A primitive long queue made of separate bitsets, each backed by a ByteBuffer.
 * <p>
 * Adding a value sets its bit, removing a value clears it. Bitsets are kept ordered by their start offset
 * and emptied bitsets are kept for reuse.
 */
public class PagedPrimitiveLongQueue implements PrimitiveLongQueue  {

	static final MapComparator sComparator = new MapComparator();
	static final long sEOB = -1L;  	
	/** All the Mapped byte sets */
	private final ArrayList<MappedBitSet> mappedBitSets;  	
	/** All the unused Mapped byte sets */
	protected final Queue<MappedBitSet> unUsedMappedBitSets;  
	
	/** Size in bytes of each bitset buffer */
	protected int  bufferSize;

	/** Number of bits in each bitset */
	protected int bitsPerBlock;		
	/** Number of set bits */
	protected int bitCount;
	
	public PagedPrimitiveLongQueue(int bPerBlock) {
		
		if (bPerBlock%64 != 0) {
			throw new IllegalArgumentException("bufferSize must be a multiple of 64 ="+bPerBlock);
		}
		mappedBitSets = new ArrayList<MappedBitSet>();
		unUsedMappedBitSets = new LinkedList<MappedBitSet>();
		
		this.bitsPerBlock = bPerBlock;
		this.bufferSize = this.bitsPerBlock/Constants.BITS_PER_BYTE;
		this.bitCount =0;			
	}
	
    /** 
     * Close this queue and clear out any resources 
     * @throws IOException
     */
	public void close() throws IOException {			
		while(!mappedBitSets.isEmpty()) {
			MappedBitSet set = mappedBitSets.remove(0);
			releaseBuffer(set);
		}
	}
    
    /**
     * The number of set bits in the queue
     * @return number of entries
     */
    public int size() {
        return this.bitCount;
    }
    
    /**
     * get all the bitsets
     * @return the list of bitsets
     */
    protected List<MappedBitSet> getMappedBitSets() {
    	return this.mappedBitSets;     	
    }
    
	/**
     * Go look at the backing mappedbuffers and recalcuate the size. 
     * @return the size
     */
    protected int calcSize() {
        int s = 0;
        for(MappedBitSet set : mappedBitSets) { 
        	s += set.bitSetCount();
        }
        this.bitCount = s;
        return s;      
	}

	public void delete() {
	}
	
	public long peek() {
		for (MappedBitSet bits : mappedBitSets) {
			long firstSet = bits.firstSet();
			if (firstSet != -1) {
				return firstSet;
			}
		}
		return -1L;
	}
	
	public boolean retainAll(PrimitiveLongQueue set) {
		if (!(set instanceof PagedPrimitiveLongQueue)) {
			throw new IllegalArgumentException("This method can only accept PagedPrimitiveLongQueue");
		}
		
		PagedPrimitiveLongQueue other = (PagedPrimitiveLongQueue)set;		
		boolean found = false;
		long preSize = calcSize();
		try {
			Iterator<MappedBitSet> it = this.getMappedBitSets().iterator();
			int idx = 0;
			while (it.hasNext()) {
				MappedBitSet bits = it.next();				
				long offset = bits.getStartOffset();
				found = false;
				while(idx < other.getMappedBitSets().size()) {
					MappedBitSet  inBit = other.getMappedBitSets().get(idx);					

					if (inBit.getStartOffset() == offset) {
						bits.and(inBit);					
						found = true;
						idx++;
						break;						
					} else if ( inBit.getStartOffset() > offset) {	
						break;
					} else {							
						idx++;
						continue;
					} 
				}
				if (!found) {	
					it.remove();
					releaseBuffer(bits);	
				} 	
			}		
		} catch (Exception e) {
			Constants.log(fLogLevel.FATAL,"Failed in retainAllInternal "+e);
			Constants.log(e);
		} finally {
			calcSize();
		}
		
		return preSize!=size();
	}
		
	public boolean addAll(PrimitiveLongQueue other) { 
		if (!(other instanceof PagedPrimitiveLongQueue)) { 
			throw new IllegalArgumentException("This method can only accept PagedPrimitiveLongQueue");
		}
		PagedPrimitiveLongQueue that = (PagedPrimitiveLongQueue)other;		  
		
		long preSize = calcSize();
		Iterator<MappedBitSet> it = that.getMappedBitSets().iterator();
		try {
			while(it.hasNext()) {
				MappedBitSet incomingBits = it.next();
				MappedBitSet set = findBitSet(incomingBits.getStartOffset(), true);
				set.or(incomingBits);
			}
		} catch(Exception e) { 
			Constants.log(fLogLevel.FATAL,"Failed in retainAllInternal "+e);
			Constants.log(e);
		} finally { 
			calcSize();
		}
		return preSize!= size();
	}

	/**
	 * Find the last set bit in the queue
	 * @return the last set bit
	 */
	public long last() {
		for (int i = mappedBitSets.size()-1; i >= 0; i--) {
			long lastSet = mappedBitSets.get(i).lastSet();
			if (lastSet != -1) {
				return lastSet;
			}
		}
		return -1;
	}
	
	/**
	 * Find the next bit set from the given offset
	 * @param offset
	 * @return the next from
	 */
	public long nextFrom(long offset) {
		if (offset <= -1) {			
			return peek();
		}
		
		// At the last bit of a block the search starts at the next block
		long searchStart = ((offset+1)%bitsPerBlock==0) ? offset+1 : offset; 
		
		int sIdx = 0;
		for (int i=0; i < mappedBitSets.size(); i++)  {
			MappedBitSet mappedBitSet = mappedBitSets.get(i);
			long tstart = mappedBitSet.getStartOffset();
			
			if (searchStart < tstart || searchStart < tstart+mappedBitSet.size()) { 
				sIdx = i; 
				break;
			}
		}
		
		for(MappedBitSet set :  mappedBitSets.subList(sIdx, mappedBitSets.size())) {			
			long offsetD = set.nextSet(offset);							
			if (offsetD!=-1) {				
				return offsetD;
			}
		}
		return -1;
	}
	/**
	 * retrives and remove the top of the queue
	 * @return head
	 * @throws NoSuchElementException
	 */
	public long remove() {
		long l = poll();
		if (l == sEOB) {
			throw new NoSuchElementException("Long Queue is empty");
		}
		return l;
	}
	
	/**
	 * Retrieves and remove the head off the queue or returns -1
	 * This operation always starts at the first bitset
	 * @return next set bit
	 */
	public long poll() {
		if (!mappedBitSets.isEmpty()) { 
			MappedBitSet bits = mappedBitSets.get(0);
			long firstSet = bits.firstSet();
			if (firstSet!=-1) {
				bits.clear(firstSet);
				bitCount--;	
				if (bits.isEmpty()) {
					resetBitSet(bits);			
					emptyBitSet(bits);
				}
				return firstSet;
			} else {
				resetBitSet(bits);				
				emptyBitSet(bits);
				return poll();
			}
		} 
		return sEOB;
	}


	/**
	 * Add a new value to the queue
	 * <pre>
	 * Basic algorithm is
	 * 		get the bitset for this offset, creating it if no bitset covers the offset
	 *      Set the bit
	 * </pre>
	 * @param value 
	 */
	public void add(long value) {			
		MappedBitSet set = findBitSet(value, true);
		if (!set.set(value)) {
			bitCount++;	
		}							
	}

	public boolean contains(long value) {
		boolean contains = false;
		MappedBitSet set = findBitSet(value, false);
		
		if (set!=null) {
			contains = set.isSet(value);
		}
		return contains;
	}

	public boolean clear(long value) {
		boolean found = false;
		if (!mappedBitSets.isEmpty()) {
			MappedBitSet set = findBitSet(value, false);
			if (set!=null) {
				found = set.isSet(value);
				if (found) { 
					set.clear(value);	
					bitCount--;
				}
				if (set.isEmpty() && mappedBitSets.size() > 1) {
					resetBitSet(set);			
					emptyBitSet(set);
				}
			}
		}
		return found;
	}

	private void clearAll() {
		
		while(!mappedBitSets.isEmpty()) {
			MappedBitSet set = mappedBitSets.remove(0);
			set.clearAll();	
			releaseBuffer(set);
		}							
		bitCount = 0;
	}	
		

	public PrimitiveLongIterator iterator() {		
		return new PrimitiveLongOrderedSetIterator(this);
	}
	
	public long[] toArray() {
		PrimitiveLongIterator it = this.iterator();
		long []result = new long[this.size()];
		int idx = 0;
		while(it.hasNext()) {
			result[idx] = it.next();
			idx++;
		}
		return result;
	}

	
//-------------------------------------------------------------------------------------------------------------------------------------------
// MappedBitSet management methods	
//-------------------------------------------------------------------------------------------------------------------------------------------

	
	protected  MappedBitSet findBitSet(Long offset, boolean create) {
		MappedBitSet set = null;
		for(MappedBitSet bits : mappedBitSets) {
			long tstart = bits.getStartOffset();			
			if (tstart<=offset && offset < tstart+bits.size()) {								
				return bits;
			}			
		}
		if (create) {			
			if (mappedBitSets.size()==1) {
				// If the first set is empty then lets just reset it.
				MappedBitSet old = mappedBitSets.get(0);
				if (old.isEmpty()) {
					resetBitSet(old);			
					emptyBitSet(old);
				}
			}
			
			set = create(offset);
			//-------------------------------
			// Fairly common that offsets are just increasing, no need to sort just append and return 
			boolean sort = false;
			if (mappedBitSets.size()>0) {
				sort = (mappedBitSets.get(mappedBitSets.size()-1).getStartOffset() > set.getStartOffset());
			}
			mappedBitSets.add(set);
			
			if (sort) { 
				mappedBitSets.sort(sComparator);
			}
		}
		return set;
	}

	private void resetBitSet(MappedBitSet set) {
		if (!set.isEmpty()) {
			bitCount -= set.bitSetCount();
		}
		mappedBitSets.remove(set);
	}
	
	protected MappedBitSet create(long offset) {	
		long start = ((offset/this.bitsPerBlock)*this.bitsPerBlock);
		
		MappedBitSet bitSet = null;		
		if (!unUsedMappedBitSets.isEmpty()) { 
			// Reuse a previously emptied bitset
			bitSet = unUsedMappedBitSets.poll();
			bitSet.setStartOffset(start);
		} else {
			bitSet = new MappedBitSet(start, -1, ByteBuffer.allocate(bufferSize));
		}		
		return bitSet;
			
	}

	protected void releaseBuffer(MappedBitSet buffer) {		 
		// Default implementation does nothing
	}


	protected void emptyBitSet(MappedBitSet bitSet) {
		// Keep at most 10 unused bitsets for reuse
		if (unUsedMappedBitSets.size()<10) { unUsedMappedBitSets.offer(bitSet); }		
	}

	public boolean isEmpty() { 		
		int idx=0;
		MappedBitSet bits = null;
		while(!mappedBitSets.isEmpty()) {
			bits = mappedBitSets.get(idx);
			if (bits.isEmpty()) {					
				resetBitSet(bits);								
				emptyBitSet(bits);
				continue;
			} else {						
				return false;
			}						
		}			
		return true;
	}
	
	@Override
	public void clear() { 
		clearAll();	
	}
	
	/**
	 * The iterator used for queue implementations which keeps the entries ordered
	 *
	 */
	public class PrimitiveLongOrderedSetIterator implements PrimitiveLongIterator {	
		private final Iterator<MappedBitSet> mappedBitSetIterator;
		private PrimitiveLongIterator currentItr;
		private long idx;
		public PrimitiveLongOrderedSetIterator(PagedPrimitiveLongQueue longSet) {			
			this.mappedBitSetIterator = longSet.getMappedBitSets().iterator();
			if (mappedBitSetIterator.hasNext()) {				
				this.currentItr = mappedBitSetIterator.next().getIterator();				
			} else {
				this.currentItr = null;
			}	
			idx = sEOB;
		}
		@Override
		public boolean hasNext() {
			
			if (currentItr!=null) {
				if (!currentItr.hasNext()) {
					
					if (mappedBitSetIterator.hasNext()) {
						currentItr = mappedBitSetIterator.next().getIterator();
						return hasNext();
					} else {
						currentItr = null;
						return false;
					}
				}else {
					return true;
				}							
				
			}
			return false;
		}

		@Override
		public long next() {
			if (currentItr == null || !currentItr.hasNext()) {						
				if (mappedBitSetIterator.hasNext()) {
					currentItr = mappedBitSetIterator.next().getIterator();						
				} else {
					throw new NoSuchElementException("Reached end of iterator");
				}
			}		
			idx = currentItr.next();
			return idx;
		}

		@Override
		public void remove() { 			
			if (idx!=sEOB) {
				currentItr.remove();
				PagedPrimitiveLongQueue.this.bitCount--;
			} else { 
				throw new IllegalStateException("No element to remove, since either next() has not been called or there are no more elements in the iterator");
			}
		}
		 
		
	}
	
	private static class  MapComparator  implements Comparator<MappedBitSet> {

		@Override
		public int compare(MappedBitSet o1, MappedBitSet o2) {
			return Long.compare(o1.getStartOffset(), o2.getStartOffset());
		}		
		
	}

}
