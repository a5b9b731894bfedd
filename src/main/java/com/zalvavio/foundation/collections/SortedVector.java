package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.fConstants;

import java.util.Enumeration;

/**
 * <p>
 * SortedVector keeps SortedObject elements in ascending order on top of an
 * fVector.
 * 
 * <p>
 * Lookups use binary searching, switching to a linear scan once the searched
 * range holds fewer than 5 elements. Above 10 elements the first and last
 * elements are checked before searching.
 */
public class SortedVector<T extends SortedObject> {
    private final fVector<T> myVector;
    private fDuplicateHandler myDuplicateHandler = null;

    /**
     * Empty constructor
     */
    public SortedVector() {
        myVector = new Vector<T>();
    }

    /**
     * Constructor with set Vector initial capacity
     * 
     * @param initialCapacity
     *            defines the initial capacity of the vector
     */
    public SortedVector(int initialCapacity) {
        myVector = new fPageArray<T>(initialCapacity);
    }

    /**
     * Global constructor assigns the inner vector
     *
     * @param vec
     *            the vector holding the elements
     */
    public SortedVector(fVector<T> vec) {
        myVector = vec;
    }

    /**
     * Gets the current duplicate handler
     * 
     * @return the current duplicate handler
     */
    public fDuplicateHandler getDuplicateHandler() {
        return myDuplicateHandler;
    }

    /**
     * Sets the current duplicate handler to use
     * 
     * @param aHandler
     *            the duplicate handler to use
     */
    public void setDuplicateHandler(fDuplicateHandler aHandler) {
        myDuplicateHandler = aHandler;
    }

    /**
     * Returns all the elements of this collection
     * 
     * @return an enumeration of all the elements in the collection
     */
    public Enumeration<T> elements() {
        return new fVectorEnumeration<T>(myVector);
    }

    /**
     * Returns the index of the object
     * 
     * @param obj
     *            to get the index of
     */
    public int indexOf(Object obj) {
        return myVector.indexOf(obj);
    }

    /**
     * Trims the vector capacity back to the size of the vector
     */
    public synchronized void trimToSize() {
        myVector.trimToSize();
    }

    /**
     * Adds the element at its sorted index. A duplicate is passed to the
     * duplicate handler if one is set, otherwise an exception is thrown
     * 
     * @param o
     *            the object to add
     * @exception Exception
     *                if there is a duplicate and no duplicate handler
     */
    public synchronized void add(T o) throws Exception {
        if (size() > 0) {
            if (myVector.lastElement().lessThan(o)) {
                insertAtEnd(o);
                return;
            } else if (o.lessThan(elementAt(0))) {
                myVector.insertElementAt(o, 0);
                return;
            }

        }
        int x = insertIndex(o);

        if (x >= 0) {
            myVector.insertElementAt(o, x);
        }

    }

    /**
     * Inserts the specified element at the end of the list of elements in the
     * collection. It is the responsibility of the caller to ensure that no
     * duplicates are inserted
     * 
     * @param o
     *            the element to add
     */
    public synchronized void insertAtEnd(T o) throws Exception {
        insertAtEnd(o, true);
    }

    /**
     * Inserts the specified element at the end of the list of elements in the
     * collection. It is the responsibility of the caller to ensure that no
     * duplicates are inserted
     * 
     * @param o
     *            the element to add
     * @param checkOrder
     *            if element order should be checked
     */
    public synchronized void insertAtEnd(T o, boolean checkOrder) throws Exception {
        if (checkOrder == false || myVector.size() == 0) {
            myVector.addElement(o);
            return;
        }
        if (myVector.lastElement().lessThan(o)) {
            myVector.addElement(o);
            return;
        }
        throw new Exception("Elements not in order");
    }

    /**
     * Removes a range of elements from the underlying collection
     * 
     * @param start
     *            index to start from
     * @param end
     *            index of the last element to remove
     */
    public synchronized void removeBlock(int start, int end) {
        myVector.removeBlock(start, end);
    }

    /**
     * Find retrieves an fEntry from the collection that matches obj and does
     * not remove it
     * 
     * @param obj
     *            the object used
     * @return the entry or null if not found.
     */
    public synchronized T find(Object obj) {
        return get(obj);
    }

    /**
     * Find the fEntry with the specified lookupid and does not remove it
     * 
     * @param idx
     *            the id used
     * @return the entry or null if not found.
     */
    public synchronized T find(long idx) {
        return get(idx);
    }

    /**
     * Find the fEntry index with the specified id and does not remove it
     * 
     * @param idx
     *            the id used
     * @return the entry or -1 if not found.
     */
    public synchronized int findIdx(long idx) {
        return findIndex(idx);
    }

    /**
     * Find the fEntry index of the specified object and does not remove it
     * 
     * @param obj
     *            the object used
     * @return the entry or -1 if not found.
     */
    public synchronized int findIdx(Object obj) {
        return findIndex(obj);
    }

    /**
     * Gets the entry matching the object specified. The object could be of any
     * type
     * 
     * @param obj
     *            the object used
     * @return the entry at that position or null if not found
     */
    public synchronized T get(Object obj) {
        int x = findIndex(obj);
        if (x != -1) {
            return myVector.elementAt(x);
        }
        return null;
    }

    /**
     * Gets the entry for the specified ID
     * 
     * @param idx
     *            the ID
     * @return the entry at that position or null if not found
     */
    public synchronized T get(long idx) {
        int x = findIndex(idx);
        if (x != -1) {
            return myVector.elementAt(x);
        }
        return null;
    }

    /**
     * removes an entry from the collection at the specified index. returns the
     * removed entry
     * 
     * @param idx the index of the element to remove.
     * @return the removed entry
     */
    public synchronized T remove(int idx) {
        return myVector.remove(idx);
    }

    /**
     * Removes an entry from the collection that matches obj
     * 
     * @param obj
     *            the object used
     * @return the removed entry or null if not found
     */
    public synchronized T remove(Object obj) {
        int x = findIndex(obj);
        if (x != -1) {
            return remove(x);
        }
        return null;
    }

    /**
     * Removes an entry from the collection that has the specified id
     * 
     * @param idx
     *            the id of the element to be removed
     * @return the removed entry or null if not found
     */
    public synchronized T remove(long idx) {
        int x = findIndex(idx);
        if (x != -1) {
            return remove(x);
        }
        return null;
    }

    /**
     * Empties the collection of all elements
     */
    public synchronized void removeAllElements() {
        myVector.removeAllElements();
    }

    /**
     * Returns the entry in the collection at index idx
     * 
     * @param idx
     *            the index
     * @return the entry at that index
     */
    public synchronized T elementAt(int idx) {
        return myVector.elementAt(idx);
    }

    /** size returns the current size of the collection */
    public synchronized int size() {
        return myVector.size();
    }

    /**
     * extractBlock removes and returns to the user the block of entry objects
     * from index start to index end inclusive.
     * 
     * @param start
     *            the starting position
     * @param end
     *            index of the last entry to extract
     * @return object array of extracted entries
     */
    public synchronized Object[] extractBlock(int start, int end) {
        return myVector.extractBlock(start, end);
    }

    /**
     * Finds the index at which the element should be inserted. A duplicate is
     * passed to the duplicate handler if one is set, otherwise an exception is
     * thrown
     * 
     * @param aElement
     *            the element to add
     * @return the index for the new element, or -1 if it was merged
     * @exception Exception
     *                duplicate elements exception
     */
    private int insertIndex(T aElement) throws Exception {

        int x = 0; // This is the index that we will be returning

        if (myVector.size() > 1) {
            x = indexLookup(aElement, 0, myVector.size());
        } else if (myVector.size() == 1) {
            T sobj = myVector.elementAt(0);
            if (compare(sobj, aElement) == 0) {
                if (myDuplicateHandler != null) {
                    myDuplicateHandler.merge(sobj, aElement);
                    return -1; // merged into the existing object
                }
                throw new Exception("Duplicates not allowed");
            }
        }
        return x;
    }

    /**
     * Find the index of the next nearest to the specified number
     * 
     * @param aNewTime
     *            the time used fro lookup
     * @return the index of the next nearest
     */
    public int findNextNearest(long aNewTime) throws Exception {
        int x = 0;

        if (myVector.size() > 1) {
            x = nearestNextLookup(aNewTime, 0, myVector.size());
        }
        return x;
    }

    /**
     * The method to do next nearest lookups
     * 
     * @param aNewTime
     *            the time to set
     * @param aStart
     *            the start index
     * @param aEnd
     *            the end index
     * @return the index of the object that is the next nearest to the time
     */
    private int nearestNextLookup(long aNewTime, int aStart, int aEnd) throws Exception {
        // The best search strategy for small vectors
        if ((aEnd - aStart) < 5) {
            for (int x = aStart; x < aEnd; x++) {
                if (compare(myVector.elementAt(x), aNewTime) != -1) {
                    return x;
                }
            }
            return aEnd;
        }
        int y = (((aEnd - aStart) / 2) + aStart);

        // Get the element for testing
        int test = compare(myVector.elementAt(y), aNewTime);

        if (test == -1) {
            return nearestNextLookup(aNewTime, y, aEnd);
        } else if (test == 0) {
            // We are looking for the next largest
            return y;
        } else {
            return nearestNextLookup(aNewTime, aStart, y);
        }
    }

    /**
     * This function merges a copy of another vector into this one. It assumes
     * the vectors have the same element classes
     * 
     * @param vec
     *            the zalvavio.foundation collection to merge
     */
    public void merge(SortedVector<T> vec) {
        merge(vec, null);
    }

    /**
     * This function merges a copy of another vector into this one. It assumes
     * the vectors have the same element classes and calls a mergeManager after
     * adding the elements
     * 
     * @param vec
     *            the zalvavio.foundation collection to merge
     * @param merge
     *            a merge manager that will be updated
     */
    public void merge(SortedVector<T> vec, MergeManager merge) {
        SortedObject[] svec;
        synchronized (vec) {
            svec = new SortedObject[vec.size()];
            for (int x = 0; x != svec.length; x++) {
                svec[x] = vec.elementAt(x);
            }
        }
        merge(svec, merge);
    }

    /**
     * Makes this vector match the supplied sorted objects: matching entries
     * are merged, entries missing from memOb are removed and new entries are
     * added.
     * 
     * @param memOb
     *            the array of memory objects to merge
     * @param aMerger a merge manager that will be updated
     */
    private synchronized void merge(SortedObject[] memOb, MergeManager aMerger) {
        int myIdx = 0;
        int idx = 0;

        while ((myIdx < size()) && (idx < memOb.length)) {
            SortedObject member = elementAt(myIdx);
            SortedObject test = memOb[idx];
            if (member.equals(test)) {
                if (aMerger != null) {
                    aMerger.merge(member, test);
                }
                myIdx++;
                idx++;
            } else if (member.lessThan(test)) {
                // the object in the original vector is smaller than the
                // test. Not existant anymore delete it and continue
                remove(myIdx);
                if (aMerger != null) {
                    aMerger.deleted(member);
                }
            } else {
                try {
                    add((T) test);
                    myIdx++;
                    if (aMerger != null) {
                        aMerger.added(test);
                    }
                } catch (Exception e) {
                    fConstants.logger.fatal(e);
                }
                idx++;
            }
        }
        // All the entries that do not appear vector2 should be removed now
        while (size() > myIdx) {
            SortedObject member = remove(myIdx);
            if (aMerger != null) {
                aMerger.deleted(member);
            }
        }
        // after this all the elements in the second vector that do not
        // appear here should be inserted as well
        while (memOb.length > idx) {
            SortedObject member = memOb[idx++];
            try {
                add((T) member);
                if (aMerger != null) {
                    aMerger.added(member);
                }
            } catch (Exception e) {
                fConstants.logger.fatal(e);
            }
        }
    }

    /**
     * This function will find the next nearest lower object to the one
     * requested
     * 
     * @param aNewTime
     *            the time to search
     * @return the closest lower index value to the one supplied, -1 if less
     *         than the smallest, or 0 if the collection has at most one element
     */
    public int findPreviousNearest(long aNewTime) {
        // this will always return the top of the collection if the time is
        // greater than the top
        int x = 0;
        if (myVector.size() > 1) {
            x = nearestPreviousLookup(aNewTime, 0, myVector.size());
        }
        return x;
    }

    /**
     * The method to do previous nearest lookups
     * 
     * @param aNewTime
     *            the time to set
     * @param aStart
     *            the start index
     * @param aEnd
     *            the end index
     * @return the index of the object that is the next nearest to the left
     */
    private int nearestPreviousLookup(long aNewTime, int aStart, int aEnd) {
        // The best search strategy for small vectors
        if ((aEnd - aStart) < 5) {
            for (int x = aStart; x < aEnd; x++) {

                int test = compare(myVector.elementAt(x), aNewTime);
                // Next largest object is just before the one returned.
                if (test == 1) {
                    return x - 1;
                } else if (test == 0) {
                    return x - 1;
                }

            }
            return aEnd - 1;
        }
        int y = (((aEnd - aStart) / 2) + aStart);

        // Get the element for testing
        int test = compare(myVector.elementAt(y), aNewTime);

        if (test == -1) {
            return nearestPreviousLookup(aNewTime, y, aEnd);
        } else if (test == 0) {
            // We are looking for the next largest
            return y - 1;
        } else {
            return nearestPreviousLookup(aNewTime, aStart, y);
        }
    }

    /**
     * indexLookup does the searching for the insert index of an object. Ranges
     * of fewer than 5 objects are scanned linearly, larger ranges are split
     * by binary searching.
     * 
     * @param o
     *            the object to use for comparisons
     * @param startFrom
     *            the index to start searching
     * @param endAt
     *            the index to stop searching
     * @return the index to insert the element at, or -1 if it was merged
     */
    private int indexLookup(T o, int startFrom, int endAt) throws Exception {
        // The best search strategy for small vectors
        if ((endAt - startFrom) < 5) {
            for (int x = startFrom; x < endAt; x++) {
                T test = myVector.elementAt(x);
                switch (compare(test, o)) {
                    case 0:
                        if (myDuplicateHandler != null) {
                            myDuplicateHandler.merge(test, o);
                            return -1;
                        }
                        throw new Exception("Duplicates not allowed");
                    case 1:
                        return x;
                }
            }
            return endAt;
        }
        int y = (((endAt - startFrom) / 2) + startFrom);

        // Get the element for testing
        T aObj = myVector.elementAt(y);
        switch (compare(aObj, o)) {
            case -1:
                return indexLookup(o, y, endAt);
            case 0:
                if (myDuplicateHandler != null) {
                    myDuplicateHandler.merge(aObj, o);
                    return -1;
                }
                throw new Exception("Duplicates not allowed");
            case 1:
                return indexLookup(o, startFrom, y);
        }
        return -1;
    }

    /**
     * The findIndex method is for fast finds.
     * 
     * @param o
     *            the object to use for comparisons
     * @return the index of the element if found or -1
     */
    private int findIndex(Object o) {
        if (myVector.size() > 10) {
            if (compare(myVector.elementAt(0), o) == 0) {
                return 0;
            }
            if (compare(myVector.elementAt(myVector.size() - 1), o) == 0) {
                return myVector.size() - 1;
            }
        }
        return binaryLookup(o, 0, myVector.size());
    }

    /**
     * The findIndex method is for fast finds.
     * 
     * @param idx
     *            the lookup ID to use for comparing
     * @return the index of the element if found or -1
     */
    private int findIndex(long idx) {
        if (myVector.size() > 10) {
            if (compare(myVector.elementAt(0), idx) == 0) {
                return 0;
            }
            if (compare(myVector.elementAt(myVector.size() - 1), idx) == 0) {
                return myVector.size() - 1;
            }
        }
        return binaryLookup(idx, 0, myVector.size());
    }

    /**
     * binaryLookup does the searching for the index of an object. Ranges of
     * fewer than 5 objects are scanned linearly, larger ranges are split by
     * binary searching.
     * 
     * @param o
     *            the object to use for comparisons
     * @param startFrom
     *            the index to start searching
     * @param endAt
     *            the index to stop searching
     * @return the index of the element if found or -1
     */
    private int binaryLookup(Object o, int startFrom, int endAt) {
        if ((endAt - startFrom) < 5) {
            for (int x = startFrom; x < endAt; x++) {
                switch (compare(myVector.elementAt(x), o)) {
                    case 0:
                        return x;
                    case 1:
                        return -1;
                }
            }
            return -1;
        }
        int y = (((endAt - startFrom) / 2) + startFrom);

        switch (compare(myVector.elementAt(y), o)) {
            case -1:
                return binaryLookup(o, y, endAt);
            case 0:
                return y;
            case 1:
                return binaryLookup(o, startFrom, y);
        }
        return -1;
    }

    /**
     * binaryLookup does the searching for the index of an object. Ranges of
     * fewer than 5 objects are scanned linearly, larger ranges are split by
     * binary searching.
     * 
     * @param idx
     *            the lookup ID to use for comparing
     * @param startFrom
     *            the index to start searching
     * @param endAt
     *            the index to stop searching
     * @return the index of the element if found or -1
     */
    private int binaryLookup(long idx, int startFrom, int endAt) {
        if ((endAt - startFrom) < 5) {
            for (int x = startFrom; x < endAt; x++) {
                switch (compare(myVector.elementAt(x), idx)) {
                    case 0:
                        return x;
                    case 1:
                        return -1;
                }
            }
            return -1;
        }
        int y = (((endAt - startFrom) / 2) + startFrom);

        switch (compare(myVector.elementAt(y), idx)) {
            case -1:
                return binaryLookup(idx, y, endAt);
            case 0:
                return y;
            case 1:
                return binaryLookup(idx, startFrom, y);
        }
        return -1;
    }

    /**
     * Compares an object to another object
     * 
     * @param sMem
     *            the sorted object
     * @param obj
     *            the comparator object
     * @return the result of the comparison
     */
    private int compare(T sMem, Object obj) {
        if (sMem.lessThan(obj)) {
            return -1;
        } else if (sMem.equals(obj)) {
            return 0;
        }
        return 1;
    }

    /**
     * Compares an object to an unique id
     * 
     * @param sMem
     *            the sorted object
     * @param id
     *            the lookup ID
     * @return the result of the comparison
     */
    private int compare(T sMem, long id) {
        if (sMem.lessThan(id)) {
            return -1;
        } else if (sMem.equals(id)) {
            return 0;
        }
        return 1;
    }

    @Override
    public String toString() {
        return toString(", ");
    }

    public String toString(String delimiter) {
        StringBuilder sb = new StringBuilder("[");
        synchronized (this) {
            for (Enumeration<T> en = elements(); en.hasMoreElements();) {
                if (sb.length() > 1) {
                    sb.append(delimiter);
                }
                sb.append(en.nextElement());
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
