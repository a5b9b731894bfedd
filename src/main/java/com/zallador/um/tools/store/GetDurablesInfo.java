/*
 * Reads durable records offline from .nsb store files and logs their properties, optionally
 * copying that log into a text file. initialise checks the arguments, attaches the optional file
 * handler to the logger and builds the file list, so it must run before execute. Building the list
 * goes through NSBFileFilter, which also sets hasFoundLockFile when it meets the server lock file;
 * the user is then asked to confirm before any file is read. execute decodes and prints each file
 * in list order, and close detaches and closes the file handler.
 */
package com.zallador.um.tools.store;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.server.store.consumer.Consumer;
import com.zalvavio.nirvana.server.store.consumer.ConsumerManager;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class GetDurablesInfo implements UMToolInterface{
	public static final String NSB_FILE_LOC = "nsbfileloc";
	public static final String NSB_FILE_SUFFIX = ".nsb";
	public static final String TEXT_FILE_SUFFIX = ".txt";
	public static final String TEXT_FILE_EXPORT = "textfileexport";
	private String nsbFileLoc;

	private ArrayList<String> myFiles;
	private Logger myLogger;
	
	private String textFileExportPath;

	/**
	 * Set as a side effect of NSBFileFilter.accept while a directory is listed, and read by
	 * createFileList straight afterwards.
	 */
	private boolean hasFoundLockFile;
	private FileHandler fileHandler;

	private final int eventInputStreamBufferSize = 0x3E800;

	@Override
	public String getToolName() {
		return GetDurablesInfo.class.getSimpleName();
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " displays the durables details saved in a "
				+ NSB_FILE_SUFFIX + " file.";
	}

	@Override
	public String[] getToolExamples() {
		return new String[] { getToolName() + " -" + NSB_FILE_LOC + "=C:\\filepath" };
	}

	@Override
	public String getToolCategory(){
		return "1. Store tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] { NSB_FILE_LOC };
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[] { TEXT_FILE_EXPORT };
	}

	@Override
	public String getNormalisedParameter(String parameter) {
		if (parameter.equalsIgnoreCase(NSB_FILE_LOC)) {
			return NSB_FILE_LOC;
		}
		if (parameter.equalsIgnoreCase(TEXT_FILE_EXPORT)) {
			return TEXT_FILE_EXPORT;
		}
		return parameter;
	}

	@Override
	public String getParameterDescription(String parameter) {
		if (parameter.equals(NSB_FILE_LOC)) {
			return "Absolute path for the nsb files location. This can be folder which consists of multiple nsb files or a single nsb file";
		} else if (parameter.equals(TEXT_FILE_EXPORT)) {
			return "Path to a text file in which the .nsb content will be saved. Must be an absolute path to a text file or the name of a text file which will be created in the working directory.";
		}
		return "Unknown Parameter";
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new GetDurablesInfo(), args, false);
	}

	@Override
	public void initialise(Map<String, String> configuration, Logger logger)
			throws Exception {
		myLogger = logger;
		myFiles = new ArrayList<>();
		hasFoundLockFile = false;
		nsbFileLoc = configuration.remove(NSB_FILE_LOC);
		
		this.textFileExportPath = configuration.remove(TEXT_FILE_EXPORT);
		
		if (this.textFileExportPath != null){

			// A missing suffix is appended, so textfileexport=report writes report.txt.
			if (!this.textFileExportPath.endsWith(TEXT_FILE_SUFFIX)){
				this.textFileExportPath += TEXT_FILE_SUFFIX;
			}
			
			try {
				// append=false overwrites any existing file. From here on every logger message,
				// including the durable listings, also goes to this handler.
				this.fileHandler = new FileHandler(textFileExportPath, false);
				SimpleFormatter formatter = new SimpleFormatter();
				this.fileHandler.setFormatter(formatter);
				
				myLogger.addHandler(this.fileHandler);
			} catch (FileNotFoundException | NoSuchFileException e) {
				this.myLogger.log(Level.SEVERE, "The output file cannot be created with the value of -"+TEXT_FILE_EXPORT+".", e);
				UMToolCommon.exit(ErrorCodes.IllegalArgument);
			}
			
		}

		// Known keys were removed above, so any leftover is an unknown keyword. This check comes
		// after the handler is attached, so the error also lands in the export file.
		if (!configuration.isEmpty()) {
			final int errorCode = ErrorCodes.InvalidArgumentKeyword;
			myLogger.severe(ErrorCodes.getDescription(errorCode));
			UMToolCommon.exit(errorCode);
		}
		createFileList();
	}

	@Override
	public void execute() throws Exception {
		for (String file : myFiles) {
			processNSBFile(file);
		}
	}

	@Override
	public void close() throws Exception {
		// The handler is removed before the final message, so the end line reaches only the
		// remaining handlers and not the export file.
		if (this.textFileExportPath != null && this.fileHandler != null){
			myLogger.removeHandler(this.fileHandler);
			myLogger.info("End: Durables successfully stored at: " + this.textFileExportPath);
			
			this.fileHandler.close();
		}
	}
	
	private void createFileList() throws nUMToolMustTerminateException {
		File nsbFile = new File(nsbFileLoc);
		NSBFileFilter nsbFileFilter = new NSBFileFilter();
		String[] tempFiles = null;

		// A directory contributes its .nsb entries, while a single path must end in .nsb and
		// exist. In both cases a directory is listed, so the filter can spot the lock file.
		if (nsbFile.isDirectory()) {
			tempFiles = nsbFile.list(nsbFileFilter);
		} else if (nsbFileLoc.endsWith(NSB_FILE_SUFFIX) && nsbFile.exists()) {
			myFiles.add(nsbFileLoc);
			// Scanned only so the filter can detect a server lock file
			File parentFile = nsbFile.getAbsoluteFile().getParentFile();
			parentFile.list(nsbFileFilter);
		} else {
			myLogger.severe("The path(" + nsbFileLoc + ") is invalid.");
			UMToolCommon.exit(ErrorCodes.IllegalArgument);
		}

		// The lock-file prompt comes before the directory entries are added and before the
		// empty-list check runs.
		if (hasFoundLockFile) {
			proceedWithRunningServer();
		}

		if (tempFiles != null) {
			for (String filename : tempFiles) {
				// list returns bare names, so each one is joined to the directory path with the
				// platform separator.
				myFiles.add(nsbFileLoc + File.separator + filename);
			}
		}

		if (myFiles.size() == 0) {
			myLogger.severe("The path(" + nsbFileLoc
					+ ") does not contain any " + NSB_FILE_SUFFIX + " files.");
			UMToolCommon.exit(ErrorCodes.IllegalArgument);
		}
	}

	private void proceedWithRunningServer() throws nUMToolMustTerminateException {
		myLogger.info("You are trying to use this tool with files that are currently used by a running server");
		myLogger.info("This may cause server shutdown. You can stop the server or make sure the files are not used.");
		myLogger.info("Do you wish to proceed? (Y/n)");
		// Only an answer starting with N or n stops the tool, with code 30; an empty line or any
		// other text proceeds, so Y is the default.
		String input = new Scanner(System.in).nextLine();
		if (input.startsWith("N") || input.startsWith("n")) {
			UMToolCommon.exit(30);
		}
	}

	private void processNSBFile(String fileName) throws IOException {
		// Shows only the part after the last separator, for example consumers.nsb for a full path.
		myLogger.info("Durables stored in "
				+ fileName
				.substring(fileName.lastIndexOf(File.separator) + 1) + ":");
		myLogger.info("--------------------------------");
		FileInputStream fin = null;
		fin = fFile.openFileInputStream(fileName);
		ArrayList<Consumer> consumers = new ArrayList<Consumer>();
		Consumer consumer;
		try (fEventInputStream eis = fStreamFactory.createInputStream(fin,
				eventInputStreamBufferSize)) {
			// eis is never reassigned, so the loop condition stays true and reading ends only when
			// readConsumer throws. An EOFException is caught as the normal end of the file, and
			// the consumers gathered up to then are printed.
			do {
				consumer = ConsumerManager.readConsumer(eis, null, 0, null);
				if (consumer != null) {
					consumers.add(consumer);
				}
			} while (eis != null);
		} catch (EOFException e) {
			/*do nothing*/
		}
		for (Consumer consumerTemp : consumers) {
			printDurableInfo(consumerTemp);
		}
	}

	private void printDurableInfo(Consumer consumer) {
		myLogger.info("Name : " + consumer.getName());
		myLogger.info("Type : " + consumer.getTypeString());
		myLogger.info("Last ACK : " + consumer.getLastAck());
		myLogger.info("Unique ID : " + consumer.getUniqueId());
		myLogger.info("Is shared : " + consumer.isShared());
		myLogger.info("Selector : " + consumer.getSelector());
		myLogger.info("Persistent : " + consumer.isPersistent());
		myLogger.info("Is serial : " + consumer.isSerial());
		myLogger.info("--------------------------------");
	}


	/**
	 * An inner, non-static class, so accept can set the outer hasFoundLockFile field. It accepts
	 * only names ending in .nsb and records RealmServer.lck when it sees that name.
	 */
	private class NSBFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			if (name.endsWith(NSB_FILE_SUFFIX)) {
				return true;
			} else {
				if (name.equals("RealmServer.lck")) {
					hasFoundLockFile();
				}
				return false;
			}
		}

		private void hasFoundLockFile() {
			hasFoundLockFile = true;
		}
	}
	
	

}
