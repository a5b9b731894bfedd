package com.zalvavio.foundation.persist.streamHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A buffered input stream over a RandomAccessFile that can be moved to any offset with
 * {@link #seek(long)}. It keeps its own read offset and seeks the file before each read from it,
 * so others may move the file pointer (to write, say) between reads. Each seek drops the buffer,
 * so bytes written to the file since the last read are always seen after a seek.
 */
public class BufferedRandomAccessFileReader extends InputStream {
	private final RandomAccessFile myFile;
	private final byte[] myBuffer;
	/** File offset of myBuffer[0] */
	private long myBufferStart;
	/** Number of valid bytes in myBuffer */
	private int myCount;
	/** Index in myBuffer of the next byte to read */
	private int myPos;

	public BufferedRandomAccessFileReader(RandomAccessFile file, int bufferSize) {
		myFile = file;
		myBuffer = new byte[bufferSize];
	}

	/**
	 * Moves the read offset to pos, dropping the buffered bytes.
	 */
	public void seek(long pos) {
		myBufferStart = pos;
		myCount = 0;
		myPos = 0;
	}

	@Override
	public int read() throws IOException {
		if (myPos >= myCount && !fill()) {
			return -1;
		}
		return myBuffer[myPos++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (myPos >= myCount) {
			if (len >= myBuffer.length) {
				// Larger than the buffer: read straight into the caller's array
				long pos = myBufferStart + myPos;
				myFile.seek(pos);
				int n = myFile.read(b, off, len);
				if (n > 0) {
					seek(pos + n);
				}
				return n;
			}
			if (!fill()) {
				return -1;
			}
		}
		int n = Math.min(len, myCount - myPos);
		System.arraycopy(myBuffer, myPos, b, off, n);
		myPos += n;
		return n;
	}

	@Override
	public int available() {
		return myCount - myPos;
	}

	private boolean fill() throws IOException {
		myBufferStart += myPos;
		myPos = 0;
		myCount = 0;
		myFile.seek(myBufferStart);
		int n = myFile.read(myBuffer, 0, myBuffer.length);
		if (n <= 0) {
			return false;
		}
		myCount = n;
		return true;
	}
}
