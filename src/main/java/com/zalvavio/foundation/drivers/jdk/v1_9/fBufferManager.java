package com.zalvavio.foundation.drivers.jdk.v1_9;

/**
 * Network buffer pool for Java 9 and later: the pooled manager of v1_5 serves unchanged.
 */
public class fBufferManager extends com.zalvavio.foundation.drivers.jdk.v1_5.fBufferManager
{
}
