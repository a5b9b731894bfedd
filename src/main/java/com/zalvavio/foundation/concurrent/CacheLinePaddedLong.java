package com.zalvavio.foundation.concurrent;

/**
 * Fields placed before the value, so that no other object's fields share its
 * cache line.
 */
abstract class CacheLinePaddedLongLeft {
    long p01, p02, p03, p04, p05, p06, p07;
}

/**
 * Holds the value between the two blocks of padding.
 */
abstract class CacheLinePaddedLongValue extends CacheLinePaddedLongLeft {
    volatile long myValue;
}

/**
 * A volatile long alone on its cache line, for values one thread writes
 * often and others read (such as a driver's last read and write times):
 * seven longs of padding on each side keep it from false sharing.
 */
public class CacheLinePaddedLong extends CacheLinePaddedLongValue {

    long p11, p12, p13, p14, p15, p16, p17;

    /**
     * @param initialValue
     *            the starting value
     */
    public CacheLinePaddedLong(long initialValue) {
        myValue = initialValue;
    }

    /**
     * @return the current value
     */
    public long get() {
        return myValue;
    }

    /**
     * @param newValue
     *            the new value
     */
    public void set(long newValue) {
        myValue = newValue;
    }
}
