/*
 * Tracks open shared memory drivers in a concurrent set and checks each one once a second on a
 * single daemon scheduler thread. A driver that reports it has timed out is taken out of the set
 * and closed. Drivers join the set through add and leave through remove. The concurrent set lets
 * add and remove run on other threads while a check is iterating it.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.fConstants;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * Looks at the open shared memory connections once a second and closes those
 * whose other side has gone (see {@link MemoryMappedInputStream#hasTimedOut()}).
 *
 */
public final class SHMDriverTimeOutMonitor {
	private static final SHMDriverTimeOutMonitor sInstance = new SHMDriverTimeOutMonitor();
	private static final long CHECK_INTERVAL = 1000L;

	private final Set<fSHMDriver> myDrivers = ConcurrentHashMap.newKeySet();

	private SHMDriverTimeOutMonitor() {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "SHM Driver Timeout Monitor");
			t.setDaemon(true);
			return t;
		});
		// The first check runs one interval after the singleton is built. Fixed delay means a slow
		// check pushes the next one back rather than overlapping it.
		executor.scheduleWithFixedDelay(this::check, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
	}

	public static SHMDriverTimeOutMonitor getInstance() {
		return sInstance;
	}

	public void add(fSHMDriver driver) {
		myDrivers.add(driver);
	}

	public void remove(fSHMDriver driver) {
		myDrivers.remove(driver);
	}

	private void check() {
		for (fSHMDriver driver : myDrivers) {
			try {
				if (driver.hasTimedOut()) {
					fConstants.logger.warn("SHM> Other side of " + driver.getId() + " has gone, closing the connection");
					// The driver is removed before it is closed, so it is not checked again while
					// closing.
					myDrivers.remove(driver);
					driver.close();
				}
			} catch (Exception e) {
				// A driver whose check or close throws is dropped from the set without being
				// closed here, so it is not retried every second.
				myDrivers.remove(driver);
			}
		}
	}
}
