package com.zalvavio.foundation.collections;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * <p>
 * An fVector that keeps its elements in a list of fixed size pages rather
 * than in one array, for large sorted stores.
 *
 * <p>
 * Inserting or removing shifts only the elements of one page; a full page is
 * split in two and an emptied page is dropped, so removing from the front
 * (the oldest entries of a store) costs no copy of the whole store. Each page
 * records the index of its first element, and an index is found by a binary
 * search over the pages.
 *
 * @param <T>
 *            the element type
 */
public class fPageArray<T> implements fVector<T> {

    /** The number of elements a page holds */
    static final int PAGE_SIZE = 1024;

    private static final class Page {
        Object[] items;
        int count;
        int start; // index of items[0] in the whole array

        Page(int capacity) {
            items = new Object[capacity];
        }
    }

    private final ArrayList<Page> myPages;
    private int mySize = 0;

    /**
     * @param initialCapacity
     *            the number of elements expected
     */
    public fPageArray(int initialCapacity) {
        myPages = new ArrayList<Page>(Math.max(1, initialCapacity / PAGE_SIZE + 1));
    }

    @Override
    public synchronized int size() {
        return mySize;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T elementAt(int idx) {
        checkIndex(idx, mySize);
        Page p = myPages.get(pageOf(idx));
        return (T) p.items[idx - p.start];
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T lastElement() {
        if (mySize == 0) {
            throw new NoSuchElementException();
        }
        Page p = myPages.get(myPages.size() - 1);
        return (T) p.items[p.count - 1];
    }

    @Override
    public synchronized void addElement(T obj) {
        Page last = myPages.isEmpty() ? null : myPages.get(myPages.size() - 1);
        if (last == null || last.count == last.items.length) {
            last = new Page(PAGE_SIZE);
            last.start = mySize;
            myPages.add(last);
        }
        last.items[last.count++] = obj;
        mySize++;
    }

    @Override
    public synchronized void insertElementAt(T obj, int idx) {
        checkIndex(idx, mySize + 1);
        if (idx == mySize) {
            addElement(obj);
            return;
        }
        int pi = pageOf(idx);
        Page p = myPages.get(pi);
        if (p.count == p.items.length) {
            split(pi);
            p = myPages.get(pi);
            if (idx - p.start > p.count) {
                pi++;
                p = myPages.get(pi);
            }
        }
        int off = idx - p.start;
        System.arraycopy(p.items, off, p.items, off + 1, p.count - off);
        p.items[off] = obj;
        p.count++;
        mySize++;
        renumber(pi + 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T remove(int idx) {
        checkIndex(idx, mySize);
        int pi = pageOf(idx);
        Page p = myPages.get(pi);
        int off = idx - p.start;
        T old = (T) p.items[off];
        System.arraycopy(p.items, off + 1, p.items, off, p.count - off - 1);
        p.items[--p.count] = null;
        mySize--;
        if (p.count == 0) {
            myPages.remove(pi);
        } else {
            pi++;
        }
        renumber(pi);
        return old;
    }

    @Override
    public synchronized void removeBlock(int start, int end) {
        int remaining = Math.min(end - start + 1, mySize - start);
        if (remaining <= 0) {
            return;
        }
        checkIndex(start, mySize);
        int pi = pageOf(start);
        int off = start - myPages.get(pi).start;
        while (remaining > 0) {
            Page p = myPages.get(pi);
            int n = Math.min(remaining, p.count - off);
            System.arraycopy(p.items, off + n, p.items, off, p.count - off - n);
            for (int x = p.count - n; x < p.count; x++) {
                p.items[x] = null;
            }
            p.count -= n;
            mySize -= n;
            remaining -= n;
            if (p.count == 0) {
                myPages.remove(pi);
            } else {
                pi++;
            }
            off = 0;
        }
        renumber(0);
    }

    @Override
    public synchronized void removeAllElements() {
        myPages.clear();
        mySize = 0;
    }

    @Override
    public synchronized Object[] extractBlock(int start, int end) {
        int count = Math.max(0, Math.min(end - start + 1, mySize - start));
        Object[] block = new Object[count];
        if (count == 0) {
            return block;
        }
        int pi = pageOf(start);
        int off = start - myPages.get(pi).start;
        int done = 0;
        while (done < count) {
            Page p = myPages.get(pi++);
            int n = Math.min(count - done, p.count - off);
            System.arraycopy(p.items, off, block, done, n);
            done += n;
            off = 0;
        }
        removeBlock(start, end);
        return block;
    }

    @Override
    public synchronized int indexOf(Object obj) {
        for (Page p : myPages) {
            for (int x = 0; x < p.count; x++) {
                if (obj == null ? p.items[x] == null : obj.equals(p.items[x])) {
                    return p.start + x;
                }
            }
        }
        return -1;
    }

    /**
     * Repacks the elements into full pages, the last page sized to what it
     * holds
     */
    @Override
    public synchronized void trimToSize() {
        ArrayList<Page> packed = new ArrayList<Page>(mySize / PAGE_SIZE + 1);
        Page cur = null;
        for (Page p : myPages) {
            for (int x = 0; x < p.count; x++) {
                if (cur == null || cur.count == cur.items.length) {
                    cur = new Page(Math.min(PAGE_SIZE, mySize - packed.size() * PAGE_SIZE));
                    cur.start = packed.size() * PAGE_SIZE;
                    packed.add(cur);
                }
                cur.items[cur.count++] = p.items[x];
            }
        }
        myPages.clear();
        myPages.addAll(packed);
        myPages.trimToSize();
    }

    /**
     * Makes room in a full page: a page cut short by trimToSize is given its
     * full size again, a full size page is split into two halves
     */
    private void split(int pi) {
        Page p = myPages.get(pi);
        if (p.items.length < PAGE_SIZE) {
            Object[] items = new Object[PAGE_SIZE];
            System.arraycopy(p.items, 0, items, 0, p.count);
            p.items = items;
            return;
        }
        Page next = new Page(PAGE_SIZE);
        int keep = p.count / 2;
        next.count = p.count - keep;
        System.arraycopy(p.items, keep, next.items, 0, next.count);
        for (int x = keep; x < p.count; x++) {
            p.items[x] = null;
        }
        p.count = keep;
        next.start = p.start + keep;
        myPages.add(pi + 1, next);
    }

    /**
     * Recomputes the start index of the pages from the given page on
     */
    private void renumber(int from) {
        int start = 0;
        if (from > 0 && from <= myPages.size()) {
            Page prev = myPages.get(from - 1);
            start = prev.start + prev.count;
        }
        for (int x = from; x < myPages.size(); x++) {
            Page p = myPages.get(x);
            p.start = start;
            start += p.count;
        }
    }

    /**
     * @return the index of the page holding element idx
     */
    private int pageOf(int idx) {
        int lo = 0;
        int hi = myPages.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (myPages.get(mid).start <= idx) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    private static void checkIndex(int idx, int limit) {
        if (idx < 0 || idx >= limit) {
            throw new ArrayIndexOutOfBoundsException(idx + " >= " + limit);
        }
    }
}
