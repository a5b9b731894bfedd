package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Meta data stored for a block in a file.
 * The meta data is opaque to the block and can be loaded from and saved to a file offset,
 * or written to and read from a stream.
 *    
 */
public interface MetaData<T> {
	
	/**
	 * Get a default instance of this class
	 * @return instance 
	 */
	T instance();
	
	/**
	 * Get the size of the meta data in Bytes.
	 * @return the size
	 */
	int size();
	
	/**
	 *  Load meta data at the given file offset.
	 * @param file
	 * @param offset
	 * @throws IOException
	 */
	void load(RandomAccessFile file, long offset) throws IOException;

	/**
	 * Save meta data at the given file offset.
	 * @param file
	 * @param offset
	 * @throws IOException
	 */
	void save(RandomAccessFile file, long offset) throws IOException;
	
	/**
	 * Write the meta data to an output stream
	 * 
	 * @param oos
	 * @throws IOException
	 */
	void write(fEventOutputStream oos) throws IOException;

	/**
	 * Read the meta data from an input stream
	 * @param ois
	 * @throws IOException
	 */
	void read(fEventInputStream  ois) throws IOException;
}
