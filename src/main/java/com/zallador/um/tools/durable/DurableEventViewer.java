package com.zallador.um.tools.durable;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableManager;
import com.zalvavio.nirvana.client.nDurableViewer;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nEventPropertiesIterator;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSession;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.UMTools;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DurableEventViewer implements UMToolInterface{

	public static final String RNAME = "rname";
	public static final String CHANNEL_NAME = "channelname";
	public static final String DURABLE_NAME = "durablename";
	public static final String MAX_EVENTS = "maxevents";
    public static final String START_EID = "startid";
	public static final String DISPLAY_ANY_DATA = "displayanydata";
	public static final int DEFAULT_MAX_EVENTS = 1000;
	
	private PrintWriter printer;
	private String rname;
	private String chname;
	private String dname;
	private int mevents;
	private int startid;
	private boolean hasMaxEvents = false;
	private boolean hasDname = false;//has durable name
	private boolean hasStartId = false;
	private boolean showAllData = false;
	private nSession session;
	private Logger logger;
	private List<nConsumeEvent> eventStorage = new ArrayList<nConsumeEvent>();   
	
	
	public static void main(String[] args) throws nRealmUnreachableException {
		UMToolCommon.executeTool(new DurableEventViewer(), args, false);
	}

	@Override
	public String getToolName() {
		return "ViewDurableEvent";
	}

	@Override
	public String getToolDescription() {
		return  getToolName() +" Get's all events for all durables or all events for a specific durable. " +
				"The tool has two required parameters (rname , channelname) and"+
				"two optional parameters (durablename , maxevents , startid)."+
				"By default , if no optional parameters are added it will list " +
				"the events on all durables.Default number of events is 1000 per durable.";
	}

	@Override
	public String[] getToolExamples() {
		return new String[]{getToolName() + "With required parameters: -rname=nhp://localhost:11000 -channelname=testchan " +
                "With optional parameters: -rname=nhp://localhost:11000 -channelname=testchan -durablename=testdurable -maxevents=100 -startid=50 -displayanydata=true"};
	}

	@Override
	public String getToolCategory() {
		return "10. Durable tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[]{RNAME,CHANNEL_NAME};
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[]{DURABLE_NAME,MAX_EVENTS,START_EID,DISPLAY_ANY_DATA};
	}

	@Override
	public String getNormalisedParameter(String parameter) {

		if(RNAME.equalsIgnoreCase(parameter))
			return RNAME;
		
		if(CHANNEL_NAME.equalsIgnoreCase(parameter))
			return CHANNEL_NAME;
		
		if(DURABLE_NAME.equalsIgnoreCase(parameter))
			return DURABLE_NAME;
		
		if(MAX_EVENTS.equalsIgnoreCase(parameter))
			return MAX_EVENTS;
		
        if(START_EID.equalsIgnoreCase(parameter))
            return START_EID;

		if(DISPLAY_ANY_DATA.equalsIgnoreCase(parameter))
			return DISPLAY_ANY_DATA;
		//unknown parameter, just return it
			return parameter;
	}

	@Override
	public String getParameterDescription(String parameter) {
		if(parameter.equals(RNAME))
			return "Name of the realm.";

		if(parameter.equals(CHANNEL_NAME))
			return "Channel which durable is subscribed to.";
		
		if(parameter.equals(DURABLE_NAME))
			return "The name of the durable to browse events.(Optional Parameter)";
		
		if(parameter.equals(MAX_EVENTS))
			return "The number of maximum events to display.(Optional Parameter)";

		if(parameter.equals(START_EID))
			return "The EID of the starting event to display events from.(Optional Parameter)";
		
		if(parameter.equals(DISPLAY_ANY_DATA))
			return "If the data displayed should be of any kind.By default only UTF-8 encoded data is showed.(Optional Parameter)";
		
		return "Unknown Parameter";
	}

	@Override
	public void initialise(Map<String, String> arguments, Logger log) throws Exception {

		this.logger = log;
		
		this.rname = arguments.get(RNAME);
		arguments.remove(RNAME);
		
		this.chname = arguments.get(CHANNEL_NAME);
		arguments.remove(CHANNEL_NAME);
		
        //application has optional arguments 
		addOptionalArguments(arguments);
		
		if(dname != null)
			this.logger.fine("We have initialised " + getToolName() + " with: " + rname + " , " + chname + " and durable name " + dname );
		else
			this.logger.fine("We have initialised " + getToolName() + " with: " + rname + " and " + chname);
	}

	@Override
	public void execute() throws Exception {
		
		nDurable[] dgetall = null;
		nDurableViewer viewers = null;
		Map<nDurable,nDurableViewer> durableViewers = new HashMap<nDurable,nDurableViewer>();
		printer = new PrintWriter(System.out);
		
		try
		{
			//create a session
			this.session = UMToolCommon.createSession(rname);
			//get the channel
			nChannelAttributes attrs = new nChannelAttributes(chname);
			nChannel channel = session.findChannel(attrs);
			//get the durable manager of the channel
			nDurableManager manager = channel.getDurableManager();
			
			if(hasDname) {//if we have only one durable
		    	try {
		    		//get the durable
					nDurable durable = manager.get(dname);
					//create a viewer for this durable
					viewers = durable.createViewer();
					//add the durable and its viewer to the map
					durableViewers.put(durable,viewers);
				}
		    	catch(Exception e)
		    	{
					int errc = ErrorCodes.getErrorType(e);
					logger.log(Level.SEVERE, ErrorCodes.getDescription(errc), e);
					UMToolCommon.exit(errc);
				}
			}
			else
			{//get all the durables of the manager
				dgetall = manager.getAll();
				if(dgetall.length == 0)
				{//print exit codes in case of no durables 
					logger.log(Level.SEVERE, "No existing durables.");
					UMToolCommon.exit(15);
				}
				
				for (nDurable durable : dgetall)
				{//get all the durables of the manager to the map
					viewers = durable.createViewer();
					durableViewers.put(durable,viewers);
				}
			}
			
			logger.info("List of all durable subscribers and their events :");
			
			for (Map.Entry<nDurable, nDurableViewer> map : durableViewers.entrySet())
			{	
				nDurable durable = map.getKey();
				nDurableViewer view = map.getValue();
				printer.println();
				printer.println("Durable Name: " + durable.getName());
				printer.println("Events Count: " + durable.getOutstandingEvents());
				//print the events message
				printer.println("Durable Events: ");
				printer.println();
				
				int eventCount = 0;
				while(true)
				{
					if(hasMaxEvents)
					{
						// check if the max events have be reached
						if(eventCount != mevents)
						{
							nConsumeEvent event = view.next();
							// check if there are any more events to read
							if(event == null)
								break;
							else if(!hasStartId || event.getEventID() >= startid)
							{
								eventStorage.add(event);
								++eventCount;
							}
						}
						else //we reached max events.Break.
							break;
					}
					else
					{
						if(eventCount != DEFAULT_MAX_EVENTS)//check if we have reached default maximum events
						{
							nConsumeEvent event = view.next();
							// check if there are any more events to read
							if(event == null)
								break;
							else if(!hasStartId || event.getEventID() >= startid)
							{
								eventStorage.add(event);
								++eventCount;
							}
						}
						else
							break;
					}
				}
				
				if(hasStartId)//if the user has asked to start from a certain eid we need to delete every eid before that
				{
					removeEventsBeforeStartEID(startid);
					eventCount = eventStorage.size();
				}
				
				printResult();
				eventStorage.clear();
				eventCount = 0;
			}
	
		}
		catch (Exception e)
		{
			logger.log(Level.ALL,"Exception occurred while executing DurableEventViewer tool.", e);
			int errc = ErrorCodes.getErrorType(e);
			logger.log(Level.SEVERE, ErrorCodes.getDescription(errc), e);
			UMToolCommon.exit(errc);
		}
		finally
		{
			if(session != null)
				session.close();
			printer.close();
		}
	}

	@Override
	public void close() throws Exception {
		if(this.session != null)
			this.session.close();
	}
	
	private void printResult() throws UnsupportedEncodingException
	{
		nEventProperties prop = null;
		String eventTag = null;
		nEventPropertiesIterator iter = null;
		byte[] data = null;
		
		for (nConsumeEvent event : eventStorage)//loop through the event storage
		{
			if(event == null)//if event is null break cycle
				break;
			
			printer.println("---------------------------------");
			printer.println("Event ID: " + event.getEventID());
			printer.println("Event Timestamp: " + event.getTimestamp());
			
			eventTag = event.getEventTag();
			//if tag is not empty print it
			if(eventTag != null && !eventTag.isEmpty())
				printer.println("Event Tag: " + eventTag);
			
			prop = event.getProperties();
			
			//if properties are valid and not null
			if(prop != null && prop.isValid())
			{
				iter = prop.getKeyIterator();
				printer.println("Event Properties: ");
				
				while(iter.hasNext())
				{
					String key = (String) iter.next();
					printer.println(key + " = " + prop.get(key));
				}
			}
			else//print that there are no properties
				printer.println("Event has no properties.");
			
			data = event.getEventData();
			//if we have data
			if(data != null && data.length != 0)
			{
				printer.println("Event Data:");
				
				if(showAllData)//if the user has asked to display any data 
					//print the array of the data
					printer.println(Arrays.toString(data));
				else
				{
					if(UMTools.isUTF8(data))//else check if UTF-8 
						printer.println(new String(data, "UTF-8"));//if data is in human readable format print them
					else//data were not in human readable format
						printer.println("Data is not in human readable format.");
				}
			}
			else //there is no data in the event
				printer.println("Event has no data.");
		}
		
		printer.println("---------------------------------");
		printer.println("Events Viewed: " + eventStorage.size());
		printer.println("---------------------------------");
	}
	//remove the events that have lower EID that the one asked to start 
	private void removeEventsBeforeStartEID(int start) throws nUMToolMustTerminateException
	{
		Iterator<nConsumeEvent> iter = eventStorage.iterator();
		
		nConsumeEvent event = null;

		while(iter.hasNext())
		{
			event = iter.next();
			
			if(event.getEventID() < start)//check the eventid
				iter.remove();
		}
		
		if(eventStorage.size() == 0 && hasDname)//the one durable asked for has no events with eid at or above the one provided
		{
			printer.println("There are no events with EID higher than " + start + ". Please enter another startid value.");
			UMToolCommon.exit(ErrorCodes.IllegalArgument);//exit
		}
	}
	
	//set the boundaries if there are optional parameters
	private void addOptionalArguments(Map<String, String> arguments) throws nUMToolMustTerminateException
	{
        
        String key;
        String value;
		
		for (Map.Entry<String, String> entry : arguments.entrySet())
		{
			key = entry.getKey();
			value = entry.getValue();
			
			if(key.equalsIgnoreCase(DURABLE_NAME))//durable name
			{ 
				this.dname = value;
				hasDname = true;
			}
			else if(key.equalsIgnoreCase(MAX_EVENTS))//max events
			{	
				this.mevents = Integer.parseInt(value);
				if(mevents < 0)
				{
					logger.severe(ErrorCodes.getDescription(32));
					UMToolCommon.exit(32);
				}
			
				hasMaxEvents = true;
			}
			else if(key.equalsIgnoreCase(START_EID))
			{//start eid event
				this.startid = Integer.parseInt(value);
				
				if(startid <= 0)//we don't have any EID lower than 1
				{
					logger.severe(ErrorCodes.getDescription(32));
					UMToolCommon.exit(32);
				}
				
				hasStartId = true;
			}
			else if(key.equalsIgnoreCase(DISPLAY_ANY_DATA)) //if we have to display all data
			{
				showAllData = Boolean.parseBoolean(value);
			}
		}
	}

}
