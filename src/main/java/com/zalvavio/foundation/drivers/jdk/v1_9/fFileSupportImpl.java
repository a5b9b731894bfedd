package com.zalvavio.foundation.drivers.jdk.v1_9;

/**
 * File support for Java 9 and later: the java.nio.file rename of v1_7 serves unchanged.
 */
public class fFileSupportImpl extends com.zalvavio.foundation.drivers.jdk.v1_7.fFileSupportImpl
{
}
