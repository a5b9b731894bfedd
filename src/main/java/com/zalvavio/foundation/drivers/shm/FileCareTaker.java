package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * Deletes the memory mapped files of closed shared memory connections. A file
 * that cannot be deleted yet (some systems refuse while it is still mapped) is
 * tried again a little later.
 *
 */
public final class FileCareTaker {
	private static final FileCareTaker sInstance = new FileCareTaker();
	private static final int MAX_ATTEMPTS = 10;
	private static final long RETRY_DELAY = 1000L;

	private final ScheduledExecutorService myExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "SHM File Care Taker");
		t.setDaemon(true);
		return t;
	});

	private FileCareTaker() {}

	public static FileCareTaker getsInstance() {
		return sInstance;
	}

	/**
	 * Deletes both stream files of a connection.
	 *
	 * @param baseFileName the connection's file name, without the stream extensions
	 */
	public void pushForDelete(String baseFileName) {
		myExecutor.execute(() -> delete(baseFileName, 1));
	}

	private void delete(String baseFileName, int attempt) {
		boolean done = true;
		for (String ext : new String[] { fSHMDriver.IN_EXT, fSHMDriver.OUT_EXT }) {
			File file = new File(baseFileName + ext);
			if (file.exists() && !file.delete()) {
				done = false;
			}
		}
		if (done) {
			return;
		}
		if (attempt < MAX_ATTEMPTS) {
			myExecutor.schedule(() -> delete(baseFileName, attempt + 1), RETRY_DELAY, TimeUnit.MILLISECONDS);
		} else {
			fConstants.logger.warn("SHM> Unable to delete the files of " + baseFileName);
		}
	}
}
