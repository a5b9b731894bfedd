/*
 * Holds the JVM's single Unsafe instance, fetched once by reflection in the constructor, and
 * forwards array offset lookups and raw memory copies straight to it; every call after
 * construction uses that one reference.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fUnSafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Raw memory access through sun.misc.Unsafe, obtained from its theUnsafe field.
 */
public class fUnSafeImpl implements fUnSafe
{
    private final Unsafe myUnsafe;

    /**
     * @throws IllegalStateException if the JVM does not give access to Unsafe
     */
    public fUnSafeImpl()
    {
        try
        {
            // The field is private and static, so it is made accessible and then read with a null
            // receiver.
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            myUnsafe = (Unsafe) field.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Unsafe is not accessible: " + e, e);
        }
    }

    @Override
    public long arrayBaseOffset(Class<?> arrayClass)
    {
        return myUnsafe.arrayBaseOffset(arrayClass);
    }

    @Override
    public void copyMemory(Object source, long sourceOffset, Object destination, long destinationOffset, long bytes)
    {
        myUnsafe.copyMemory(source, sourceOffset, destination, destinationOffset, bytes);
    }
}
