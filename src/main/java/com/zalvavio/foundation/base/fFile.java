package com.zalvavio.foundation.base;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * File utility class. Can be used to debug different i/o streams usages.
 * If FileAccess debugging is enabled, details of each file and each operation, the thread,
 * the time and the location in the code are logged for debugging.
 */
public class fFile {

	private static final int MAX_RENAME_ATTEMPTS = 10;
	private static final long RENAME_WAIT_TIME_MS = 500;
	
	/**
	 * Details of the current active files.
	 * Used for debugging purpose.
	 */
	private final static LinkedHashMap<String, FileDetails> myAllocationDetails = new LinkedHashMap<String, FileDetails>();
	//Debug enabled flag
	private final static boolean sDebug = fEnvironment.isDebugEnabled("FileAccess");
	//File access monitoring enabled flag
	private final static boolean sMonitorFileAccess = sDebug; 
	/**
	 * Checks if a file exists
	 * @param path String path name of the file to check
	 * @return boolean true if the file exists, false otherwise
	 */
	public static boolean exists(String path){
		return exists(path,false);
	}
	/**
	 * Checks if a file exists
	 * @param path String path name of the file to check
	 * @param verify boolean check both with a file open and a file exists check
	 * @return boolean true if the file exists, false otherwise
	 */
	public static boolean exists(String path,boolean verify){
		return exists(new File(path), verify);
	}
	/**
	 * Checks if a file exists
	 * @param file File path name of the file to check
	 * @return boolean true if the file exists, false otherwise
	 */
	public static boolean exists(File file){
		return exists(file, false);
	}
	/**
	 * Checks if a file exists
	 * @param file File path name of the file to check
	 * @param verify boolean check both with a file open and a file exists check
	 * @return boolean true if the file exists, false otherwise
	 */
	public static boolean exists(File file, boolean verify){
		if (!verify){
			return file.exists();
		}
		boolean found = false;
		FileInputStream in = null;
		try {
			if (!file.exists()) {
				in = new FileInputStream(file);
				in.close();
				found = true;
			} else {
				found = true;
			}
			return found;
		} catch (IOException e) {
			checkException(e);
			return found;
		}
		
		finally {
			try {
				if (in != null) {
					in.close();
				}
				in = null;
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Opens an input stream on a file
	 * @param path String path name of the file to open
	 * @return FileInputStream open input stream on the given file
	 * @throws IOException on any error opening the input stream
	 */
	public static FileInputStream openFileInputStream(String path) throws IOException {
        return openFileInputStream(new File(path));
	}
	
	/**
	 * Opens an input stream on a file
	 * @param file path name of the file to open
	 * @return FileInputStream open input stream on the given file
	 * @throws IOException on any error opening the input stream
	 */
	public static FileInputStream openFileInputStream(File file) throws IOException {
		try {
			if (sDebug) {
				log("OpenFileInputStream for file " + file.toString());
			}
    		FileInputStream in = null;
            if (sMonitorFileAccess)
            {
            	String name = file.getAbsolutePath()+"_Input";
            	in = new fFileInputStream(name, file);
                checkAccess(new FileDetails(name ));
            }
            else
            {
            	in = new FileInputStream(file);
            }
            return in;
        } catch (IOException e) {
			if (sDebug) {
				log("OpenFileInputStream for file raised exception :" + file.toString());
				log(e);
			}
			checkException(e);
			throw e;
		}
	}
	
	/**
	 * Opens an output file stream on a file. 
	 * The behavior is the same as calling {@link FileOutputStream}(path, append).
	 * @param path String path name of the file to open
	 * @param append whether to append to an existing file or not
	 * @return FileOutputStream open output stream on the given file
	 * @throws IOException on any error opening the output stream
	 */
	public static FileOutputStream openFileOutputStream(String path, boolean append) throws IOException {
		return openFileOutputStream(new File(path),append);
	}
	/**
	 * Opens an output file stream on a file. 
	 * The behavior is the same as calling {@link FileOutputStream}(file, false).
	 * @param path String path name of the file to open
	 * @return FileOutputStream open output stream on the given file
	 * @throws IOException on any error opening the output stream
	 */
	public static FileOutputStream openFileOutputStream(String path) throws IOException {
		return openFileOutputStream(new File(path),false);
	}
	
	/**
	 * Opens an output file stream on a file. 
	 * The behavior is the same as calling {@link FileOutputStream}(file, false).
	 * @param file path name of the file to open
	 * @return FileOutputStream open output stream on the given file
	 * @throws IOException on any error opening the output stream
	 */
	public static FileOutputStream openFileOutputStream(File file) throws IOException {
		return openFileOutputStream(file,false);
	}
	
	/**
	 * Opens an output file stream on a file. 
	 * The behavior is the same as calling {@link FileOutputStream}(file, append).
	 * @param file path name of the file to open
	 * @param append whether to append to an existing file or not
	 * @return FileOutputStream open output stream on the given file
	 * @throws IOException on any error opening the output stream
	 */
	public static FileOutputStream openFileOutputStream(File file, boolean append) throws IOException {
		try {
			if (sDebug) {
				log("OpenFileOutputStream for file " + file.toString() + " With Flag:" + append);
			}
			if (!file.exists() && file.getParentFile() != null){
				file.getParentFile().mkdirs();	
			}
			FileOutputStream out = null;
            if (sMonitorFileAccess)
            {
            	String name = file.getAbsolutePath()+"_Output";
            	out = new fFileOutputStream(name, file, append);
                checkAccess(new FileDetails(name));
            }
            else
            {
            	out = new FileOutputStream(file, append);
            }
            return out;
        } catch (IOException e) {
			if (sDebug) {
				log("OpenFileInputStream for file raised exception :" + file.toString());
				log(e);
			}
			checkException(e);
			throw e;
		}
	}
	
	/**
	 * Opens a random access file.
	 * @param file path name of the file to open 
	 * @param mode the random access mode for opening the file
	 * @throws IOException on any error opening the file
	 */
	public static RandomAccessFile openRandomAccessFile(File file, String mode) throws IOException {
		try {
			if (sDebug) {
				log("openRandomAccessFile for file " + file.toString() + " With Mode:" + mode);
			}
			RandomAccessFile raFile = null;
            if (sMonitorFileAccess)
            {
            	String name = file.getAbsolutePath()+"_Random";
            	raFile = executeFileOperation(fRandomAccessFile::new, name, file, mode);
                checkAccess(new FileDetails(name));
            }
            else
            {
            	raFile = executeFileOperation(new CreateFileOperation() {
					@Override
					public RandomAccessFile operation(String name, File file, String mode) throws IOException {
						return  new RandomAccessFile(file, mode);
					}

				}, file.getAbsolutePath(), file, mode);
            }
            return raFile;
        } catch (IOException e) {
			if (sDebug) {
				log("openRandomAccessFile for file raised exception :" + file.toString());
				log(e);
			}
			checkException(e);
			throw e;
		}
	}


	
	/**
	 * Opens a random access file.
	 * @param path path name of the file to open 
	 * @param mode the random access mode for opening the file
	 * @throws IOException on any error opening the file
	 */
	public static RandomAccessFile openRandomAccessFile(String path, String mode) throws IOException {
		return openRandomAccessFile(new File(path),mode);
	}

	/**
	 * Check that the file being opened doesn't already exist in the file table
	 * If an open is called on a file already open the details are logged
	 * This is useful for finding errant non closing streams to files that were renamed
	 * before the file handles were closed which is a Java behavior on Windows as else it will raise an access violation
	 * If the file doesn't exist in the file table add it
	 * @param details FileDetails details on the file that was opened
	 */
	private static void checkAccess(FileDetails details) {
		synchronized (myAllocationDetails) {
			FileDetails currentFile = myAllocationDetails.get(details
					.getName());
			if (currentFile != null) {
				log("Opening file that already has been opened, previously opened "	+ currentFile.toString());
				log("Opening now by " + details.toString());
			}
			myAllocationDetails.put(details.getName(), details);
		}	
	}
	/**
	 * Log a stack trace if the file about to be renamed currently exists in the open file table
	 * @param file File file to search the open file table for
	 * @param prefix String the prefix to log 
	 */
	private static void lookupFile(File file, String prefix)
	{
		synchronized (myAllocationDetails) {
			String name = file.getAbsolutePath() + "_";
			for (String fn : myAllocationDetails.keySet()) {
				if (fn.startsWith(name)) {
					FileDetails fd = myAllocationDetails.get(fn);
					if (fd != null) {
						log(prefix + fd.toString());
						Exception e = new Exception("Mismatched file access");
						e.fillInStackTrace();
						log(e);
					}
				}
			}			
		}	
	}
	
	/**
	 * Remove the current file by the given name from the file table
	 * This is an internal method that is called when a close is issued
	 * on any stream that was originally opened using this class
	 * @param name String name of the file to remove
	 */
	protected static void removeFile(String name) {
		if (sMonitorFileAccess) {
			synchronized (myAllocationDetails) {
				myAllocationDetails.remove(name);
			}
		}	
	}
	
	/**
	 * Adds a mapping file
	 * A separate name is given to a mapping 
	 * to allow more than one mapping per file
	 * @param name String name of the file containing the map
	 */
	public static void mappingFile(String name) {
		if (sMonitorFileAccess) {
			String mapping = name + "_Mapping";
			checkAccess(new FileDetails(mapping));
		}
	}
	
	/**
	 * Removes a mapping file
	 * @param name String name of the file containing the map
	 */
	public static void unmappingFile(String name) {
		if (sMonitorFileAccess) {
			String mapping = name + "_Mapping";
			synchronized (myAllocationDetails) {
				myAllocationDetails.remove(mapping);
			}	
		}
	}
	
	/**
	 * Rename a file. If the new file exists, it is deleted first.
	 * If rename fails, it is retried up to the application's file retry count.
	 * A short sleep is added between attempts.
	 * If the rename still fails, the failure is reported to the application.
	 * @param oldFile {@link File} current file name
	 * @param newFile {@link File} new file name
	 * @return boolean true : success, false : failed
	 */
	public static boolean rename(File oldFile, File newFile) {
		if (sDebug) {
			log("Renaming " + oldFile  + " to " + newFile);
		}
		if (!oldFile.exists()){
			if (sDebug) {
				log("Old file " + oldFile  + " does not exist, unable to rename");
			}
			return false;
		}
		if (sMonitorFileAccess) {
			synchronized (myAllocationDetails) {
				// Check renaming to a file that is currently open
				lookupFile(newFile, "Attempting to rename to a file that is currently open ");
				// Check renaming from a file that is currently open
				lookupFile(oldFile, "Attempting to rename from a file that is currently open ");
			}
		}
		if (newFile.exists()){
			if (sDebug) {
				log("New file " + newFile  + " exist, attempting to delete");
			}
			if (!delete(newFile)){
				if (sDebug) {
					log("New file " + newFile  + " unable to delete");
				}
				return false;
			}
		}
		int attempt = 0;
		int renameAttempts = MAX_RENAME_ATTEMPTS;
		long renameWaitTimeMs = RENAME_WAIT_TIME_MS;
		if (fBaseApplication.getApplication() != null) {
			renameAttempts = fBaseApplication.getApplication().getFileRetryCount();
			renameWaitTimeMs = fBaseApplication.getApplication().getFileTimeout();
		}
		
		while (attempt < renameAttempts ) {
			if (oldFile.renameTo(newFile)) {
				break;
			}
			if (sDebug) {
				log("Attempted to rename " + oldFile  + " to " + newFile + " failed, attempt # " + attempt);
			}
			try {
				Thread.sleep(renameWaitTimeMs);
			} catch (Exception e) {
				// Ignore and retry
			}
			attempt++;
		}
		if (attempt >= renameAttempts && fBaseApplication.getApplication() != null) {
			if (sMonitorFileAccess) {
				synchronized (myAllocationDetails) {
					// Check renaming to a file that is currently open
					lookupFile(newFile, "Attempting to rename to a file that is currently open ");
					// Check renaming from a file that is currently open
					lookupFile(oldFile, "Attempting to rename from a file that is currently open ");
				}
			}
			fBaseApplication.getApplication().fileOperationFailure("Unable to rename " + oldFile.toString() + " to " + newFile.toString());
		}		
		return (attempt < renameAttempts);
	}
	
	/**
	 * Rename a file 
	 * @param oldFile {@link File} current file name
	 * @param newFile {@link File} new file name
	 * @param overwrite overwrite already existing file
	 * @param renameAttempts how many times to try renaming before failing
	 * @param renameTimeout timeout between rename attempts
	 * @throws IOException if the last rename attempt fails
	 */
	public static void rename(File oldFile, File newFile, boolean overwrite, int renameAttempts, long renameTimeout) throws IOException {
		if (sDebug) {
			log("Renaming " + oldFile  + " to " + newFile);
		}
		if (sMonitorFileAccess) {
			synchronized (myAllocationDetails) {
				// Check renaming to a file that is currently open
				lookupFile(newFile, "Attempting to rename to a file that is currently open ");
				// Check renaming from a file that is currently open
				lookupFile(oldFile, "Attempting to rename from a file that is currently open ");
			}
		}
		
		fBaseApplication app = fBaseApplication.getApplication();
		if (renameAttempts <= 0) {
			if (app != null) {
				renameAttempts = app.getFileRetryCount();
			} else {
				renameAttempts = MAX_RENAME_ATTEMPTS;
			}
		}
		if (renameTimeout < 0) {
			if (app != null) {
				renameTimeout = app.getFileTimeout();
			} else {
				renameTimeout = RENAME_WAIT_TIME_MS;
			}
		}
		
		int attempt = 1;
		while (attempt <= renameAttempts ) {
			try {
				fJDKHelper.getFileSupport().renameFile(oldFile, newFile, overwrite);
				break;
			} catch (IOException e) {
				if (sDebug) {
					log("Attempted to rename " + oldFile  + " to " + newFile + " failed, attempt # " + attempt);
				}
				// If last attempt then just throw exception
				if (attempt == renameAttempts) {
					//to check renaming to a file that is currently open
					//to check renaming from a file that is currently open
					if (fBaseApplication.getApplication() != null && sMonitorFileAccess) {// NOSONAR
						synchronized (myAllocationDetails) {
							lookupFile(newFile, "Attempting to rename to a file that is currently open ");
							lookupFile(oldFile, "Attempting to rename from a file that is currently open ");
						}
					}
					throw e;
				} else {
					// Still trying, so wait a little bit then try again.
					try {
						Thread.sleep(renameTimeout);
					} catch (Exception ie) {
						// Ignore and retry
					}
				}
			}
			attempt++;
		}
	}
	
	/**
	 * Reads the full byte content of a file
	 * @param file {@link File} the file to be read
	 * @return byte[] contents of the file
	 * @throws IOException if reading of file fails
	 */
	public static byte[] readAllBytes(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.toString() + ": not found");
        }

        byte[] result = new byte[(int)file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int offset = 0;
            while (offset < result.length) {
                int count = fis.read(result, offset, result.length - offset);
                if (count < 0) {
                    throw new IOException("File " + file.toString() + ": unexpected end of file");
                }
                offset += count;
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return result;
    }
	/**
	 * Write the given byte[] to a file.
	 * Note: The file will be truncated before writing.
	 * @param path {@link String} the path of the file
	 * @param bytes the byte data to write to the file
	 */
	public static void writeAllBytes(String path,byte[] bytes) throws IOException{
		File file = new File(path);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(bytes);
		} catch (FileNotFoundException fnfe) {
			log(fnfe);
			throw fnfe;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Deletes a file.  If it fails, it will be retried.
	 * The number of times and time between retries are determined by the file timeout settings.
	 * @param file {@link File} to delete
	 * @return boolean true: success, false: failure
	 */
	public static boolean delete(File file) {
		int attempt = 0;
		int attempts = MAX_RENAME_ATTEMPTS;
		long timeout = RENAME_WAIT_TIME_MS;
		// To check deleting a file that is currently open
		if (sMonitorFileAccess) {
			lookupFile(file, "Attempting to delete to a file that is currently open ");
		}
		if (fBaseApplication.getApplication() != null) {
			attempts = fBaseApplication.getApplication().getFileRetryCount();
			timeout = fBaseApplication.getApplication().getFileTimeout();
		}
		while (attempt < attempts) {
			if (file.delete() || !file.exists()) {
				break;
			}
			try {
				Thread.sleep(timeout);
			} catch (Exception e) {
				// Ignore and retry
			}
			attempt++;
		}
		if (attempt >= attempts && fBaseApplication.getApplication() != null && file.exists()) {
			fBaseApplication.getApplication().fileOperationFailure("Unable to delete " + file.toString());
		}
		return (attempt < attempts);
	}

	/**
	 * Checks if the exception is due to a missing file.
	 * If not, calls fBaseApplication.fileDescriptorError.
	 * If so and the message also reports "Permission denied", calls fBaseApplication.fileOperationFailure.
	 */
	public static void checkException(IOException e) {
		if (e.getMessage().contains("No such file or directory") || e.getMessage().contains("The system cannot find the file specified") || e.getMessage().contains("A file or directory in the path name does not exist")) {
			if (e.getMessage().contains("Permission denied")){
				if (fBaseApplication.getApplication() != null){ 
					fBaseApplication.getApplication().fileOperationFailure(e.getMessage());
				}
			}
		} else if (fBaseApplication.getApplication() != null) {
			fBaseApplication.getApplication().fileDescriptorError(e.getMessage());
		}
	}
	/**
	 * Method which logs a given string to the logger and to err
	 * The entry will be prefixed with FileAccess> so can be easily identified
	 * @param logString
	 */
	private static void log(String logString)
	{
		fConstants.logger.log("FileAccess>" + logString);
		System.err.println(logString);
	}
	/**
	 * Method to LOG a exception
	 * @param t - Throwable - is logged, and the stack trace is printed to console
	 */
	private static void log(Throwable t)
	{
		fConstants.logger.log(t);
		t.printStackTrace(System.err);
	}
	
	/**
	 * Prints the currently open file table to the given PrintWriter
	 * @param pw PrintWriter the writer to print to
	 */
	public static void dumpFileTable(PrintWriter pw)
	{
		// Only relavent with MonitorFileAccess
		if (sMonitorFileAccess) {			
			synchronized (myAllocationDetails) {
				if (myAllocationDetails.size() > 0) {
					// There are details to dump, create a string buffer so it is only output once
					StringBuilder sb = new StringBuilder("\nCurrently open files:\n");
					sb.append("=====================\n");
					for (FileDetails fd: myAllocationDetails.values()) {
						sb.append(fd.toString());
					}
					pw.println(sb.toString());
				}
			}
		}
	}


	/**
	 * Records which thread opened a file, when, and from where
	 * 
	 */
	private static final class FileDetails
	{
		private String myFileName;
		private String myDateAllocated;
		private String myAllocatingThread;
		private String[] myAllocatingPath;
		/**
		 * Creates a new FileDetails
		 * @param fileName the name of the file
		 */
		public FileDetails(String fileName)
		{
			myFileName = fileName;
			myDateAllocated = new Date().toString();
			myAllocatingThread = Thread.currentThread().getName();
			Exception e = new Exception();
			e.fillInStackTrace();
			StackTraceElement[] stack = e.getStackTrace();
			
			myAllocatingPath = new String[stack.length];
			for (int counter = 0; counter < stack.length; counter++)
			{
				myAllocatingPath[counter]=stack[counter].toString();
			}
			
		}
		
		/**
		 * Gets the name of the file
		 * @return String the name of the file 
		 */
		public String getName()
		{
			return myFileName;
		}
		/**
		 * Gets a string representation of the info
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			StringBuffer buffer = new StringBuffer("FileName : ").append(myFileName).append("\n"); 
			buffer.append("Allocated : ").append(myDateAllocated).append("\n");
			buffer.append("  by Thread : ").append(myAllocatingThread).append("\n");
			buffer.append("Stack Path").append("\n");
			for (int counter = 0; counter < myAllocatingPath.length; counter++)
			{
				buffer.append("\t").append(myAllocatingPath[counter]).append("\n");
			}
			return buffer.toString();
			
		}
	}
	
	/**
	 * Method that implements file operation. If the operation was unsuccessful
	 * it will retry it 10 times before propagating exception.
	 * @param function
	 * @param name
	 * @param file
	 * @param mode
	 * @return the result of operation
	 * @throws IOException
	 */
	private static RandomAccessFile executeFileOperation(CreateFileOperation function, String name, File file, String mode) throws IOException {
		final int retryLimit = 10;
		RandomAccessFile raFile = null;
		int counter = 0;
		while (counter < retryLimit) {
			try {
				raFile = function.operation(name, file, mode);
				break;
			} catch (IOException e) {
				if (counter < retryLimit - 1) {
					log("Unable to perform file operation! Retrying... file=" + file.getAbsolutePath() + " mode= " + mode);
				} else {
					throw e;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					// Nothing to do here, let's continue operations
				}
				counter ++;
			}
		}
		return raFile;
	}

}
