/*
 * Tests SortedVector, a sorted container of SortedObject elements, along with fCircularQueue and
 * Long2ObjectOpenAddressingHashMap. Item orders elements by a long key and compares equal to
 * another Item or to a boxed Number, so lookups such as find(40L) and remove(Long) match by key
 * alone. The of() helper builds a vector by repeated add, and keys() reads it back through
 * elementAt, so each test checks order by comparing against a sorted java.util list. Each test
 * builds its own containers and shares no state with the others.
 */
package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class SortedVectorTest {

    /** An element ordered by its key; also compares against a Long key */
    static final class Item implements SortedObject {
        /**
         * The only value used for ordering, equality and hashing.
         */
        final long key;
        /**
         * Counts the duplicates folded into this element by the handler set in the first test;
         * stays 0 everywhere else.
         */
        int merges = 0;

        Item(long key) {
            this.key = key;
        }

        /**
         * Any type other than Item must be a Number or the cast throws; equals checks for null
         * first because a null would reach the Number branch.
         */
        private static long keyOf(Object o) {
            return o instanceof Item ? ((Item) o).key : ((Number) o).longValue();
        }

        public boolean lessThan(Object o) { return key < keyOf(o); }
        public boolean lessThan(long id) { return key < id; }
        public boolean equals(long id) { return key == id; }
        @Override public boolean equals(Object o) { return o != null && key == keyOf(o); }
        /**
         * Hashes the key alone, matching equals between Items; an Item equals a Long with the same
         * key, but Long.equals never returns true for an Item, so that equality holds in one
         * direction only.
         */
        @Override public int hashCode() { return Long.hashCode(key); }
        @Override public String toString() { return "" + key; }
    }

    /**
     * Reads indexes 0 to size()-1, so the result is the stored order.
     */
    private static List<Long> keys(SortedVector<Item> v) {
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < v.size(); i++) out.add(v.elementAt(i).key);
        return out;
    }

    /**
     * Adds one key at a time so the vector places each itself; with no duplicate handler set, a
     * repeated key would throw.
     */
    private static SortedVector<Item> of(long... keys) throws Exception {
        SortedVector<Item> v = new SortedVector<>();
        for (long k : keys) v.add(new Item(k));
        return v;
    }

    @Test
    void addKeepsOrderAndDuplicatesGoToTheHandlerOrFail() throws Exception {
        // Twelve distinct keys in scrambled order; the expected list is the same keys ascending.
        SortedVector<Item> v = of(50, 10, 90, 30, 70, 20, 80, 60, 40, 0, 100, 55);
        assertEquals(List.of(0L, 10L, 20L, 30L, 40L, 50L, 55L, 60L, 70L, 80L, 90L, 100L), keys(v));

        // With no handler, a duplicate key is rejected with exactly this message.
        Exception e = assertThrows(Exception.class, () -> v.add(new Item(40)));
        assertEquals("Duplicates not allowed", e.getMessage());
        // The test expects a throw for key 5, which is smaller than the current last key 100.
        assertThrows(Exception.class, () -> v.insertAtEnd(new Item(5)));

        // Once a handler is set, a duplicate goes to it with the stored element first, and nothing
        // is inserted.
        v.setDuplicateHandler((existing, dup) -> ((Item) existing).merges++);
        v.add(new Item(40));
        // The size stays 12 and the stored 40 records one merge.
        assertEquals(12, v.size());
        assertEquals(1, v.find(40L).merges);
        // Keys 0 to 50 take indexes 0 to 5, so 55 is at index 6; an absent key gives -1.
        assertEquals(6, v.findIdx(55L));
        assertEquals(-1, v.findIdx(56L));
        // Removal by key returns the removed element, or null when no key matches.
        assertEquals(55L, v.remove(Long.valueOf(55)).key);
        assertNull(v.remove(56L));
        assertEquals(11, v.size());
    }

    @Test
    void pagedStoreSplitsAndRemovesAcrossPages() throws Exception {
        SortedVector<Item> v = new SortedVector<>(16);
        List<Long> all = new ArrayList<>();
        // Even keys 0 to 9998, which leaves odd values free for the later inserts 2001 and 9801.
        for (long k = 0; k < 5000; k++) all.add(k * 2);
        // A fixed seed of 7 gives a random insert order that is the same on every run.
        Collections.shuffle(all, new Random(7));
        for (long k : all) v.add(new Item(k));
        Collections.sort(all);
        assertEquals(all, keys(v));
        // 5000 is 2 x 2500, so it sits at index 2500 among the sorted even keys.
        assertEquals(2500, v.findIdx(5000L));

        v.removeBlock(1000, 3499);                   // inclusive end, spans several pages
        // The subList end is exclusive, so 3500 matches the inclusive 3499 given to removeBlock;
        // 2500 elements go and 2500 remain.
        all.subList(1000, 3500).clear();
        assertEquals(all, keys(v));
        // Shrinks the storage, so the adds below have to grow it again.
        v.trimToSize();
        v.add(new Item(2001));                       // splits a full page
        v.add(new Item(9801));                       // regrows the trimmed last page
        all.add(2001L);
        all.add(9801L);
        Collections.sort(all);
        assertEquals(all, keys(v));
        Object[] block = v.extractBlock(2499, 2600); // clamped at the end, and removed
        // After the two adds the size is 2502, so the clamped range covers indexes 2499 to 2501,
        // which is 3 elements ending with the largest key 9998.
        assertEquals(3, block.length);
        assertEquals(9998L, ((Item) block[2]).key);
        assertEquals(2499, v.size());
        // An int argument removes by position: index 0 holds key 0, and key 2 moves to the front.
        assertEquals(0L, v.remove(0).key);
        assertEquals(2L, v.elementAt(0).key);
    }

    @Test
    void nearestLookups() throws Exception {
        // Eight keys at indexes 0 to 7; 25 falls between 20 at index 1 and 30 at index 2, and the
        // misses give 8 (the size) or -1.
        SortedVector<Item> v = of(10, 20, 30, 40, 50, 60, 70, 80);
        assertEquals(2, v.findNextNearest(25));      // first key >= 25
        assertEquals(2, v.findNextNearest(30));
        assertEquals(8, v.findNextNearest(99));      // past the end
        assertEquals(1, v.findPreviousNearest(25));  // last key < 25
        assertEquals(1, v.findPreviousNearest(30));
        assertEquals(-1, v.findPreviousNearest(5));
        assertEquals(7, v.findPreviousNearest(99));
    }

    @Test
    void mergeMakesTheVectorMatchTheSource() throws Exception {
        // Target 1,2,3,5 against source 2,4,5,6: keys only in the source are reported as added,
        // keys only in the target as deleted, and shared keys go to merge with the source element
        // as the second argument.
        SortedVector<Item> v = of(1, 2, 3, 5);
        List<Long> added = new ArrayList<>(), deleted = new ArrayList<>(), merged = new ArrayList<>();
        v.merge(of(2, 4, 5, 6), new MergeManager() {
            public void added(SortedObject o) { added.add(((Item) o).key); }
            public void deleted(SortedObject o) { deleted.add(((Item) o).key); }
            public void merge(SortedObject a, SortedObject b) { merged.add(((Item) b).key); }
        });
        assertEquals(List.of(2L, 4L, 5L, 6L), keys(v));
        assertEquals(List.of(4L, 6L), added);
        assertEquals(List.of(1L, 3L), deleted);
        assertEquals(List.of(2L, 5L), merged);       // an added element is not merged with itself
        // toString lists the elements in order through Item.toString.
        assertEquals("[2, 4, 5, 6]", v.toString());
    }

    @Test
    void circularQueueWrapsAndHandlesAFullRing() {
        // The arguments are capacity, overwrite-when-full and grow-when-full; each of the three
        // queues here tests one setting.
        fCircularQueue<Integer> bounded = new fCircularQueue<>(3, false, false);
        assertTrue(bounded.put(1) && bounded.put(2) && bounded.put(3));
        assertFalse(bounded.put(4));                 // full: refused
        assertEquals(1, bounded.get());
        assertTrue(bounded.put(4));                  // wraps round
        assertTrue(bounded.contains(4));
        assertEquals(List.of(2, 3, 4), List.of(bounded.get(), bounded.get(), bounded.get()));
        // get on an empty queue returns null.
        assertNull(bounded.get());

        fCircularQueue<Integer> overwrite = new fCircularQueue<>(2, true, false);
        overwrite.put(1); overwrite.put(2); overwrite.put(3);
        assertEquals(2, overwrite.size());
        assertEquals(2, overwrite.get());            // oldest was dropped

        fCircularQueue<Integer> growing = new fCircularQueue<>(3, false, true);
        growing.put(1); growing.put(2); growing.get(); // head now mid-ring
        // Six puts on a ring of 3 that already holds one element force growth while the head is
        // off slot 0, and the drained order shows that growth keeps FIFO order.
        for (int i = 3; i <= 8; i++) assertTrue(growing.put(i));
        List<Integer> out = new ArrayList<>();
        // Drains until get returns null.
        for (Integer i; (i = growing.get()) != null; ) out.add(i);
        assertEquals(List.of(2, 3, 4, 5, 6, 7, 8), out);
    }

    @Test
    void longMapRemovesWithinProbeRunsAndRejectsDuplicates() throws Exception {
        // The keys are multiples of 1024, so they share their low ten bits; 2000 of them make the
        // map grow several times.
        Long2ObjectOpenAddressingHashMap<String> m = new Long2ObjectOpenAddressingHashMap<>();
        for (long k = 0; k < 2000; k++) m.put(k * 1024, "v" + k);   // grows several times
        // put on an existing key throws instead of replacing the value.
        assertThrows(Exception.class, () -> m.put(1024, "again"));
        // Removes k = 0, 3, ..., 1998, which is 667 keys, leaving 2000 - 667 = 1333.
        for (long k = 0; k < 2000; k += 3) assertEquals("v" + k, m.remove(k * 1024));
        assertEquals(1333, m.size());
        for (long k = 0; k < 2000; k++) assertEquals(k % 3 == 0 ? null : "v" + k, m.get(k * 1024));
        int n = 0;
        // Each value is "v"+k, so the key is rebuilt from the digits after the v and removed while
        // iterating; a count of 1333 shows every remaining entry was visited once even though
        // entries were removed during the walk.
        for (java.util.Iterator<String> it = m.iterator(); it.hasNext(); n++) m.remove(Long.parseLong(it.next().substring(1)) * 1024);
        assertEquals(1333, n);
        assertEquals(0, m.size());
    }
}
