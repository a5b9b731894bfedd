package com.zalvavio.foundation.collections.fast;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * <p>
 * A map from primitive long keys to objects, held in two parallel arrays with
 * open addressing (linear probing), so no entry objects or boxed keys are
 * made. The table is a power of two in size and doubles once it is three
 * quarters full; a removal shifts the following entries of its probe run back,
 * so no deleted markers are left behind.
 *
 * <p>
 * A key is mapped once: putting a key that is already present throws. Values
 * may not be null. Not thread safe.
 *
 * @param <V>
 *            the value type
 */
public class Long2ObjectOpenAddressingHashMap<V> {

    private static final int INITIAL_CAPACITY = 16;

    private long[] myKeys;
    private Object[] myValues; // null marks a free slot
    private int mySize = 0;
    private int myMask;

    public Long2ObjectOpenAddressingHashMap() {
        myKeys = new long[INITIAL_CAPACITY];
        myValues = new Object[INITIAL_CAPACITY];
        myMask = INITIAL_CAPACITY - 1;
    }

    /**
     * Maps a key to a value
     *
     * @param key
     *            the key
     * @param value
     *            the value, not null
     * @throws Exception
     *             if the key is already mapped
     */
    public void put(long key, V value) throws Exception {
        Objects.requireNonNull(value);
        int slot = slot(key);
        while (myValues[slot] != null) {
            if (myKeys[slot] == key) {
                throw new Exception("Duplicate key " + key);
            }
            slot = (slot + 1) & myMask;
        }
        myKeys[slot] = key;
        myValues[slot] = value;
        if (++mySize > (myValues.length * 3) / 4) {
            rehash(myValues.length * 2);
        }
    }

    /**
     * @param key
     *            the key
     * @return the value mapped to the key, or null
     */
    @SuppressWarnings("unchecked")
    public V get(long key) {
        int slot = find(key);
        return slot < 0 ? null : (V) myValues[slot];
    }

    /**
     * Removes a mapping
     *
     * @param key
     *            the key
     * @return the value that was mapped to the key, or null
     */
    @SuppressWarnings("unchecked")
    public V remove(long key) {
        int slot = find(key);
        if (slot < 0) {
            return null;
        }
        V old = (V) myValues[slot];
        mySize--;
        // shift back the entries of the probe run that follows the freed slot
        int free = slot;
        int next = (free + 1) & myMask;
        while (myValues[next] != null) {
            int home = slot(myKeys[next]);
            // move it if its home is not cyclically within (free, next]
            if (((next - home) & myMask) >= ((next - free) & myMask)) {
                myKeys[free] = myKeys[next];
                myValues[free] = myValues[next];
                free = next;
            }
            next = (next + 1) & myMask;
        }
        myValues[free] = null;
        return old;
    }

    /**
     * @return the number of mappings
     */
    public int size() {
        return mySize;
    }

    /**
     * Removes every mapping
     */
    public void clear() {
        Arrays.fill(myValues, null);
        mySize = 0;
    }

    /**
     * Iterates the values as they were when the iterator was made, so the map
     * may be changed while iterating
     *
     * @return an iterator over the values
     */
    @SuppressWarnings("unchecked")
    public Iterator<V> iterator() {
        final Object[] snapshot = new Object[mySize];
        int n = 0;
        for (Object value : myValues) {
            if (value != null) {
                snapshot[n++] = value;
            }
        }
        return new Iterator<V>() {
            private int myIndex = 0;

            @Override
            public boolean hasNext() {
                return myIndex < snapshot.length;
            }

            @Override
            public V next() {
                if (myIndex >= snapshot.length) {
                    throw new NoSuchElementException();
                }
                return (V) snapshot[myIndex++];
            }
        };
    }

    private int find(long key) {
        int slot = slot(key);
        while (myValues[slot] != null) {
            if (myKeys[slot] == key) {
                return slot;
            }
            slot = (slot + 1) & myMask;
        }
        return -1;
    }

    private int slot(long key) {
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32)) & myMask;
    }

    private void rehash(int capacity) {
        long[] keys = myKeys;
        Object[] values = myValues;
        myKeys = new long[capacity];
        myValues = new Object[capacity];
        myMask = capacity - 1;
        for (int x = 0; x < values.length; x++) {
            if (values[x] != null) {
                int slot = slot(keys[x]);
                while (myValues[slot] != null) {
                    slot = (slot + 1) & myMask;
                }
                myKeys[slot] = keys[x];
                myValues[slot] = values[x];
            }
        }
    }
}
