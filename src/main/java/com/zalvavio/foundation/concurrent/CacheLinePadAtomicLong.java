package com.zalvavio.foundation.concurrent;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

/**
 * Fields placed before the value, so that no other object's fields share its
 * cache line.
 */
abstract class CacheLinePadAtomicLongLeft {
    long p01, p02, p03, p04, p05, p06, p07;
}

/**
 * Holds the value between the two blocks of padding.
 */
abstract class CacheLinePadAtomicLongValue extends CacheLinePadAtomicLongLeft {
    volatile long myValue;
}

/**
 * An atomic long alone on its cache line: seven longs of padding on each side
 * keep writes to neighbouring fields from invalidating it (false sharing).
 * Superclasses hold the padding because the JVM lays out a superclass's
 * fields before those of its subclasses, whatever their order of declaration.
 */
public class CacheLinePadAtomicLong extends CacheLinePadAtomicLongValue {

    long p11, p12, p13, p14, p15, p16, p17;

    private static final VarHandle VALUE;

    static {
        try {
            VALUE = MethodHandles.lookup().findVarHandle(CacheLinePadAtomicLongValue.class, "myValue", long.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @param initialValue
     *            the starting value
     */
    public CacheLinePadAtomicLong(long initialValue) {
        myValue = initialValue;
    }

    /**
     * @return the current value
     */
    public long get() {
        return myValue;
    }

    /**
     * Sets a new value
     *
     * @param newValue
     *            the new value
     * @return the previous value
     */
    public long getAndSet(long newValue) {
        return (long) VALUE.getAndSet(this, newValue);
    }

    /**
     * Adds one
     *
     * @return the new value
     */
    public long incrementAndGet() {
        return (long) VALUE.getAndAdd(this, 1L) + 1L;
    }
}
