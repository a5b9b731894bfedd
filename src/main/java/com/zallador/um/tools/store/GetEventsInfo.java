package com.zallador.um.tools.store;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMixedEventManager;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zallador.um.tools.CustomLogger;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * This UM tool will display the events details present in the specified memory file.
 * User should just provide the memory file path or location and store type to get the details
 * of the events present in the specified memory file
 */
@Deprecated
public class GetEventsInfo implements UMToolInterface
{
    //MEM_FILE_LOC is the key identifier while passing the memory file
    public static final String MEM_FILE_LOC= "memfileloc";

    //STORE_TYPE is the key identifier while passing the Store Type
    public static final String STORE_TYPE = "storetype";

    //EVENT_FACTORY is the key identifier while passing the Event Factory
    public static final String EVENT_FACTORY = "eventfactory";

    //PERF_MAINTENANCE is the key identifier while passing the Perf Maintenance
    public static final String PERF_MAINTENANCE = "perfmaintenance";

    //ADDITIONAL_EVT_INFO is the key identifier while passing the additional Event Info
    public static final String ADDITIONAL_EVT_INFO = "additionalevtinfo";

    //EXPORT_FILE_FORMAT is the key identifier while passing the Export File Format
    public static final String EXPORT_FILE_FORMAT = "exportfileformat";

    //EXPORT_FILE_PATH is the key identifier while passing the Export File Path
    public static final String EXPORT_FILE_PATH = "exportfilepath";

    //MIXED is the String identifier when store type is Mixed
    public static final String MIXED = "mixed";

    //PERSISTENT is the String identifier when store type is Persistent
    public static final String PERSISTENT = "persistent";

    //YES is the String identifier for an enabled yes/no option
    public static final String YES = "yes";

    //NO is the String identifier for a disabled yes/no option
    public static final String NO = "no";

    //Y is the short String identifier for an enabled yes/no option
    public static final String Y = "y";

    //N is the short String identifier for a disabled yes/no option
    public static final String N = "n";

    private Logger logger;

    private String memFileLoc;

    private String storeType;

    private String eventFactory;

    private String perfMaintenance;

    private String additionalEvtInfo;

    private String exportFileFormat;

    private String exportFilePath;

    private boolean exportXML;

    private Map<String, String> optArgs;

    /**
     *{@inheritDoc}
     */
    @Override
    public void execute() throws Exception
    {
       //Calling the method to process or store the optional arguments
       addOptionalArguments(optArgs);

       //Checking whether the input param specified as directory or file
       if(new File(memFileLoc).isDirectory()) {
           //Calling the method specially for a specified Directory Location
           getMultiFileEventDetails();
       } else {
           //Checking whether the input param specified as mem file and get store type
           if(storeType.equalsIgnoreCase(MIXED)) {
               //Calling the method to get mixed event details
               getMixedEventDetails();
           } else {
               //Calling the method to get persistent event details
               getPersistantEventDetails();
           }
       }

       //Flush the log file
       Handler[] handlers = logger.getHandlers();
       for(Handler handler : handlers)
       {
           handler.flush();
       }
    }

    /**
     * This will be method which will call(initiate) the Main tool (i.e., GetEventsInfo)
     * @param args These are the arguments specified from command line as key/value format
     */
    public static void main(String[] args)
    {
        GetEventsInfo tool = new GetEventsInfo();
        UMToolCommon.executeTool(tool, args, false);
    }

    /**
     * Method for initialize the parameters to tool
     *
     * @param optArgs These are the arguments specified from command line as key/value format
     * @param aLogger logger helps to track the execution flow of the tool
     *
     */
    @Override
    public void initialise(Map<String, String> optArgs, Logger aLogger) throws Exception
    {
        this.logger = aLogger;

        //Getting the arguments(values) from command line as key/value (i.e., memfileloc=C:\test\filename and storetype=mixed)
        String tempParams = optArgs.toString();

        //Removing the value for MEM_FILE_LOC key i.e., C:\test\filename
        this.memFileLoc = optArgs.remove(MEM_FILE_LOC);

       //Removing the value for STORE_TYPE key i.e., mixed
        this.storeType = optArgs.remove(STORE_TYPE);

        this.optArgs = optArgs;

        //Validating the Memory File Location
        memFileLocValidation(this.memFileLoc);

        //Validating the Store Type
        storeTypeValidation(this.storeType);

        logger.fine("We have initialised " + getToolName() + " with: " + tempParams);

    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void close() throws Exception
    {
        //This validations is to check whether the events are saved to the file
        if((this.exportFileFormat != null) && (this.exportFilePath !=  null))
        {
            //Reverting back to console once processing the display of events
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            logger.fine("End: Events successfully stored to a " + this.exportFileFormat + " file at: " + this.exportFilePath);
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getToolName()
    {
        return "GetEventsInfo";
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getToolDescription()
    {
        return getToolName() + " display the events details present in the memory file";
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String[] getToolExamples()
    {
        return new String[]
        {
            getToolName() + " -memfileloc=C:\\filename -storetype=mixed"
        };
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getToolCategory()
    {
        return "1. Store tools";
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String[] getToolArgumentsRequired()
    {
        return new String[]
        {
            MEM_FILE_LOC,
            STORE_TYPE
        };
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String[] getToolArgumentsOptional()
    {
        return new String[]
        {
          EVENT_FACTORY,
          PERF_MAINTENANCE,
          ADDITIONAL_EVT_INFO,
          EXPORT_FILE_FORMAT,
          EXPORT_FILE_PATH
        };
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getNormalisedParameter(String arg)
    {
        if(arg.equalsIgnoreCase(MEM_FILE_LOC))
            return MEM_FILE_LOC;
        if(arg.equalsIgnoreCase(STORE_TYPE))
            return STORE_TYPE;
        if(arg.equalsIgnoreCase(EVENT_FACTORY))
            return EVENT_FACTORY;
        if(arg.equalsIgnoreCase(PERF_MAINTENANCE))
            return PERF_MAINTENANCE;
        if(arg.equalsIgnoreCase(ADDITIONAL_EVT_INFO))
            return ADDITIONAL_EVT_INFO;
        if(arg.equalsIgnoreCase(EXPORT_FILE_FORMAT))
            return EXPORT_FILE_FORMAT;
        if(arg.equalsIgnoreCase(EXPORT_FILE_PATH))
            return EXPORT_FILE_PATH;
        return arg;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getParameterDescription(String arg)
    {
        if (arg.equals(MEM_FILE_LOC))
            return "Absolute path for the memory files location. This can be folder " +
                    "which consists of multiple memory files or a single memory file";
        if (arg.equals(STORE_TYPE))
            return "Store type of channel/queue. It will either Mixed or Persistent";
        if (arg.equals(EVENT_FACTORY))
            return "Option to specify the type of the Event factory, by default nServerEventFactory is used";
        if (arg.equals(PERF_MAINTENANCE))
            return "Option to remove the free memory in the memory file (yes or no). UM server must be down during maintenance (yes or no)";
        if (arg.equals(ADDITIONAL_EVT_INFO))
            return "Option to get the additional event details (yes or no)";
        if (arg.equals(EXPORT_FILE_FORMAT))
            return "Option to specify the file format to export the event data. txt, xml file formats supported";
        if (arg.equals(EXPORT_FILE_PATH))
            return "Option to specify the absolute file path to export the event data";
        return "Unknown Parameter";
    }

    /**
     * Validate the memory file path/location whether it is valid or not
     *
     *
     * @param fileLoc File path/location to be validated
     *
     * @throws nUMToolMustTerminateException in cases when the location is invalid
     *
     */
    private void memFileLocValidation(String fileLoc) throws nUMToolMustTerminateException
    {
        //A directory is used as is, otherwise the .mem extension is appended
        if(!new File(fileLoc).isDirectory())
            fileLoc = fileLoc + ".mem";

        //Validating whether the mem file specified is right or not
        if(!new File(fileLoc).exists())
        {
            logger.fine("Specified memory file location/path " + fileLoc + " is invalid");
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }
    }

    /**
     * Validate the Store Type whether it is Mixed or Persistent (i.e., valid or not)
     *
     *
     * @param storeType Store type to be validated
     *
     * @throws nUMToolMustTerminateException in cases when storetype is invalid
     *
     */
    private void storeTypeValidation(String storeType) throws nUMToolMustTerminateException
    {
        //Validate the store type and it should match either Mixed or Persistent
        if(!(storeType.equalsIgnoreCase(MIXED) || storeType.equalsIgnoreCase(PERSISTENT)))
        {
            logger.fine("Invalid store type: " + storeType + ". Only mixed and persistent store types are valid/allowed ");
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }
    }

    /**
     * Process(Read) the optinal arguments passed on a command line
     *
     *
     * @param optArgs Map that contain key/value pairs
     *
     * @throws Exception in cases when provide the invalid inputs for any of the optional arguments
     *
     */
    private void addOptionalArguments(Map<String, String> optArgs) throws Exception
    {
        //If keys exists then remove it and store its value
        if(optArgs.containsKey(EVENT_FACTORY))
            this.eventFactory = optArgs.remove(EVENT_FACTORY);

        if(optArgs.containsKey(PERF_MAINTENANCE))
            this.perfMaintenance = optArgs.remove(PERF_MAINTENANCE);

        if(optArgs.containsKey(ADDITIONAL_EVT_INFO))
            this.additionalEvtInfo = optArgs.remove(ADDITIONAL_EVT_INFO);

        if(optArgs.containsKey(EXPORT_FILE_FORMAT))
            this.exportFileFormat = optArgs.remove(EXPORT_FILE_FORMAT);

        if(optArgs.containsKey(EXPORT_FILE_PATH))
            this.exportFilePath = optArgs.remove(EXPORT_FILE_PATH);

        //Validation/Giving default values for EVENT_FACTORY param
        if(this.eventFactory == null || this.eventFactory.equals(""))
        {
            this.eventFactory = "com.zalvavio.nirvana.server.events.nServerEventFactory";
            logger.fine("Using the default event factory: " + this.eventFactory);
        }

        //Validation/error responding for PERF_MAINTENANCE param
        if((this.perfMaintenance != null) && !(this.perfMaintenance.equalsIgnoreCase(YES) || this.perfMaintenance.equalsIgnoreCase(Y) ||
                                               this.perfMaintenance.equalsIgnoreCase(NO) || this.perfMaintenance.equalsIgnoreCase(N)))
        {
            logger.severe("Input for perfMaintenance is " + this.perfMaintenance + " ,which is invalid. Please provide the valid input (yes/y or no/n)");
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }

        //Validation/error responding for ADDITIONAL_EVT_INFO param
        if((this.additionalEvtInfo != null) && !(this.additionalEvtInfo.equalsIgnoreCase(YES) || this.additionalEvtInfo.equalsIgnoreCase(Y) ||
                                                 this.additionalEvtInfo.equalsIgnoreCase(NO) || this.additionalEvtInfo.equalsIgnoreCase(N)))
        {
            logger.severe("Input for additionalEvtInfo is " + this.additionalEvtInfo + " ,which is invalid. Please provide the valid input (yes/y or no/n)");
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }

        //Validation/error responding for EXPORT_FILE_FORMAT param
        if(this.exportFileFormat != null)
        {
            if(this.exportFileFormat.equalsIgnoreCase("txt") || this.exportFileFormat.equalsIgnoreCase("text"))
            {
                //Start: log initiated to export events to a specified txt file path
                logger.fine("Start: Events started storing to a txt file at: " + this.exportFilePath);

                //Config: To set up the file handler for a Log
                if(this.exportFilePath != null)
                    setUpFileHandler(this.exportFilePath);
                else
                    logger.fine("File path to export the events is missing");
            }
            else if(this.exportFileFormat.equalsIgnoreCase("xml"))
            {
                //Start: log initiated to export events to a specified xml file path
                logger.fine("Start: Event started storing to a xml file at: " + this.exportFilePath);

                this.exportXML = true;
                if(this.exportFilePath == null)
                {
                    logger.severe("File path to export the events is missing");
                    UMToolCommon.exit(31);
                }
            }
            else
            {
               logger.severe("Input for " + this.exportFileFormat + " is not valid. xml or txt/text are valid inputs");
               UMToolCommon.exit(ErrorCodes.IllegalArgument);
            }
        }

        //Validating all optional arguments if extra argument then error is thrown
        if(!optArgs.isEmpty())
        {
            int code = ErrorCodes.InvalidArgumentKeyword;
            logger.fine(ErrorCodes.getDescription(code));
            UMToolCommon.exit(code);
        }
    }

    /**
     * Set up the file handler for a Log
     *
     *
     * @param exportFilePth txt file path which used for exporting the events
     *
     * @throws IOException in cases of IO issues
     *
     */
    private void setUpFileHandler(String exportFilePth) throws IOException
    {
        FileHandler fileHandler = new FileHandler(exportFilePth);
        CustomLogger simpleFormatter = new CustomLogger();

        fileHandler.setFormatter(simpleFormatter);
        fileHandler.setLevel(Level.ALL);

        logger.addHandler(fileHandler);
    }

    /**
     * Get the details of events from a file location which consists of multiple memory files
     *
     *
     */
    private void getMultiFileEventDetails() throws Exception
    {
        //Declare the memstore as fMultiFileStoreManager
        fMultiFileStoreManager memstore = null;

        //Initializing the memstore as fMultiFileStoreManager
        try
        {
            memstore = new fMultiFileStoreManager(memFileLoc,
                    (fBaseEventFactory) Class.forName(eventFactory).newInstance(),
                    0, null, 0, 0, true, 50000);
        }
        catch(Exception e)
        {
            //Catchng the exceptions due to invalid event factory
            logger.log(Level.SEVERE,"Specified event factory " + eventFactory + " is not valid. Please specify valid event factory", e);
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }

        if(exportXML)
        {
            exportEventsToXML(memstore);
        }
        else
        {
            //Logging the mem file summary
            logger.info("\nMemory File Summary: ");
            logger.info("\n\tSize    = " + memstore.usedSpace());
            logger.info("\t%Free   = " + memstore.getPercentFree());
            logger.info("\tMinimum = " + memstore.getFirstStoredKey());
            logger.info("\tMaximum = " + memstore.getLastStoredKey());

            //Obtains all the events
            Object[] events = new Object[(int)memstore.getNoEvents()];
            memstore.getEvents(0, events);

            //Invoking the private method to display the event details
            logger.info("\nEvents Summary: ");
            displayEventDetails(events);
        }

        //Invoking the perf maintain method
        perfMaintenance(memstore);
    }

    /**
     * Get the details of events for a mixed mem file specified
     *
     *
     */
    private void getMixedEventDetails() throws Exception
    {
        //Declary the memory manager for a Mixed memory file
        fMixedEventManager memManager = null;

        //Initialize the memory manager for a Mixed memory file
        try
        {
            memManager = new fMixedEventManager(memFileLoc, (fBaseEventFactory)(Class.forName(eventFactory).newInstance()));
        }
        catch(Exception e)
        {
            //Catchng the exceptions due to invalid event factory
            logger.log(Level.SEVERE,"Specified event factory " + eventFactory + " is not valid. Please specify valid event factory", e);
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }

        if(exportXML)
        {
            exportEventsToXML(memManager);
        }
        else
        {
            //Logging the mixed mem file summary
            logger.info("\nMemory File Summary: ");

            //Invoking the private method to display the event details based on the memory stored
            getEventDetails(memManager);
        }
        //Invoking the perf maintain method
        perfMaintenance(memManager);
    }

    /**
     * Get the details of events for a persistent mem file specified
     *
     *
     */
    private void getPersistantEventDetails() throws Exception
    {
        //Declary the memory manager for a persistent memory file
        fPersistantEventManager memManager = null;

        //Initialize the memory manager for a persistent memory file
        try
        {
            memManager = new fPersistantEventManager(memFileLoc, (fBaseEventFactory)(Class.forName(eventFactory).newInstance()));
        }
        catch(Exception e)
        {
            //Catchng the exceptions due to invalid event factory
            logger.log(Level.SEVERE,"Specified event factory " + eventFactory + " is not valid. Please specify valid event factory", e);
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }

        if(exportXML)
        {
            exportEventsToXML(memManager);
        }
        else
        {
            //Logging the persistent mem file summary
            logger.info("\nMemory File Summary: ");

            //Invoking the private method to display the event details based on the memory stored
            getEventDetails(memManager);
        }

        //Invoking the perf maintain method
        perfMaintenance(memManager);
    }

    /**
     * Get the details of events based on the memory stored
     *
     * @param memManager Memory manager which distinguish on the kind of mem file and get the event details
     *
     */
    private void getEventDetails(fEventManager memManager) throws Exception
    {
        //Logging the mem file summary
        logger.info("\tSize    = " + memManager.getUsage());

        //Identifying the free memory using usage and usedSpace()
        logger.info("\tFree    = " + (memManager.getUsage() - memManager.usedSpace()));
        logger.info("\t%Free   = " + memManager.getPercentFree());
        logger.info("\tMinimum = " + memManager.getFirstStoredKey());
        logger.info("\tMaximum = " + memManager.getLastStoredKey());
        logger.info("\tEvents  = " + memManager.getNoEvents());

        //Obtains all the events
        Object[] events = new Object[(int)memManager.getNoEvents()];
        memManager.getEvents(0, events);

        //Invoking the private method to display the event details
        logger.info("\nEvents Summary: ");
        displayEventDetails(events);
    }

    /**
     * Display the details of events
     *
     * @param events Array of Objects(i.e., series of events)
     *
     */
    private void displayEventDetails(Object[] events) throws Exception
    {
        for(Object o: events)
        {
            //Parsing the Object o to fBaseEvent and get the details of the event
            fBaseEvent event = (fBaseEvent) o;

            //Getting the Expiration Date of the Event
            Date eventExpDate = new Date(fTimer.convertTickToMillis(event.getTTL()));
            logger.info("\n\tEvent ID: " + event.getKey());
            logger.info("\tEvent size: " + event.getSize());
            logger.info("\tDate: " + eventExpDate.toString());
            logger.info("\tEvent: " + event);

            //Printing additional details for each Event
            if(additionalEvtInfo != null && (additionalEvtInfo.equalsIgnoreCase(YES) || additionalEvtInfo.equalsIgnoreCase(Y)))
            {
                logger.info("Additional Event Data: " );
                logger.info("\tEvent data: " + fStringByteConverter.convert(event.getData()));

                //Getting the event dictionary
                fEventDictionary dict = event.getDictionary();
                if (dict != null)
                {
                    logger.info("\tDictionary: ");
                    for (Enumeration<String> e = dict.getKeysAsStrings(); e.hasMoreElements();)
                    {
                        String key = e.nextElement();
                        Object value = dict.get(key);
                        logger.info("\t   " + key +  " = " + value.toString());
                    }
                }
                logger.info("\tEvent Heap size estimate: " + event.getHeapUsageEstimate());
                logger.info("\tEvent Identifier: " + event.getIndentifier());
                logger.info("\tEvent Priority: " + event.getPriority());
                logger.info("\tEvent isSynchronous: " + event.isSynchronous());
                logger.info("\tEvent isPersistant: " + event.isPersistant());
                logger.info("\tEvent isFilterableEvent: " + event.isFilterableEvent());
            }
            logger.info("--------------------------------------------------");
        }
    }

    /**
     * Export the details of events to a XML file
     *
     * @param memManager Memory manager which distinguish on the kind of mem file and get the event details
     *
     */
    private void exportEventsToXML(fEventManager memManager)
    {
        //Initializing(populating fields) the bean which holds the memfile summary details
        GetEventsInfoMemFileBean memFileBean = new GetEventsInfoMemFileBean();
        memFileBean.setSize(new Long(memManager.getUsage()));
        memFileBean.setPercFree(new Long(memManager.getPercentFree()));
        memFileBean.setMin(new Long(memManager.getFirstStoredKey()));
        memFileBean.setMax(new Long(memManager.getLastStoredKey()));
        memFileBean.setNoOfEvents(new Long(memManager.getNoEvents()));

        //Obtains all the events
        Object[] events = new Object[(int)memManager.getNoEvents()];
        memManager.getEvents(0, events);

        GetEventsInfoEventsBean eventsBean = exportEvtToXML(events);
        eventsBean.setMemFileSummary(memFileBean);

        try
        {
            //Exporting the details of events to a XML file path
            File file = new File(this.exportFilePath);
            JAXBContext jaxbContext = JAXBContext.newInstance(GetEventsInfoEventsBean.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(eventsBean, file);
        }
        catch (JAXBException e)
        {
            //JAXB Exceptions or error messages if any are logged and the export is aborted
            logger.severe(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Build the bean holding the details of events for the XML export
     *
     * @param events Array of Objects(i.e., series of events)
     *
     */
    private GetEventsInfoEventsBean exportEvtToXML(Object[] events)
    {
        GetEventsInfoEventsBean eventsBean = new GetEventsInfoEventsBean();
        List<GetEventsInfoEventBean> eventBeanList = new ArrayList<GetEventsInfoEventBean>();

        for(Object o: events)
        {
            //Parsing the Object o to fBaseEvent and get the details of the event
            fBaseEvent event = (fBaseEvent) o;

            //Getting the Expiration Date of the Event
            Date eventExpDate = new Date(fTimer.convertTickToMillis(event.getTTL()));

            //Each iteration initializing the bean anmd populating it
            GetEventsInfoEventBean eventBean = new GetEventsInfoEventBean();
            eventBean.setId(event.getKey());
            eventBean.setSize(event.getSize());
            eventBean.setTtl(new Long(event.getTTL()));

            //Getting and storing the Tag name if that exist for a event
            byte rawTag[] = ((nPublished) event).getTag();
            if(rawTag != null)
            {
                String tag = new String(rawTag);
                eventBean.setTag(tag);
            }
            eventBean.setDate(eventExpDate.toString());

            //Populating Additional Event Info if specified
            if(additionalEvtInfo != null && (additionalEvtInfo.equalsIgnoreCase(YES) || additionalEvtInfo.equalsIgnoreCase(Y)))
            {
                eventBean.setEventData(new String(event.getData()));

                //Getting the event dictionary
                fEventDictionary dict = event.getDictionary();
                if (dict != null)
                {
                    List<GetEventsInfoDicBean> dicBeanList = new ArrayList<GetEventsInfoDicBean>();
                    for (Enumeration<String> e = dict.getKeysAsStrings(); e.hasMoreElements();)
                    {
                        String key = e.nextElement();
                        Object value = dict.get(key);

                        //In each iteration we are populating and setting to list
                        GetEventsInfoDicBean dicBean = new GetEventsInfoDicBean();
                        dicBean.setKey(key);
                        dicBean.setValue(value.toString());
                        dicBeanList.add(dicBean);
                    }
                    //Setting the dictionary
                    eventBean.setDicProps(dicBeanList);
                }
                eventBean.setHeapSize(new Long(event.getHeapUsageEstimate()));
                eventBean.setIdentifier(event.getIndentifier());
                eventBean.setPriority(new Integer(event.getPriority()));
                eventBean.setSynchronous(new Boolean(event.isSynchronous()));
                eventBean.setPersistant(new Boolean(event.isPersistant()));
                eventBean.setFilterableEvent(new Boolean(event.isFilterableEvent()));
            }
            eventBeanList.add(eventBean);
        }
        eventsBean.setEvents(eventBeanList);
        return eventsBean;
    }

    /**
     * Removes free memory from a stored event file
     *
     *
     * @param memManager Memory manager which distinguish on the kind of mem file and get the event details
     *
     */
    private void perfMaintenance(fEventManager memManager)
    {
        if(perfMaintenance != null && (perfMaintenance.equalsIgnoreCase(YES) || perfMaintenance.equalsIgnoreCase(Y)))
        {
            logger.info("\nStart: Performing Maintenance...");
            memManager.performMaintenance();
            logger.info("End: Maintenance is done");
        }
    }
}
