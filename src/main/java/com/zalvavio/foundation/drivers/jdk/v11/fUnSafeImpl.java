package com.zalvavio.foundation.drivers.jdk.v11;

/**
 * Wraps the Unsafe functionality in one place.
 */
public class fUnSafeImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fUnSafeImpl
{

    
}
