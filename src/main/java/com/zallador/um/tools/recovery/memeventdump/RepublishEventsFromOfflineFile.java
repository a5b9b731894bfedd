/*
 * Reads events from one of three offline sources (a .mem store, an XML export or a JSON export),
 * rebuilds each one as a published event, and republishes the events that pass the selector and
 * event-ID filters to a channel or queue on a realm. initialise checks the parameters, loads any
 * protobuf descriptor, builds the filter, opens the session and finds the destination, all before
 * execute reads the source. Each source loop fills a list up to batchSize and sends it through
 * republishEventsBatch, which publishes and commits one transaction per batch. The protobuf cache
 * is built lazily from the first event and then shared by every later event, and descriptors read
 * from an export file take the place of the command-line descriptor.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.google.gson.stream.JsonReader;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.StringEscapeUtils;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.EventConverter;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionException;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.server.protobuf.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.protobuf.nProtobufDataConverter;
import com.zallador.um.modules.storage.StorageProperties;
import com.zallador.um.modules.storage.StorageType;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.BaseEventBean;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventDataType;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventDictionaryBean;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventJsonBean;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.JsonResponse;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.EventXMLBean;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.ExportDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

/**
 * Fields such as fileName, xmlFileName, jsonFileName, selectorParameter, batchSize, startEID,
 * endEID, descriptors, toolProtobufCache, storage and storageProperties are inherited from
 * StoreAndFilteringBase, which also provides filterEvent and exitTool.
 */
public class RepublishEventsFromOfflineFile extends StoreAndFilteringBase implements UMToolInterface {

    /**
     * Keys of the two required arguments; getToolArgumentsRequired returns them, and
     * getParameterDescription uses them as lookup keys.
     */
    public static final String REALM = "realm";
    public static final String CHANNEL_NAME = "channelname";
    /**
     * Compared with the toolVersion found in an export file's details; a mismatch is only logged
     * as severe and the import still goes on.
     */
    public static final String VERSION = "1.0";
    /**
     * Key inside a JSON event's eventData object that holds the Base64 payload; parseData accepts
     * it only when the event's data format is Base64.
     */
    public static final String ENCODED_DATA = "encodedData";

    private String realmParam;
    private String channelName;
    /**
     * Opened in validateRealmAndChannelName during initialise and closed in close; it stays null
     * if initialisation stops before the session is created.
     */
    private nSession session;
    /**
     * findChannel sets at most one of channel and queue. republishEventsBatch checks queue first,
     * so a found queue takes priority.
     */
    private nChannel channel = null;
    private nQueue queue = null;
    /**
     * Built again for every batch in republishEventsBatch from whichever destination was found,
     * then passed to nTransactionFactory.create.
     */
    private nTransactionAttributes nta;
    private XMLImportReader xmlImportReader;
    private JSONImportReader jsonImportReader;
    /**
     * Filled only from the export details of an XML or JSON file. It holds a single element with
     * the decoded descriptor-set bytes, and createProtobufCache prefers it over the command-line
     * descriptors.
     */
    private byte[][] exportedFileDescriptors = null;

    /**
     * Assigned in initialise. Every other method logs through it, so initialise must run before
     * execute or close.
     */
    Logger logger;

    /**
     * Relies on initialise having already set the source file name, the filter, batchSize and the
     * destination.
     */
    public void execute() throws Exception {
        logger.info("\nTool execution is started:");
        processSourceFile();
    }

    /**
     * UMToolCommon.executeTool takes over argument parsing and the tool's lifecycle. This class
     * supplies only the hooks it calls.
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new RepublishEventsFromOfflineFile(), args, false);
    }

    /**
     * Each known key is removed from the map as it is read, so any key left afterwards is one the
     * tool does not recognise. Validation then runs in order: unknown keys, the source count,
     * descriptors, the selector, the ID range, the batch size, and finally the realm and
     * destination.
     */
    @Override
    public void initialise(Map<String, String> parameterList, Logger logger) throws Exception {
        this.logger = logger;

        // The map is turned into a string before the removals below, so the closing fine log still
        // shows every parameter the caller passed.
        String parameters = parameterList.toString();
        logger.info("\nTool initialization information:\n ");
        super.fileName = parameterList.remove("memfileloc");
        super.xmlFileName = parameterList.remove("xmlfilename");
        super.jsonFileName = parameterList.remove("jsonfilename");
        realmParam = parameterList.remove(REALM);
        channelName = parameterList.remove(CHANNEL_NAME);
        selectorParameter = parameterList.remove("selector");
        String startEidParam = parameterList.remove("starteid");
        String endEidParam = parameterList.remove("endeid");
        String batchSizeParam = parameterList.remove("batchsize");
        super.protobuf = parameterList.remove("protobufdescriptor");

        // Only the first leftover key is named in the error, even when several unknown keys were
        // passed.
        if (!parameterList.isEmpty()) {
            int exitCode = ErrorCodes.InvalidArgumentKeyword;
            logger.severe(ErrorCodes.getErrorContext(exitCode, parameterList.entrySet().iterator().next().getKey()));
            UMToolCommon.exit(exitCode);
        }

        // At least one source is required. For example, a run with only realm and channelname set
        // exits with NotEnoughParametersSupplied.
        if (xmlFileName == null && jsonFileName == null && fileName == null) {
            logger.severe("Import file location is not specified!");
            UMToolCommon.exit(ErrorCodes.NotEnoughParametersSupplied);
        }
        // The pairwise test rejects any two sources together. For example, memfileloc plus
        // xmlfilename makes the third clause true, and all three together make every clause true.
        if (xmlFileName != null && jsonFileName != null || fileName != null && jsonFileName != null
                || fileName != null && xmlFileName != null) {
            logger.severe("Please specify only one source for import!");
            exitTool();
        }

        // Descriptors are loaded before validateRealmAndChannelName, because findChannel's
        // protobuf check compares the destination against descriptors[0].
        setDescriptors(this.logger);
        parseSelectorAndCreateFilter(logger);
        parseStartAndEndId(this.logger, startEidParam, endEidParam);
        // A batchsize is applied only when isValidIntInput accepts it. Otherwise batchSize keeps
        // the value it already had from the base class.
        if (batchSizeParam != null && isValidIntInput(batchSizeParam, "batchsize", logger)) {
            batchSize = Integer.parseInt(batchSizeParam);
        }

        // Connecting to the realm and finding the destination here means a bad realm or store name
        // stops the tool before any source file is read.
        validateRealmAndChannelName();

        logger.fine("We have initialised " + getToolName() + " with: " + parameters);
    }

    /**
     * storage exists only for a .mem source, and session may be null if initialisation ended
     * early, so both are checked for null before closing.
     */
    @Override
    public void close() throws Exception {
        if (storage != null) {
            storage.close();
        }
        if (session != null) {
            nSessionFactory.close(session);
        }
    }

    @Override
    public String getToolName() {
        return RepublishEventsFromOfflineFile.class.getSimpleName();
    }

    @Override
    public String getToolDescription() {
        return getToolName() + " imports events from XML, JSON or .mem file optionally using filter and protocol buffer file descriptor and republishes events to specified store.";
    }

    public String[] getToolExamples() {
        return new String[]{getToolName() + " -jsonfilename=C:\\source_folder\\filename.json -protobufdescriptor=\"C:\\protobuf_folder\\School.fds\" -selector=\"teacher.name = 'Person2' or teacher.name ='Person4'\" -realm=\"nhp://0.0.0.0:11000\" -channelname=\"destination_channel_name\"",
                getToolName() + " -memfileloc=C:\\source_folder\\proto_channelb31238f42a49b -selector=\"EVENTDATA.AS-STRING(0, 8) = 'data2702'\" -realm=\"nhp://0.0.0.0:11000\" -channelname=\"destination_queue_name\" -starteid=0 -endeid=90",
                getToolName() + " -xmlfilename=C:\\source_folder\\filename.xml -selector=\"EVENTDATA.TAG = '3' or EVENTDATA.TAG = '33'\" -realm=\"nhp://0.0.0.0:11000\" -channelname=\"destination_channel_name\" -endeid=50 -batchsize=1000"};
    }

    @Override
    public String getToolCategory() {
        return "9. Recovery";
    }

    @Override
    public String[] getToolArgumentsRequired() {
        return new String[]{REALM, CHANNEL_NAME};
    }

    @Override
    public String[] getToolArgumentsOptional() {
        return new String[]{"memfileloc", "xmlfilename", "jsonfilename", "protobufdescriptor", "selector", "starteid", "endeid", "batchsize"};
    }

    /**
     * Maps any casing of the optional keys to their lower-case form, so "StartEID" becomes
     * "starteid". realm, channelname and unknown names have no branch and come back unchanged.
     */
    @Override
    public String getNormalisedParameter(String parameter) {
        if (parameter.equalsIgnoreCase("memfileloc")) {
            return "memfileloc";
        } else if (parameter.equalsIgnoreCase("xmlfilename")) {
            return "xmlfilename";
        } else if (parameter.equalsIgnoreCase("jsonfilename")) {
            return "jsonfilename";
        } else if (parameter.equalsIgnoreCase("selector")) {
            return "selector";
        } else if (parameter.equalsIgnoreCase("starteid")) {
            return "starteid";
        } else if (parameter.equalsIgnoreCase("endeid")) {
            return "endeid";
        } else if (parameter.equalsIgnoreCase("protobufdescriptor")) {
            return "protobufdescriptor";
        } else if (parameter.equalsIgnoreCase("batchsize")) {
            return "batchsize";
        }
        return parameter;
    }

    /**
     * Matches exact lower-case names only, so it expects a name that has already been through
     * getNormalisedParameter.
     */
    @Override
    public String getParameterDescription(String parameter) {
        if (parameter.equals("memfileloc")) {
            return "Optional parameter specifying absolute path for the memory files location. A folder with a mem files can be specified only for multi file storage, single memory file can be specified only for mixed/persistent store. One source file should be specified: memfileloc, xmlfilename or jsonfilename.";
        } else if (parameter.equals("xmlfilename")) {
            return "Optional parameter specifying xml file path to import events from. One source file should be specified: memfileloc, xmlfilename or jsonfilename.";
        } else if (parameter.equals("jsonfilename")) {
            return "Optional parameter specifying json file path to import events from. One source file should be specified: memfileloc, xmlfilename or jsonfilename.";
        } else if (parameter.equals(REALM)) {
            return "Required parameter specifying realm server name/address for republishing events.";
        } else if (parameter.equals(CHANNEL_NAME)) {
            return "Required parameters specifying  destination store name for republishing events to it. ";
        } else if (parameter.equals("selector")) {
            return "Optional parameter specifying the selector to filter the events.";
        } else if (parameter.equals("starteid")) {
            return "Optional parameter specifying the startEID of event from source file to start filtering/importing from (default = 0).";
        } else if (parameter.equals("endeid")) {
            return "Optional parameter specifying the endEID of event from source file to filter/import to. If not specified filtering/importing will be done till last storage event id.";
        } else if (parameter.equals("batchsize")) {
            return "Optional parameter specifying the event batch size used for import and republishing events to the store (default = 100).";
        } else if (parameter.equals("protobufdescriptor")) {
            return "Optional parameter specifying the path to protocol buffer file descriptor for filtering events based on event data.";
        }
        return "Unknown Parameter";
    }

    /**
     * Chooses the transaction target, with a queue taking priority over a channel. An empty list
     * publishes nothing and only logs a severe message; this can happen when a loop's final flush
     * finds no matching events.
     */
    private void republishEventsBatch(List<nConsumeEvent> events) throws nUMToolMustTerminateException, nTransactionException {
        if (queue != null) {
            nta = new nTransactionAttributes(queue);
        } else if (channel != null) {
            nta = new nTransactionAttributes(channel);
        } else {
            logger.severe("Channel/queue are not defined, republish is not completed!");
            exitTool();
        }
        if (!events.isEmpty()) {
            transactionalRepublishEventsBatch(events);
        } else {
            logger.severe("No events found for republishing.");
        }
    }

    /**
     * Copies the batch into a Vector for trans.publish and clears the caller's list at once, so
     * each import loop can keep reusing one list. The logged start and end IDs come from the first
     * and last events in the batch. Any failure in publish or commit ends the tool with exit code
     * 23 instead of going through exitTool.
     */
    private void transactionalRepublishEventsBatch(List<nConsumeEvent> events) throws nUMToolMustTerminateException {
        Vector publishBatch = new Vector<>(events);
        events.clear();
        nTransaction trans = nTransactionFactory.create(nta);
        try {
            trans.publish(publishBatch);
            trans.commit();
            long endEID = ((nConsumeEvent) publishBatch.get(publishBatch.size() - 1)).getEventID();
            long startEID = ((nConsumeEvent) publishBatch.get(0)).getEventID();
            String message = String.format("Transaction committed, trId [%s] with vector size [%s], events published from startEID: [%s] till endEID: [%s].",
                    trans.getTXID(), publishBatch.size(), startEID, endEID);
            logger.info(message);
            publishBatch.clear();
        } catch (Exception e) {
            logger.severe(String.format("Transaction [%s] publish failed: [%s].", trans.getTXID(), e.getMessage()));
            UMToolCommon.exit(23);
        }
    }

    /**
     * initialise has already rejected zero sources and more than one source, so at most one of
     * these branches runs on a normal path. Each branch first checks that its file exists and is
     * not empty.
     */
    private void processSourceFile() throws IOException, nUMToolMustTerminateException, XMLStreamException {
        if (fileName != null) {
            validateFileExistsAndNotEmpty(logger, fileName);
            importFromMemFileAndRepublish();
        }
        if (xmlFileName != null) {
            validateFileExistsAndNotEmpty(logger, xmlFileName);
            xmlImportReader = new XMLImportReader(xmlFileName);
            importFromXMLAndPublish();
        }
        if (jsonFileName != null) {
            validateFileExistsAndNotEmpty(logger, jsonFileName);
            jsonImportReader = new JSONImportReader(jsonFileName);
            importFromJSONAndRepublish();
        }
    }

    /**
     * The outer loop runs while the reader has tokens left, and the inner loop fills the list up
     * to batchSize with matching events only. When a read gives no event and the reader is
     * exhausted, the partial batch is flushed. For example, with batchSize 100 and 250 matching
     * events, batches of 100, 100 and 50 are published. Any exception, including a parse error in
     * one event, ends the tool through exitTool.
     */
    private void importFromJSONAndRepublish() throws IOException, nUMToolMustTerminateException {
        try {
            validateWellFormedJsonSourceFile();
            logger.info("Importing from JSON file started! Please wait.");

            List<nConsumeEvent> events = new ArrayList<>();
            JsonReader jsonReader = jsonImportReader.getReader();
            while (jsonReader.hasNext()) {
                while (events.size() < batchSize) {
                    JsonResponse jsonExportEventOrExportDetail = jsonImportReader.readJsonEvent("toolVersion");
                    // Export details are handled as soon as they are read. Descriptors found there
                    // affect the protobuf cache only if they arrive before the first event creates
                    // it.
                    if (jsonExportEventOrExportDetail.getExportDetails() != null) {
                        processJsonExportDetails(jsonExportEventOrExportDetail.getExportDetails());
                    }
                    EventJsonBean jsonExportEvent = jsonExportEventOrExportDetail.getEventJsonBean();
                    if (jsonExportEvent != null) {
                        // The cache must exist before the event is built, because
                        // createnPublishedFromExportEvent and parseData choose their protobuf
                        // handling from whether toolProtobufCache is null.
                        createProtobufCache(jsonExportEvent.getChanID());
                        StoragePublished storagePublished = new StoragePublished();
                        storagePublished.setPubEvent(createnPublishedFromExportEvent(jsonExportEvent));
                        // Only events that filterEvent accepts are converted into consume events.
                        // Rejected events do not count toward batchSize.
                        if (filterEvent(storagePublished)) {
                            events.add(EventConverter.nPublishedTonConsumeEvent(storagePublished.getPubEvent()));
                        }
                    } else if (!jsonReader.hasNext()) {
                        break;
                    }
                }
                republishEventsBatch(events);
                events.clear();
            }
            jsonReader.close();
        } catch (Exception e) {
            logger.severe(String.format("Error importing from json and publishing: [%s].", e.getMessage()));
            exitTool();
        } finally {
            // The finally block closes the reader again, so it is closed even when an exception
            // skips the close inside the try block.
            jsonImportReader.getReader().close();
        }
    }

    /**
     * The whole file is checked for well-formed JSON before streaming begins, so a corrupt file
     * stops the tool before any batch is published.
     */
    private void validateWellFormedJsonSourceFile() throws IOException, nUMToolMustTerminateException {
        if (!JsonWellFormedValidator.validate(jsonFileName)) {
            logger.severe("Json file is corrupted.");
            exitTool();
        }
    }

    // Descriptors exported with the source file take precedence over the one given on the command line.
    private void createProtobufCache(long chanId) {
        // The cache is built once only, using the channel ID of the first event seen, and is never
        // rebuilt. If neither descriptor source is present it stays null, and every later call
        // tries again with the same result.
        if (toolProtobufCache == null) {
            if (exportedFileDescriptors != null) {
                toolProtobufCache = ProtobufCacheLookup.getInstance().createChannelLevelProtobufCacheWithDescriptor(chanId, null, exportedFileDescriptors, "tool");
                logger.info("Source file contains protobuf descriptor, it will be used for republishing.");
            } else if (descriptors != null) {
                toolProtobufCache = ProtobufCacheLookup.getInstance().createChannelLevelProtobufCacheWithDescriptor(chanId, null, descriptors, "tool");
                logger.info("Source file does not contain protobuf descriptor, specified protobuf file descriptor will be used for republishing.");
            }
        }
    }

    /**
     * Rebuilds a publishable event from an XML or JSON bean. It restores the source event ID, TTL,
     * persistence and transient flags, and the channel attributes ID. A dictionary is always
     * attached, even an empty one. Header properties become an nHeader only when at least one is
     * present.
     */
    private nPublished createnPublishedFromExportEvent(BaseEventBean exportBaseEvent) throws nUMToolMustTerminateException {
        validateExportedEvent(exportBaseEvent);
        byte[] data = setData(exportBaseEvent);
        byte[] tag = setTag(exportBaseEvent);
        nPublished toPublish = new nPublished(exportBaseEvent.getChanID(), tag, data, (byte) 0,
                null, exportBaseEvent.getTtl(), exportBaseEvent.getPersistent());
        toPublish.setEID(exportBaseEvent.getId());
        toPublish.setChannelAttributesId(exportBaseEvent.getChanID());
        toPublish.setTransient(exportBaseEvent.getTransient());
        List<EventDictionaryBean> dictionaryProperties = exportBaseEvent.getDictionaryProps();
        fEventDictionary dictionary = new fEventDictionary();
        toPublish.setDictionary(dictionary);
        if (dictionaryProperties != null) {
            for (EventDictionaryBean prop : dictionaryProperties) {
                addDictionaryProperty(dictionary, prop.getName(), prop.getValue(), prop.getType());
            }
        }
        List<EventDictionaryBean> headerProps = exportBaseEvent.getHeaderProps();
        if (headerProps != null) {
            fEventDictionary headerDictionary = new fEventDictionary();
            for (EventDictionaryBean prop : headerProps) {
                // Header values go through paramToObject, not addDictionaryProperty, so they are
                // neither XML-unescaped nor Base64-decoded.
                Object headerStorageObject = paramToObject(prop.getValue(), prop.getType());
                headerDictionary.put(prop.getName(), headerStorageObject);
            }
            if (headerDictionary.getSize() > 0) {
                nHeader header = new nHeader();
                header.convertFromDictionary(headerDictionary);
                toPublish.getDictionary().setMissingKeyHandler(header);
                toPublish.setHeader(header);
            }
        }
        // getMessageType returns non-null only when some header property is named JMSType. That
        // means headerProps was non-empty and the header was set above, so getHeader is not null
        // here. Events are marked as protobuf only when a cache exists as well.
        if (getMessageType(exportBaseEvent.getHeaderProps()) != null) {
            if (toolProtobufCache != null) {
                toPublish.getHeader().setMessageType((byte) 6);
                toPublish.setDictionaryConverter(new nProtobufDataConverter(toPublish));
            }
        }
        return toPublish;
    }

    /**
     * XML beans carry their payload as Base64 text, and any other bean is treated as a JSON bean
     * and handed to parseData. A missing XML payload gives an empty array, and text that cannot be
     * decoded stops the tool after logging the event ID.
     */
    private byte[] setData(BaseEventBean exportBaseEvent) throws nUMToolMustTerminateException {
        byte[] data = new byte[0];
        if (exportBaseEvent instanceof EventXMLBean) {
            String encodedData = ((EventXMLBean) exportBaseEvent).getEventData();
            try {
                if (encodedData != null) {
                    data = Base64.getDecoder().decode(encodedData);
                }
            } catch (Exception e) {
                logger.severe(String.format("Error parsing encoding data: [%s] eventid = [%s].", encodedData, exportBaseEvent.getId()));
                exitTool();
            }
        } else {
            data = parseData((EventJsonBean) exportBaseEvent);
        }
        return data;
    }

    /**
     * For an XML source the tag is unescaped first, so "&amp;" becomes "&". getBytes uses the
     * platform's default charset. A null tag gives an empty array.
     */
    private byte[] setTag(BaseEventBean exportBaseEvent) {
        byte[] tag = new byte[0];
        if (exportBaseEvent.getTag() != null) {
            if (xmlFileName != null) {
                tag = StringEscapeUtils.unescapeXml(exportBaseEvent.getTag()).getBytes();
            } else {
                tag = exportBaseEvent.getTag().getBytes();
            }
        }
        return tag;
    }

    /**
     * All five fields must be present in the source event, because createnPublishedFromExportEvent
     * passes them straight into the nPublished constructor and its setters.
     */
    private void validateExportedEvent(BaseEventBean exportBaseEvent) throws nUMToolMustTerminateException {
        if (exportBaseEvent.getId() == null || exportBaseEvent.getTtl() == null || exportBaseEvent.getTransient() == null
                || exportBaseEvent.getPersistent() == null || exportBaseEvent.getChanID() == null) {
            logger.severe("Event in source file has missing tags/fields!");
            exitTool();
        }
    }

    /**
     * type holds a simple class name such as "Integer". For example, ("42", "Long") gives a Long
     * of 42. A bad number throws NumberFormatException, which the import loop's catch reports.
     * "Character" takes the first char and throws on an empty value. Any other type, "byte[]"
     * included, gives the string's raw bytes.
     */
    private Object paramToObject(String value, String type) {
        if (Boolean.class.getSimpleName().equals(type)) {
            return Boolean.parseBoolean(value);
        } else if (Byte.class.getSimpleName().equals(type)) {
            return Byte.parseByte(value);
        } else if (Short.class.getSimpleName().equals(type)) {
            return Short.parseShort(value);
        } else if (Integer.class.getSimpleName().equals(type)) {
            return Integer.parseInt(value);
        } else if (Long.class.getSimpleName().equals(type)) {
            return Long.parseLong(value);
        } else if (Float.class.getSimpleName().equals(type)) {
            return Float.parseFloat(value);
        } else if (Double.class.getSimpleName().equals(type)) {
            return Double.parseDouble(value);
        } else if (Character.class.getSimpleName().equals(type)) {
            return value.charAt(0);
        } else {
            return value.getBytes();
        }
    }

    /**
     * Same type names as paramToObject, except that "byte[]" values are Base64-decoded here.
     * Character and unrecognised or null types go through helpers that unescape XML entities when
     * the source is XML, so a null type stores the value as a String.
     */
    private void addDictionaryProperty(fEventDictionary dictionary, String name, String value, String type) {
        if (Boolean.class.getSimpleName().equals(type)) {
            dictionary.put(name, Boolean.parseBoolean(value));
        } else if (Byte.class.getSimpleName().equals(type)) {
            dictionary.put(name, Byte.parseByte(value));
        } else if (Short.class.getSimpleName().equals(type)) {
            dictionary.put(name, Short.parseShort(value));
        } else if (Integer.class.getSimpleName().equals(type)) {
            dictionary.put(name, Integer.parseInt(value));
        } else if (Long.class.getSimpleName().equals(type)) {
            dictionary.put(name, Long.parseLong(value));
        } else if (Float.class.getSimpleName().equals(type)) {
            dictionary.put(name, Float.parseFloat(value));
        } else if (Double.class.getSimpleName().equals(type)) {
            dictionary.put(name, Double.parseDouble(value));
        } else if (Character.class.getSimpleName().equals(type)) {
            setCharacterProperty(name, value, dictionary);
        } else if ("byte[]".equals(type)) {
            dictionary.put(name, Base64.getDecoder().decode(value));
        } else {
            setProperty(name, value, dictionary);
        }
    }

    /**
     * Unescaping comes before charAt(0), so an XML value such as "&lt;" is stored as the single
     * char '<' and not as '&'.
     */
    private void setCharacterProperty(String name, String value, fEventDictionary dictionary) {
        if (xmlFileName != null) {
            dictionary.put(name, StringEscapeUtils.unescapeXml(value).charAt(0));
        } else {
            dictionary.put(name, value.charAt(0));
        }
    }

    private void setProperty(String name, String value, fEventDictionary dictionary) {
        if (xmlFileName != null) {
            dictionary.put(name, StringEscapeUtils.unescapeXml(value));
        } else {
            dictionary.put(name, value);
        }
    }

    /**
     * Chooses how to read a JSON payload from its format and content. Base64 with encodedData is
     * decoded. encodedData under any other format stops the tool. GoogleProtobufJson is turned
     * into binary protobuf when a cache exists, and otherwise kept as the raw JSON text bytes.
     * Every other case, including a missing eventData, gives an empty array.
     */
    private byte[] parseData(EventJsonBean exportBaseEvent) throws nUMToolMustTerminateException {
        byte[] data;

        if (exportBaseEvent.getEventData() != null) {
            if (exportBaseEvent.getEventDataFormat().equals(EventDataType.Base64.toString()) && exportBaseEvent.getEventData().has(ENCODED_DATA)) {
                String encodedData = exportBaseEvent.getEventData().get(ENCODED_DATA).getAsString();
                data = Base64.getDecoder().decode(encodedData);
            } else if (!exportBaseEvent.getEventDataFormat().equals(EventDataType.Base64.toString()) && exportBaseEvent.getEventData().has(ENCODED_DATA)) {
                String errorMessage = String.format("Json file event [%s] seems to have wrong format!", exportBaseEvent.getId());
                logger.severe(errorMessage);
                exitTool();
                return new byte[0];
            } else if (exportBaseEvent.getEventDataFormat().equals(EventDataType.GoogleProtobufJson.toString()) && toolProtobufCache != null) {
                data = parseProtobufData(exportBaseEvent);
            } else if (exportBaseEvent.getEventDataFormat().equals(EventDataType.GoogleProtobufJson.toString()) && toolProtobufCache == null) {
                data = exportBaseEvent.getEventData().toString().getBytes();
            } else {
                data = new byte[0];
            }
        } else {
            data = new byte[0];
        }
        return data;
    }

    /**
     * The eventData JSON object is merged into a DynamicMessage for the descriptor named by the
     * JMSType header and then serialised to protobuf binary. Fields unknown to the descriptor are
     * dropped without error. A missing JMSType, a type the cache does not contain, or an invalid
     * JSON payload each end the tool.
     */
    private byte[] parseProtobufData(EventJsonBean exportBaseEvent) throws nUMToolMustTerminateException {
        byte[] data = null;
        String message = exportBaseEvent.getEventData().toString();
        String messageType = getMessageType(exportBaseEvent.getHeaderProps());
        Descriptors.Descriptor descriptor;

        if (messageType == null) {
            String errorMessage = String.format("Json file event [%s] seems to have wrong format! Event in json file is specified as protobuf event, but there is no header property JMSType.", exportBaseEvent.getId());
            logger.severe(errorMessage);
            exitTool();
        }

        // The lookup key is the message type name as bytes. It must match a type held in the cache
        // that createProtobufCache built from the first event.
        descriptor = toolProtobufCache.getDescriptor(messageType.getBytes());
        if (descriptor == null) {
            String errorMessage = String.format("Event [%s] in json file has JMSType = [%s]. The protobuf cache contains another message types.", exportBaseEvent.getId(), messageType);
            logger.severe(errorMessage);
            exitTool();
        }

        DynamicMessage.Builder messageBuilder = DynamicMessage.newBuilder(descriptor);
        try {
            JsonFormat.parser().ignoringUnknownFields().merge(message, messageBuilder);
            data = messageBuilder.build().toByteArray();
        } catch (InvalidProtocolBufferException e) {
            logger.severe(String.format("Exception parsing protobuf data from json: [%s].", e.getMessage()));
            exitTool();
        }
        return data;
    }

    /**
     * Returns the value of the first property named exactly JMSType; the match is case-sensitive.
     * Callers pass header properties, and a null list gives null.
     */
    private String getMessageType(List<EventDictionaryBean> dictionaryProperties) {
        if (dictionaryProperties == null) {
            return null;
        }
        for (EventDictionaryBean prop : dictionaryProperties) {
            if (prop.getName().equals("JMSType")) {
                return prop.getValue();
            }
        }
        return null;
    }

    /**
     * Export details are read before the event loop, so descriptors from the file are known before
     * the first event creates the protobuf cache. Batching works as in the JSON path: the list
     * fills to batchSize with matching events and is flushed when the reader runs out.
     */
    private void importFromXMLAndPublish() throws nUMToolMustTerminateException {
        try {
            validateWellFormedXML(xmlFileName);
            logger.info("Importing from XML file started! Please wait.");
            List<nConsumeEvent> events = new ArrayList<>();
            validateExportFileDetails();
            XMLEventReader xmlEventReader = xmlImportReader.getReader();
            while (xmlEventReader.hasNext()) {
                while (events.size() < batchSize) {
                    EventXMLBean eventXMLBean = xmlImportReader.readEvent();
                    if (eventXMLBean != null) {
                        createProtobufCache(eventXMLBean.getChanID());
                        StoragePublished storagePublished = new StoragePublished();
                        storagePublished.setPubEvent(createnPublishedFromExportEvent(eventXMLBean));
                        if (filterEvent(storagePublished)) {
                            events.add(EventConverter.nPublishedTonConsumeEvent(storagePublished.getPubEvent()));
                        }
                    } else if (!xmlEventReader.hasNext()) {
                        break;
                    }
                }
                republishEventsBatch(events);
            }
            events.clear();
            xmlImportReader.close();
        } catch (Exception e) {
            logger.severe(String.format("XML process failed: [%s].", e.getMessage()));
            exitTool();
        }
    }

    /**
     * Both a version mismatch and missing details are only logged as severe, and the import
     * continues. A descriptor found in the details replaces the exported descriptors used by
     * createProtobufCache.
     */
    private void validateExportFileDetails() throws XMLStreamException {
        ExportDetails exportDetails = xmlImportReader.readExportDetails();
        if (exportDetails != null && exportDetails.getToolVersion() != null) {
            if (!exportDetails.getToolVersion().equals(VERSION)) {
                String message = String.format("File provided was exported by tool version [%s], but import tool has version [%s]",
                        exportDetails.getToolVersion(), VERSION);
                logger.severe(message);
            }
        }
        if (exportDetails != null && exportDetails.getDescriptor() != null) {
            setExportedFileDescriptors(exportDetails.getDescriptor());
        }
        if (exportDetails == null) {
            logger.severe("File provided does not contain ExportDetail tag!");
        }
    }

    /**
     * Called only when a JSON response carries details, so unlike the XML path it has nothing to
     * report for missing details.
     */
    private void processJsonExportDetails(ExportDetails exportDetails) {
        if (exportDetails != null && exportDetails.getToolVersion() != null) {
            if (!exportDetails.getToolVersion().equals(VERSION)) {
                String message = String.format("JSON file provided was exported by tool version [%s], but import tool has version [%s]",
                        exportDetails.getToolVersion(), VERSION);
                logger.severe(message);
            }
        }
        if (exportDetails != null && exportDetails.getDescriptor() != null) {
            setExportedFileDescriptors(exportDetails.getDescriptor());
        }
    }

    private void setExportedFileDescriptors(String descriptor) {
        exportedFileDescriptors = getDescriptors(Base64.getDecoder().decode(descriptor));
    }

    /**
     * The row allocated with descr's length is replaced by descr itself, so the result is a
     * one-element array that shares the caller's byte array.
     */
    public static byte[][] getDescriptors(byte[] descr) {
        byte[][] descriptors;
        descriptors = new byte[1][descr.length];
        descriptors[0] = descr;
        return descriptors;
    }

    /**
     * The validator does its own logging, so only the exit happens here.
     */
    private void validateWellFormedXML(String xmlFilePath) throws nUMToolMustTerminateException, XMLStreamException {
        if (!XMLWellFormedValidator.validate(xmlFilePath, logger)) {
            exitTool();
        }
    }

    /**
     * Walks the store one key at a time, from max(firstKey, startEID) to min(lastKey, endEID)
     * inclusive. For example, with keys 5 to 200, starteid 0 and endeid 90, it visits 5 through
     * 90, 86 keys. Keys with no event return null and are skipped. A batch is flushed when it
     * reaches batchSize and again at the last key. Any exception ends the tool with code 23.
     */
    private void importFromMemFileAndRepublish() throws nUMToolMustTerminateException {
        logger.info("Importing from .mem file!");
        createStore();
        try {
            long start, startAfterLast, startBeforeFirst;
            startBeforeFirst = storage.getFirstKey();
            startAfterLast = storage.getLastKey();
            start = Math.max(startBeforeFirst, startEID);
            if (endEID != null) {
                startAfterLast = Math.min(startAfterLast, endEID);
            }
            List<nConsumeEvent> events = new ArrayList<>();
            logger.info("Import and republish from mem file is started. Please wait.");

            while (start <= startAfterLast) {
                StoragePublished storagePublished = (StoragePublished) storage.getEvent(start);
                if (storagePublished != null) {
                    createProtobufCache(storagePublished.getPubEvent().getChannelAttributesId());
                    if (filterEvent(storagePublished)) {
                        // The list is flushed as soon as it reaches batchSize, so this check
                        // always passes when an event is added and no matching event is lost.
                        if (events.size() < batchSize) {
                            events.add(EventConverter.nPublishedTonConsumeEvent(storagePublished.getPubEvent()));
                        }
                    }
                }
                // Flushing on the last key publishes the remainder. For example, 86 visited keys
                // with batchSize 100 give one flush at key 90. If nothing matched, that flush only
                // logs that no events were found.
                if (events.size() == batchSize || start == startAfterLast) {
                    republishEventsBatch(events);
                    events.clear();
                }
                start++;
            }
        } catch (Exception e) {
            logger.severe(String.format("Exception appeared while importing: [%s].", e.getMessage()));
            UMToolCommon.exit(23);
        }
    }

    /**
     * Opens the source as a MIXED store with the published-event factory, so getEvent returns
     * StoragePublished objects. A failure ends the tool with code 31.
     */
    private void createStore() throws nUMToolMustTerminateException {
        if (fileName != null) {
            storageProperties = new StorageProperties(StorageType.MIXED, fileName, new StoragePublished.PublishedEventFactory());
            try {
                defineAndCreateStore(logger);
            } catch (Exception e) {
                logger.severe(String.format("Exception defining store: [%s].", e.getMessage()));
                UMToolCommon.exit(31);
            }
        }
    }

    /**
     * The names are trimmed before they are used, so the session connects to the trimmed realm and
     * the trimmed store name is looked up.
     */
    private void validateRealmAndChannelName() throws nUMToolMustTerminateException {
        validateRealmNameAndChannelNameInput();
        session = UMToolCommon.createSession(realmParam);

        findChannel();
    }

    /**
     * Tries the name as a channel first. nIllegalChannelMode is taken to mean the store is a
     * queue, and the same attributes are used again with findQueue. Whichever store is found has
     * its protobuf descriptors checked. Any other failure, or a failed queue lookup, ends the
     * tool.
     */
    private void findChannel() throws nUMToolMustTerminateException {
        nChannelAttributes nca = null;
        try {
            nca = new nChannelAttributes(channelName);
            channel = session.findChannel(nca);
            String message = String.format("Channel is found: [%s] ", channelName);
            logger.info(message);
            checkStoreProtobuf(channel.getChannelAttributes().getProtobufDescriptorSets());
        } catch (nIllegalChannelMode channelExc) {
            try {
                queue = session.findQueue(nca);
                String qMessage = String.format("Queue is found: [%s].", channelName);
                logger.info(qMessage);
                checkStoreProtobuf(queue.getQueueAttributes().getProtobufDescriptorSets());
            } catch (nChannelNotFoundException | nSessionPausedException | nUnknownRemoteRealmException
                    | nSecurityException | nSessionNotConnectedException | nUnexpectedResponseException
                    | nRequestTimedOutException | nIllegalChannelMode | nIllegalArgumentException queueExc) {
                logger.severe(String.format("Exception when finding queue with channelname [%s]: [%s].", channelName, queueExc.getMessage()));
                exitTool();
            }
        } catch (Exception e) {
            logger.severe(String.format("Exception when finding channel with channelname [%s]: [%s].", channelName, e.getMessage()));
            exitTool();
        }
    }

    /**
     * A null, empty or whitespace-only realm or channelname stops the tool. Otherwise both values
     * are stored trimmed.
     */
    private void validateRealmNameAndChannelNameInput() throws nUMToolMustTerminateException {
        if (realmParam == null || realmParam.trim().isEmpty() || channelName == null || channelName.trim().isEmpty()) {
            logger.severe("realm or channelname is invalid/not specified. For action [%s] realm and channelname are required argument!");
            exitTool();
        }
        realmParam = realmParam.trim();
        channelName = channelName.trim();
    }

    /**
     * Checked only when a protobuf descriptor path was given. The destination must then have
     * descriptor sets, and its first set must match the first loaded descriptor.
     */
    private void checkStoreProtobuf(byte[][] descriptorSets) throws nUMToolMustTerminateException {
        if (protobuf != null) {
            if (descriptorSets == null || !checkStorageHasSameProtobuf(descriptorSets)) {
                logger.severe("Specified store has protobuf descriptors different from specified descriptors.");
                exitTool();
            }
        }
    }

    /**
     * Only the first descriptor set on each side is compared, byte by byte. Arrays.equals requires
     * the same length and the same content.
     */
    private boolean checkStorageHasSameProtobuf(byte[][] descriptorSets) {
        return Arrays.equals(descriptorSets[0], descriptors[0]);
    }
}
