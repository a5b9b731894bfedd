/*
 * Shared state and helpers for tools that open an on-disk event store and select events from it.
 * Subclasses fill the protected fields from parameters such as the file name, selector, id range
 * and protobuf path. They then call defineAndCreateStore to open a multi-file or single-file
 * store, parseStartAndEndId and parseSelectorAndCreateFilter to set the range and filter, and
 * filterEvent for each event. Validation failures log a severe message and call exitTool, which
 * passes the IllegalArgument error code to UMToolCommon.exit. The public String constants name
 * tool parameters and the XML and JSON tags shared with the export and import code.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.ParseException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.server.protobuf.nProtobufDataConverter;
import com.zallador.um.modules.storage.Storage;
import com.zallador.um.modules.storage.StorageFactory;
import com.zallador.um.modules.storage.StorageProperties;
import com.zallador.um.modules.storage.StorageType;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreAndFilteringBase {

	public static final String MEM_FILE_LOCATION = "memfileloc";
	public static final String XML_FILE_PATH = "xmlfilename";
	public static final String JSON_FILE_PATH = "jsonfilename";
	private static final String SUFFIX = ".mem";
	public static final String SELECTOR = "selector";
	public static final String START_ID = "starteid";
	public static final String END_ID = "endeid";
	public static final String BATCH_SIZE = "batchsize";
	public static final String PROTOBUF_DESCRIPTOR = "protobufdescriptor";
	public static final String XML_VERSION_TAG = "ToolVersion";
	public static final String XML_PROTOBUF_DESCRIPTOR_TAG = "Descriptor";
	public static final String XML_EXPORT_DETAILS_TAG = "ExportDetails";
	
	public static final String JSON_VERSION_FIELD = "toolVersion";

	protected String xmlFileName = null;
	protected String jsonFileName = null;
	protected String fileName;
	protected fFilter filter;
	protected Storage storage;
	protected String storeType;
	protected String protobuf = null;
	protected fProtobufCache toolProtobufCache;
	protected byte[][] descriptors = null;
	/**
	 * Inclusive lower bound of the event id range; 0 means from the first event.
	 */
	protected long startEID = 0;
	/**
	 * Inclusive upper bound; while null, isValidStoragePublished applies no upper limit.
	 */
	protected Long endEID = null;
	protected StorageProperties storageProperties;
	protected String selectorParameter = "";
	protected int batchSize = 100;

	/**
	 * Returns true to keep the event. When a protobuf cache is present, a dictionary converter is
	 * installed first so the filter can match on protobuf fields. Without a filter every event
	 * passes, including events outside the id range, because the range check lives only in
	 * isValidStoragePublished.
	 */
	protected boolean filterEvent(StoragePublished nmEvent) {

		if (toolProtobufCache != null)
			updateStoragePublishedWithProtobuf(nmEvent);
		
		if (filter != null)
			return isValidStoragePublished(nmEvent);

		return true;
	}

	private void updateStoragePublishedWithProtobuf(StoragePublished nmEvent) {

		/*
		 * This will include filter enabling
		 */
		updateFilterDictionaryInStoragePublished(nmEvent);
	}

	protected boolean isValidStoragePublished(StoragePublished event) {
		nPublished nEvent = event.getPubEvent();

		// Example: with startEID 10 and endEID 20, ids 10 through 20 that also match the selector
		// are kept; id 21 fails the range test, and short-circuiting skips filter.isMatch.
		if (endEID != null)
			return nEvent.getEID() >= startEID && nEvent.getEID() <= endEID && filter.isMatch(nEvent);

		return nEvent.getEID() >= startEID && filter.isMatch(nEvent);
	}

	protected void defineAndCreateStore(Logger l) throws Exception {

		// A directory path is opened as a multi-file store; any other path is treated as a single
		// .mem file whose store kind is then detected.
		if (new File(fileName).isDirectory())
			createMultiFileStorage(l);
		else
			createMixedOrPersistentStore(l);

		l.info("\nMemory File Summary: ");
		l.info("\tStorage type = " + storeType);
		l.info("\tSize = " + storage.getUsedDiskSpace());
		l.info("\t%Free = " + storage.getFreeFileSpacePercentage());
		l.info("\tFirst ID = " + storage.getFirstKey());
		l.info("\tLast ID = " + storage.getLastKey());
		l.info("\tNumber of events = " + storage.size());
		String strLog = "Found and loaded " + storage.size() + " events from " + fileName;
		l.log(Level.SEVERE, strLog);
	}

	protected void parseStartAndEndId(Logger l, String startEIDValue, String endEIDValue)
			throws nUMToolMustTerminateException, IOException {
		// Set the Start EID if specified, keep the default value otherwise
		if (null != startEIDValue && isValidLongInput(startEIDValue, START_ID, l)) {
			this.startEID = Long.parseLong(startEIDValue);
		}

		// Set the End EID if specified, assign value returned by
		// Storage.getLastKey()) otherwise
		if (null != endEIDValue && isValidLongInput(endEIDValue, END_ID, l)) {
			this.endEID = Long.parseLong(endEIDValue);
		} else if (storage != null)
		{
			this.endEID = storage.getLastKey();
		}

		// The comparison runs only when an end id was supplied, so an end defaulted from
		// getLastKey is never compared. Example: starteid 10 with endeid 5 logs the error and
		// calls exitTool.
		if (null != endEIDValue && startEID > endEID) {
			l.severe("EndEID can not be less than StartEID");
			exitTool();
		}

	}

	protected boolean isValidLongInput(String input, String paramName, Logger l)
			throws nUMToolMustTerminateException {
		try {
			// A parse failure and a negative value land in the same catch, which logs the
			// parameter name and raw value before calling exitTool.
			if (0 > Long.parseLong(input))
				throw new nIllegalArgumentException(String.format("%s can not be negative!", paramName));
		} catch (Exception e) {
			l.severe(String.format("%s parsing exception for value [%s]: [%s].", paramName, input, e.getMessage()));
			exitTool();

		}
		return true;
	}
	protected boolean isValidIntInput(String input, String paramName, Logger l) throws nUMToolMustTerminateException{
		try {
			int nBatchSize = Integer.parseInt(input);
			if (0 > nBatchSize)
				throw new nIllegalArgumentException(String.format("%s can not be negative!", paramName));
			// Zero is accepted for other integer parameters but rejected for batch size. For
			// example, "0" fails only for batchsize, while "-1" fails for any name.
			if (paramName.equals(BATCH_SIZE) && nBatchSize == 0) // batch size can not be zero
				throw new nIllegalArgumentException(String.format("%s can not be zero!", paramName));
		} catch (Exception e) {
			l.severe(String.format("%s parsing exception for value [%s]: [%s].", paramName, input, e.getMessage()));
			exitTool();
		}

		return true;
	}

	protected void exitTool() throws nUMToolMustTerminateException {
		UMToolCommon.exit(ErrorCodes.IllegalArgument);
	}

	protected void parseSelectorAndCreateFilter(Logger l) throws Exception {
		// The field defaults to the empty string, so this branch runs unless a subclass sets it to
		// null; a null selector yields a filter built from an empty expression.
		if (null != selectorParameter) {
			try {
				filter = new MessageFilter(selectorParameter).createFilter();
				l.info(String.format("Created filter: [%s] will be applied.", selectorParameter));
			} catch (ParseException e) {
				l.severe(String.format("Exception when parsing selector for the filter: [%s].", e.getMessage()));
				exitTool();
			}
		} else {
			l.info("Selector for filter is not specified.");
			filter = new MessageFilter("").createFilter();
		}
	}

	private void createMixedOrPersistentStore(Logger l) throws Exception {
		// Example: "/data/chan.mem" becomes store name "/data/chan"; a name without the suffix
		// leaves the store name as already set on the properties.
		if (fileName.endsWith(SUFFIX))
			storageProperties.setStoreName(fileName.substring(0, fileName.length() - SUFFIX.length()));

		// Set to 0 here, whereas createMultiFileStorage sets 50000.
		storageProperties.setEventsPerSpindle(0);

		// The same properties are opened twice: first with whatever type they already carry
		// (labelled MIXED below), then as PERSISTENT. The store that holds events is kept and the
		// other is closed, with persistent preferred when both hold events.
		Storage mixedMemoryStore = StorageFactory.create(this.storageProperties);

		storageProperties.setType(StorageType.PERSISTENT);
		Storage persistentFileStore = StorageFactory.create(this.storageProperties);

		if (persistentFileStore.size() > 0) {
			this.storage = persistentFileStore;
			this.storeType = String.valueOf(StorageType.PERSISTENT);

			mixedMemoryStore.close();
		} else if (mixedMemoryStore.size() > 0) {
			this.storage = mixedMemoryStore;
			this.storeType = String.valueOf(StorageType.MIXED);
			persistentFileStore.close();
		} else
		{
			// Here both stores are empty by size. If neither has a key range, the file cannot be
			// identified and the tool exits; otherwise the store whose first and last keys differ
			// is kept, again preferring persistent.
			if (persistentFileStore.getLastKey() == persistentFileStore.getFirstKey()
					&& mixedMemoryStore.getLastKey() == mixedMemoryStore.getFirstKey()) {
				persistentFileStore.close();
				mixedMemoryStore.close();
				l.severe(String.format(
						"Memory file [%s] can be empty or can belong to reliable store or can be part of multi file store.",
						fileName));

				exitTool();
			} else if (persistentFileStore.getLastKey() != persistentFileStore.getFirstKey()) {
				this.storage = persistentFileStore;
				this.storeType = String.valueOf(StorageType.PERSISTENT);
				mixedMemoryStore.close();
			} else {
				this.storage = mixedMemoryStore;
				this.storeType = String.valueOf(StorageType.MIXED);
				persistentFileStore.close();
			}

		}
	}

	private void createMultiFileStorage(Logger l) throws IOException, nUMToolMustTerminateException {
		l.info(String.format("Got memFileLocation as directory: %s. Trying to create MultiFile storage.", fileName));
		
		try {
			// A creation exception is only logged, so the null or empty check below decides
			// whether the tool exits.
			storageProperties.setEventsPerSpindle(50000);
			storage = StorageFactory.create(storageProperties);
			storeType = "MULTI_FILE";
		} catch (Exception ex) {
			l.severe(String.format("Exception when creating MultiFile storage: [%s].", ex.getMessage()));
		}
		if (null == storage || storage.size() < 1) {
			l.severe(
					String.format("Specified folder [%s] contains not valid multi files or files can be empty.",
							fileName));
			exitTool();
		}

	}
	

	public void setDescriptors(Logger l) throws nUMToolMustTerminateException {
		// Nothing happens when no descriptor path was given; a read failure logs the path and
		// exits.
		if ((protobuf != null)) {
			try {
				
				descriptors = getDescriptors(protobuf);
				
			} catch (IOException e) {
				l.severe(String.format("Exception  reading descriptor from: [%s] : [%s]", protobuf, e.getMessage()));
				exitTool();
			}
		}
	}
	
	private int readFromMemFileName(Logger l) throws nUMToolMustTerminateException 
	{
		int nSpindleSize = 50000;
		Long firstEID = null, lastEID = null;
		
		File[] files = new File(fileName).listFiles();
		if (null != files) {
			for (File f : files) {
				if (f.isFile()) {
					if (f.getName().contains("state"))
						continue; // This is state file for multi file, skip it
					try {
						firstEID = Long.parseLong(f.getName().substring(0, f.getName().indexOf("_")));
						lastEID = Long.parseLong(
								f.getName().substring(f.getName().indexOf("_") + 1, f.getName().indexOf(".")));
						break;

					} catch (Exception e) {
						l.severe("Spindle size can not be read from .mem files name!");
					}
				}
			}
		}
		if (null != lastEID)
			nSpindleSize = (int) (lastEID - firstEID) + 1;
		else {
			l.severe("Spindle size can not be read from .mem files name!");
			exitTool();
		}
		
		return nSpindleSize;
		
	}
	

	public void updateFilterDictionaryInStoragePublished(StoragePublished nmEvent) {
		// Builds a converter from the event's own published data and attaches it back to that same
		// event, so later dictionary reads, as in filter matching, go through it.
		nProtobufDataConverter nProtoConverter = new nProtobufDataConverter(nmEvent.getPubEvent());
		nmEvent.getPubEvent().setDictionaryConverter(nProtoConverter);
	}

	public static byte[][] getDescriptors(String protobuf) throws IOException {

		// The whole file is read into memory and returned as the only row of the two-dimensional
		// array.
		byte[] buf = fFile.readAllBytes(new File(protobuf));

		byte[][] desc = new byte[1][buf.length];
		desc[0] = buf;
		return desc;
	}
	
	protected void validateFileExistsAndNotEmpty(Logger l, String fileName) throws nUMToolMustTerminateException {
		File f = new File(fileName);

		// A missing file and a file of exactly 8 bytes both end in exitTool; any other length
		// passes.
		if (!f.exists()) {
			l.severe("Specified file does not exist or specified format is invalid, please check path (e.g. .mem exists in the file name) and try again");
			exitTool();
		} else if (f.length() == 8) // A file of 8 bytes holds no data
		{
			l.severe("Specified file has no data, please check path and try again.");
			exitTool();
		}

	}
	

	
}
