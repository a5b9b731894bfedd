package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 *
 * Settings of the shared memory driver, and the layout of the header that
 * starts each memory mapped stream file (a single writer / single reader ring
 * buffer follows the header).
 *
 */
public final class SHMConstants {
	private SHMConstants() {}

	/** Logs each step of the connect handshake; system property SHMDebug */
	public static boolean sDebug = Boolean.parseBoolean(fSystemConfiguration.getProperty("SHMDebug", "false"));

	// Header of a stream file: each side's counters sit on their own cache line
	/** total bytes the writer has published */
	static final int WRITE_POSITION = 0;
	/** process id of the writer, 0 until it has attached */
	static final int WRITER_PID = 8;
	/** non zero once the writer has closed its end */
	static final int WRITER_CLOSED = 16;
	/** total bytes the reader has consumed */
	static final int READ_POSITION = 64;
	/** process id of the reader, 0 until it has attached */
	static final int READER_PID = 72;
	/** non zero once the reader has closed its end */
	static final int READER_CLOSED = 80;
	/** size of the header; the ring buffer's data starts here */
	static final int HEADER_SIZE = 128;
}
