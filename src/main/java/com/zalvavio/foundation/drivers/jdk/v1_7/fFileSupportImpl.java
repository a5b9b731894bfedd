/*
 * Renames a single file with java.nio Files.move, and falls back to the inherited rename only when
 * the NIO attempt fails with something other than an IOException. renameFile checks its arguments
 * and then delegates to renameFileJava7. An IOException from that call, including the "target
 * exists" refusal, reaches the caller unchanged. Any other exception is logged and the superclass
 * implementation is run with the same arguments.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

import com.zalvavio.foundation.drivers.jdk.fDefaultFileSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Java NIO (JDK 1.7) specific file handling provider.  This class uses 
 * classes from NIO to rename files.
 */
public class fFileSupportImpl extends fDefaultFileSupport {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void renameFile(File toRename, File newFile, boolean replaceExisting)
			throws IOException {
		if (toRename == null) {
			throw new IllegalArgumentException("File to rename must not be null");
		}
		// The directory check runs before the null check on newFile, so a directory source with a
		// null target reports the directory error.
		if (toRename.isDirectory()) {
			//directories are not supported, make sure its not a directory
			throw new IllegalArgumentException("File to rename must not be a directory");
		}
		if (newFile == null) {
			throw new IllegalArgumentException("File to rename to must not be null");
		}
		try{
			//First try the NIO version
			renameFileJava7(toRename, newFile, replaceExisting);
		}
		catch(Exception e){
			// Rethrowing IOException means a refused or failed NIO move never triggers the
			// fallback; only non-IO exceptions reach super.renameFile.
			if(e instanceof IOException){
				throw (IOException)e;
			}
			//If the NIO version failed then fall back to the standard rename
			log("Failed to rename file " + toRename + " to file " + newFile + " using Java NIO API, falling back to standard rename", e);
			super.renameFile(toRename, newFile, replaceExisting);
		}
	}
	

	/**
	 * Renames the file using {@link Files#move}.
	 * 
	 * @param toRename
	 *            The file to rename, cannot be null.
	 * @param newFile
	 *            The new filename, cannot be null.
	 * @param replaceExisting
	 *            If true and the file exists then it will be overwritten, if false an
	 *            exception is thrown
	 * @throws IOException
	 *             In the event of file permissions etc preventing the file from being
	 *             read or written
	 */
	public void renameFileJava7(final File toRename, final File newFile, boolean replaceExisting) throws IOException {
		// The explicit existence check produces a descriptive IOException with both absolute paths
		// before any move is attempted.
		if (newFile.exists() && replaceExisting == false) {
			throw new IOException("Failed to rename file " + toRename.getAbsolutePath() + " to " + newFile.getAbsolutePath() + ". New file " + newFile.getAbsolutePath() + " exists and replaceExisting is false");
		}
		if (replaceExisting) {
			// REPLACE_EXISTING lets Files.move overwrite an existing target instead of failing.
			Files.move(toRename.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.move(toRename.toPath(), newFile.toPath());
		}
	}
}
