/*
 * Walks the set bits of one MappedBitSet, counting down from the set-bit count taken at
 * construction so hasNext needs no scan; remove clears the value last returned.
 */
package com.zalvavio.foundation.persist.bitset;

import java.util.NoSuchElementException;

public class PrimitiveMappedBitSetIterator implements PrimitiveLongIterator
{
    private final MappedBitSet current;
    private long currentValue;
    private int count;

    protected PrimitiveMappedBitSetIterator(MappedBitSet in)
    {
        current = in;
        count = current.bitSetCount();
        currentValue = -1l;
    }

    public boolean hasNext()
    {
         return count!=0;
    }

    public long next()
    {
        // Each call searches from the previous value, starting at -1; running out of set bits
        // throws NoSuchElementException.
        currentValue = current.nextSet(currentValue);
        if(currentValue!=-1l){
            count--;
            return currentValue;
        }
        throw new NoSuchElementException("Reached end of iterator");
    }

    public void remove()
    {
       if(currentValue!=-1)
       {
           if(current.isSet(currentValue))
               current.clear(currentValue);
           else
               throw new IllegalStateException("Element has already been cleared");
       }
       else
       {
           throw new IllegalStateException("No element to remove, since either next() has not been called or there are no more elements in the iterator");
       }
    }    
}
