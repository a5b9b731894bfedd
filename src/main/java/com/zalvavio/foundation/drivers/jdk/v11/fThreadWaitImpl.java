package com.zalvavio.foundation.drivers.jdk.v11;

/**
 * Concrete implementation of the fThreadWaitInterface
 */
public class fThreadWaitImpl extends com.zalvavio.foundation.drivers.jdk.v1_9.fThreadWaitImpl{

}
