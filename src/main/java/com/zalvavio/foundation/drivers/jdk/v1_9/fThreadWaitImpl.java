package com.zalvavio.foundation.drivers.jdk.v1_9;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fThreadWait;

import java.util.concurrent.locks.LockSupport;

/**
 * Waits by parking the thread; with a zero nano multiplier (low latency) it only hints a spin.
 */
public class fThreadWaitImpl implements fThreadWait
{
    @Override
    public void park(long millis)
    {
        long nanos = millis * fJDKHelper.sNanoMultiplier;
        if (nanos <= 0)
        {
            Thread.onSpinWait();
            Thread.yield();
        }
        else
        {
            LockSupport.parkNanos(nanos);
        }
    }
}
