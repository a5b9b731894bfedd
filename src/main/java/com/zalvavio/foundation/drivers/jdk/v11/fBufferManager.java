package com.zalvavio.foundation.drivers.jdk.v11;

/**
 * 
 * Buffer management implementation
 *
 */
public class fBufferManager extends com.zalvavio.foundation.drivers.jdk.v1_9.fBufferManager{

    
}
