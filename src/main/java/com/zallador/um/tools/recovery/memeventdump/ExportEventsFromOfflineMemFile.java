/*
 * Command-line tool that reads events from an offline memory store file and writes them to an XML
 * file, a JSON file or both. initialise must run first: it consumes the parameter map, validates
 * the input and output paths, reads the selector, event-id range, dumpdata flag and batch size,
 * and opens the store through the base class. execute then calls dump, which may build a protobuf
 * cache, clamps the requested id range to the store's first and last keys, and walks that range
 * once per output format. Matching events are batched, turned into beans by EventsExportService
 * and written by XMLExportWriter or JSONExportWriter; close releases the store.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.google.gson.stream.JsonWriter;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.server.protobuf.ProtobufCacheLookup;
import com.zallador.um.modules.storage.StorageProperties;
import com.zallador.um.modules.storage.StorageType;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventJsonBean;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.EventXMLBean;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.ExportDetails;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * 
 * Implements the ExportEventsFromOfflineMemFile Tool. This tool will export events from offline memory mem file to xml/json file.
 */
public class ExportEventsFromOfflineMemFile extends StoreAndFilteringBase implements UMToolInterface {

    /**
     * Parameter key for the event-data flag, also used in the help text and examples.
     */
    public static final String     DUMP_DATA                  = "dumpdata";
    /**
     * Written into the export details of both the XML and the JSON output.
     */
    public static final String     VERSION                    = "1.0";

    /**
     * Shared by both formats; once createProtobufCache hands it a cache, the JSON export renders
     * protobuf payloads as JSON.
     */
    private final EventsExportService eventsExportService = new EventsExportService();

    /**
     * Defaults to true, so event data is exported unless dumpdata is given as something other than
     * true.
     */
    private boolean                   dumpData                   = true;
    private XMLExportWriter        xmlExportWriter            = null;
    private JSONExportWriter        jsonExportWriter            = null;
    /**
     * Count of events written, reported in the finished log line; dumpToJSON sets it back to 0
     * before its run.
     */
    private long                   processedEventsNumber      = 0L;

	Logger logger;

    /**
     * Execute the tool.
     */
	@Override
	public void execute() throws Exception {
		logger.info("\nTool execution is started:");
		dump();
	}

	/**
	 * Hands a new tool instance and the raw arguments to UMToolCommon.executeTool.
	 */
	public static void main(String[] args) {
		UMToolCommon.executeTool(new ExportEventsFromOfflineMemFile(), args,false);
	}

	@Override
	public void initialise(Map<String, String> parameterList, Logger logger) throws Exception {
		// The logger is passed to the export service first, so both log through the same logger.
		this.logger = logger;
		eventsExportService.setLogger(this.logger);
		// Captured before the removals below empty the map, for the fine-level log line at the
		// end.
		String inputs = parameterList.toString();
		logger.info("\nTool initialization information:\n ");
		// Each recognised key is removed from the map, so whatever remains afterwards is an
		// unknown argument.
		fileName = parameterList.remove("memfileloc");
		xmlFileName = parameterList.remove("xmlfilename");
		jsonFileName = parameterList.remove("jsonfilename");
		validateFileExistsAndNotEmpty(this.logger, fileName);
		// At least one output format is required; with neither file name the tool exits with
		// NotEnoughParametersSupplied.
		if (xmlFileName == null && jsonFileName == null) {
			logger.severe("Export file location is not specified!");
			UMToolCommon.exit(ErrorCodes.NotEnoughParametersSupplied);
		}
		String dumpDataFromStore = parameterList.remove(DUMP_DATA);
		selectorParameter = parameterList.remove("selector");
		String startEid = parameterList.remove("starteid");
		String endEid = parameterList.remove("endeid");
		protobuf = parameterList.remove("protobufdescriptor");
		String batchSizeParam = parameterList.remove("batchsize");

		// Only the first leftover key is reported; e.g. an extra -foo=1 is named in the
		// InvalidArgumentKeyword message before the exit.
		if (!parameterList.isEmpty()) {
    	    int errorCode = ErrorCodes.InvalidArgumentKeyword;
    		logger.severe(ErrorCodes.getErrorContext(errorCode, parameterList.entrySet().iterator().next().getKey()));
    		UMToolCommon.exit(errorCode);		
		}
		
		setDescriptors(logger);
		// Both output paths are checked, and created if absent, before any event is read; a null
		// name is skipped.
		validateExportFileLocation(xmlFileName);
		validateExportFileLocation(jsonFileName);
		parseDumpData(dumpDataFromStore);
		parseSelectorAndCreateFilter(logger);
		
		// batchsize is applied only when isValidIntInput accepts it; otherwise batchSize keeps its
		// base-class value.
		if (batchSizeParam != null) {
			if (isValidIntInput(batchSizeParam, "batchsize", logger)) {
				batchSize = Integer.parseInt(batchSizeParam);
			}
		}
		

		// The StoragePublished factory passed here matches the casts to StoragePublished in the
		// dump loops and in createProtobufCache.
		storageProperties = new StorageProperties(StorageType.MIXED,  fileName, new StoragePublished.PublishedEventFactory());
		defineAndCreateStore(logger);
		parseStartAndEndId(logger, startEid, endEid);

		
		logger.fine("We have initialised " + getToolName() + " with: " + inputs);
	}

	@Override
	public void close() {
		// Closes the store opened in initialise.
		storage.close();
	}

    /**
     * Get tool name.
     * 
     * @return String - tool name.
     */
	@Override
	public String getToolName() {
		return "ExportEventsFromOfflineMemFile";
	}

    /**
     * Get tool description.
     * 
     * @return String tool description.
     */
	@Override
	public String getToolDescription() {
		return getToolName() + " dumps events to XML or JSON optionally using filter and protobuf description file.";
	}


	
	/**
	 * Get examples of using a tool.
	 * 
	 * @return The examples of tool command.
	 */
    @Override
    public String[] getToolExamples() {
           // Example command lines for the help output: the second adds a selector and an id
           // range, the third a data-based selector and a batch size.
           return new String[] {
                  getToolName()+" -memfileloc=C:\\source_folder\\protobuf_channel94fab9fe6d3a92 -"+DUMP_DATA+"=true -jsonfilename=C:\\destination_folder\\file_name.json -xmlfilename=C:\\destination_folder\\file_name.xml -protobufdescriptor=\"C:\\folder\\School.fds\"\n",
                  getToolName()+" -memfileloc=C:\\source_folder\\protobuf_channel94fab9fe6d3a92 -"+DUMP_DATA+"=true -jsonfilename=C:\\destination_folder\\file_name.json -xmlfilename=C:\\destination_folder\\file_name.xml -protobufdescriptor=\"C:\\folder\\School.fds\"\n-selector=\"teacher.name = 'Person2'  or teacher.name ='Person4'\" -starteid=10 -endeid=30 \n",
                  getToolName()+" -memfileloc=C:\\source_folder\\mixed_channel_name231859db942796.mem -jsonfilename=C:\\destination_folder\\file_name.json -selector=\"EVENTDATA.AS-STRING(0, 8) = 'data2702'\n-batchsize=1000" };
    }

	@Override
    public String getToolCategory() {
        return "9. Recovery";
       }

	
	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] { "memfileloc"};
	}

	@Override
	public String[] getToolArgumentsOptional() {
		// These keys and memfileloc are the only ones initialise removes; any other key leads to
		// the invalid-argument exit.
		return new String[] { "selector", DUMP_DATA, "starteid", "endeid", "xmlfilename", "jsonfilename", "protobufdescriptor", "batchsize" };
	}

	@Override
	public String getParameterDescription(String key) {
		// Help text per key. Every branch returns, so the mixed if and else-if chain acts as a
		// single lookup, and unknown keys get "Unknown Parameter".
		if (key.equals("memfileloc")) {
			return "Required parameter specifying absolute path for the memory files location. A folder with a mem files can be specified only for multi file storage, "
					+ "single memory file can be specified only for mixed/persistent store. ";
		} if (key.equals("xmlfilename")) {
			return "Optional parameter specifying xml file path to export events to. At least one of export file name as parameter (xmlfilepath or jsonfilepath) should be specified in order for the tool to work.";
		} if (key.equals("jsonfilename")) {
			return "Optional parameter specifying json file path to export events to. At least one of export file name as parameter (xmlfilepath or jsonfilepath) should be specified in order for the tool to work.";
		} else if (key.equals(DUMP_DATA)) {
			return "Optional parameter, when set to true tool will dump event data (base64 encoded): -<dumdata>=<true>. Default value is true. Exported json file will contain event data as Json node for protobuf events if protobuf description is specified.";
		} else if (key.equals("selector")) {
			return "Optional parameter specifying the selector to filter the events.";
		} else if (key.equals("starteid")) {
			return "Optional parameter specifying the startEID of event from mem file to start filtering/dumping from (default = 0).";
		}  else if (key.equals("endeid")) {
			return "Optional parameter specifying the endEID of event from mem file to filter/dump to (if not specified filtering/dumping will be done till the  last storage event id).";
		} else if (key.equals("protobufdescriptor")) {
			return "Optional parameter specifying the path to protocol buffer file descriptor for filtering based on event data. Specified protocol buffer file descriptor will be applied if mem file belongs to the protobuf channel with the same descriptor.";
		}  else if (key.equals("batchsize")) {
			return "Optional parameter specifying the events batch size to read from mem file and dump to output file, default value is 100.";
		} else {
			return "Unknown Parameter";
		}
	}

	@Override
	public String getNormalisedParameter(String key) {
		// Maps a key to its canonical lower-case spelling regardless of case, e.g. MemFileLoc to
		// memfileloc.
		if (key.equalsIgnoreCase("memfileloc")) {
			return "memfileloc";
		} if (key.equalsIgnoreCase("xmlfilename")) {
			return "xmlfilename";
		} if (key.equalsIgnoreCase("jsonfilename")) {
			return "jsonfilename";
		} else if (key.equalsIgnoreCase(DUMP_DATA)) {
			return DUMP_DATA;
		} else if (key.equalsIgnoreCase("selector")) {
			return "selector";
		} else if (key.equalsIgnoreCase("starteid")) {
			return "starteid";
		} else if (key.equalsIgnoreCase("endeid")) {
			return "endeid";
		} else if (key.equalsIgnoreCase("protobufdescriptor")) {
			return "protobufdescriptor";
		} else if (key.equalsIgnoreCase("batchsize")) {
			return "batchsize";
		}
		// Unrecognised keys are returned unchanged.
		return key;
	}

    /**
     * A null name passes silently. Otherwise it tries to create the file: a new empty file and an
     * existing file both pass, the existing one logged as overwritable. An exception, such as a
     * missing parent folder, logs the path as invalid and calls exitTool.
     */
    private void validateExportFileLocation(String fileName) throws nUMToolMustTerminateException {
        if (fileName != null) {
            try {
                // createNewFile returns false instead of throwing when the file already exists.
                boolean isNewFileCreated = new File(fileName).createNewFile();

                if (isNewFileCreated) {
                    String msg = String.format("Specified  file location [%s] is validated.", fileName);
                    logger.info(msg);
                }else {
                    String msg = String.format("Specified  file [%s] already exists, can be overwritten.", fileName);
                    logger.info(msg);
                }

            } catch (Exception e) {
                logger.severe(String.format("[%s] file location is invalid.", fileName));
                exitTool();
            }
        }
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" enables data
     * export while "yes" or "1" disables it; a missing value leaves the default true.
     */
    private void parseDumpData(String dumpDataFromStore) {
        try {
            if (dumpDataFromStore != null) {  
                dumpData = Boolean.parseBoolean(dumpDataFromStore);
            }
        } catch (Exception e) {
            logger.info("dumpData was not set, by default is set to true.");
        }
    }

    /**
     * Runs each requested export over the same clamped id range, XML first and then JSON.
     */
    private void dump() throws nUMToolMustTerminateException, IOException, XMLStreamException {
        
    	// The protobuf cache is built only when a descriptor file was supplied; without it JSON
    	// payloads stay Base64.
    	if(protobuf!=null) {
    		createProtobufCache();
    	}
        
        long actualStartEid = storage.getFirstKey();
        long actualEndEid = storage.getLastKey();

        // Clamps the requested range to the keys the store holds: with store keys 5 to 40,
        // starteid=10 and endeid=30 give 10 to 30, while endeid=99 gives 10 to 40. Without endeid
        // the store's last key is the end.
        actualStartEid = Math.max(actualStartEid, startEID);
        if (endEID != null) {
            actualEndEid = Math.min(actualEndEid, endEID);
        }

        
        if (xmlFileName != null) {
            dumpToXML(actualStartEid, actualEndEid);
        }
        
        if (jsonFileName != null) {
            dumpToJSON(actualStartEid, actualEndEid);
        } 

    }
    
    /**
     * Writes a JSON array whose first element is the export details object, followed by one object
     * per exported event. Any exception is logged and the tool exits with code 23.
     */
    private void dumpToJSON(long actualStartEid, long actualEndEid) throws nUMToolMustTerminateException {
        List<StoragePublished> pubEvents = new ArrayList<>();
        processedEventsNumber = 0;

        try {
            logger.info("Event dump to JSON is started. Please wait.");

            jsonExportWriter = new JSONExportWriter(jsonFileName);
            JsonWriter jsonWriter = jsonExportWriter.getWriter();
            // Opens the top-level array that holds the details and every event object; endArray
            // below closes it.
            jsonWriter.beginArray();

            writeExportDetailsToJson();
      
            // Keys are visited one by one, and a key with no event or one rejected by filterEvent
            // is skipped. If the start exceeds the end, the loop never runs and only the details
            // object is written.
            for (long storageKey = actualStartEid; storageKey <= actualEndEid; storageKey++) {

                StoragePublished pubEvent = (StoragePublished) storage.getEvent(storageKey);

                // An event is added only while the batch has room, and a full batch is flushed at
                // once, so no matching event is lost; with batchSize 100 and 250 matching keys,
                // batches of 100, 100 and 50 are written.
                if (pubEvent != null && filterEvent(pubEvent) && pubEvents.size() < batchSize) {
                    pubEvents.add(pubEvent);
                }
               
                //write events if batch size is reached or if endEid is reached
                if (pubEvents.size() == batchSize || (storageKey == actualEndEid)) {
                    // On the last key this can run with an empty list, which writes nothing.
                    List<EventJsonBean> eventsJsonBeans = eventsExportService.initializeEventsJsonBean(pubEvents, dumpData);
                    jsonExportWriter.writeEventArray(eventsJsonBeans);
                    processedEventsNumber += pubEvents.size();
                    pubEvents.clear();
                }
            }

            jsonWriter.endArray();
            // Closing the JsonWriter flushes and closes the buffered file writer beneath it.
            jsonWriter.close();

            String msg = String.format("Event dump to JSON is finished: total exported events [%s].", processedEventsNumber);
            logger.info(msg);
        } catch (Exception e) {
            logger.severe(String.format("Exception appeared while exporting to JSON: [%s].", e.getMessage()));
            UMToolCommon.exit(23);
        }
    }

    /**
     * The details carry the tool version and, when a descriptor file was given, its whole content
     * as Base64.
     */
    private void writeExportDetailsToJson() throws IOException {
        ExportDetails details = new ExportDetails();
        details.setToolVersion(VERSION);
        if(protobuf != null) {
            byte[] descriptor = fFile.readAllBytes(new File(protobuf));
            String base64Descriptor = new String(Base64.getEncoder().encode(descriptor));
            details.setDescriptor(base64Descriptor);
        }

        jsonExportWriter.writeExportDetails(details);
    }
            
    /**
     * Uses the same batching as dumpToJSON, but the events sit in an events element after an
     * export details element. A failure inside the try is logged and the tool exits with code 23.
     * The XMLExportWriter is created before the try, so an error opening it propagates to the
     * caller instead.
     */
    private void dumpToXML(long actualStartEid, long actualEndEid) throws IOException, XMLStreamException, nUMToolMustTerminateException {
        xmlExportWriter = new XMLExportWriter(xmlFileName);

        List<StoragePublished> pubEvents = new ArrayList<>();

        logger.info("Event dump to XML is started. Please wait.");
        try {
            xmlExportWriter.startDocument();
            writeExportDetails();

            xmlExportWriter.startEventsElement();

            for (long storageKey = actualStartEid; storageKey <= actualEndEid; storageKey++) {

                StoragePublished pubEvent = (StoragePublished) storage.getEvent(storageKey);

                if (pubEvent != null && filterEvent(pubEvent) && pubEvents.size() < batchSize) {
                    pubEvents.add(pubEvent);
                }

                //write events if batch size is reached or if endEid is reached
                if (pubEvents.size() == batchSize || (storageKey == actualEndEid)) {
                    // The batch is flushed when full or on the last key, where it may be empty.
                    exportEventBatchToXML(pubEvents);
                    processedEventsNumber += pubEvents.size();
                    pubEvents.clear();
                }

            }

            // The events element is closed before the document is ended and the writer is closed.
            xmlExportWriter.endEventsElement();
            xmlExportWriter.endDocument();

            xmlExportWriter.close();

            // print metrics
            logger.info(String.format("Event dump to XML is finished: total exported events [%s].", processedEventsNumber));
        } catch (Exception e) {
            logger.severe(String.format("Exception appeared while exporting to XML: [%s].", e.getMessage()));
            UMToolCommon.exit(23);
        }

    }

    /**
     * Writes the ExportDetails element with ToolVersion and, if a descriptor file was given, the
     * file's bytes as Base64 in Descriptor.
     */
    private void writeExportDetails() throws XMLStreamException, IOException {
        xmlExportWriter.startExportDetailsElement( "ExportDetails");
        xmlExportWriter.writeElement("ToolVersion", VERSION);
        if(protobuf != null) {
            byte[] descriptor = fFile.readAllBytes(new File(protobuf));
            String base64Descriptor = new String(Base64.getEncoder().encode(descriptor));
            xmlExportWriter.writeElement("Descriptor", base64Descriptor);
        }
        xmlExportWriter.endExportDetailsElement();
    }

    private void exportEventBatchToXML(List<StoragePublished> pubEvents) throws XMLStreamException,
            nIllegalArgumentException {

        // Converts the batch to beans using the dumpdata flag and writes one element per bean.
        List<EventXMLBean> eventXMLBeans = eventsExportService.initializeXMLEventsBean(pubEvents, dumpData);
        xmlExportWriter.writeEventElements(eventXMLBeans);

        // cleanup memory objects
        eventXMLBeans.clear();
    }
    

    /**
     * Builds a channel-level protobuf cache from the descriptors, keyed by the channel id of the
     * store's first event. It then checks that this event's header type has a descriptor; if not,
     * it logs an error and calls exitTool. The check covers only that first event.
     */
    protected void createProtobufCache() throws IOException, nUMToolMustTerminateException {       
    	long firstKey = storage.getFirstKey();
        StoragePublished pubEvent = (StoragePublished) storage.getEvent(firstKey);
        toolProtobufCache = ProtobufCacheLookup.getInstance().createChannelLevelProtobufCacheWithDescriptor(pubEvent.getPubEvent().getChannelAttributesId(), null, descriptors, "umtools");
        if (eventsExportService.checkEventJMSTypeMissingInDescriptor(pubEvent.getPubEvent(), toolProtobufCache)) {          
            logger.severe("Event JMSType was not found in specified protobuf descriptor!");
            exitTool();
        }
        // The export service receives the cache only after the check passes, which enables JSON
        // rendering of protobuf payloads.
        eventsExportService.setProtobufCache(toolProtobufCache);
    }
}
