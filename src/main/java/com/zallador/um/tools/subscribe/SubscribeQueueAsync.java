package com.zallador.um.tools.subscribe;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueAsyncReader;
import com.zalvavio.nirvana.client.nQueueAsyncTransactionReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

public class SubscribeQueueAsync implements UMToolInterface, nEventListener
{    
    /*
     * To add a custom tool parameter:
     *   - Add a String constant  
     *   - Update getNormalisedParameter with the parameter
     *   - Update  getParameterDescription with the parameter
     *   - Optionally add the parameter as a default value in getToolExamples()
     *   - Update addOptionalArguments to read the value 
     */
	
	 /**
	  * The name of the argument used to identify the Universal Messaging Realm.
	  **/
     public static final String RNAME = "rname";
     
     /**
      * The name of the argument used to identify the name of the queue to
      * subscribe to.
      **/
     public static final String QUEUE_NAME = "queuename";
     
     /**
      * The name of the argument used to identify the message that should be
      * printed.
      **/
     public static final String MESSAGE = "message";   
     
     /**
      * The name of the argument used to identify a selector
      **/
     public static final String SELECTOR = "selector";
     
     /**
      * The name of the argument used to identify if the reader is transactional
      **/
     public static final String TRANSACTED = "transacted";
	
     /**
      * How often the statistics are printed.
      */
     public static final String STATEVENTS = "statevents";
     
     /**
      * Default number of received events between statistics reporting
      */
     private static final long DEFAULT_STATEVENTS = 1000;
    
     private Logger logger;
     private nSession session;
     private nQueue queue;
     private nQueueAsyncReader reader;
     
     private String selector = null;
     private boolean transacted = false;
     
     private long statEvents = DEFAULT_STATEVENTS;
     private volatile int receivedCount = 0;
     private long start;
     private long eventsSinceLastStats = 0;
     private long bytesRead = 0;
     
    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#execute()
     */
    public void execute() throws Exception {    	
        start = System.currentTimeMillis();
        if (transacted) {
            reader = queue.createAsyncTransactionalReader(new nQueueReaderContext(this, selector));
        } else {
            reader = queue.createAsyncReader(new nQueueReaderContext(this, selector));
        }
    	
        logger.info("Now receiving messages... press enter to exit");
        System.in.read();
        
        logger.info("Closing connection. Consumed a total of " + receivedCount + " message(s)");
        
        nQueue.destroyReader(reader);
        logger.fine(getToolName() + " has now executed");
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
     */
    public void initialise(Map<String, String> parameters, Logger logger) throws Exception {
        this.logger = logger;
        
        String startParams = parameters.toString();
        
        this.session = UMToolCommon.createSession(parameters.remove(RNAME));
        String queueName = parameters.remove(QUEUE_NAME); 
        
        nChannelAttributes attribs = new nChannelAttributes(queueName);
        queue = session.findQueue(attribs);
        
        addOptionalArguments(parameters);
        
        this.logger.fine("We have initialised " + getToolName() + " with: " + startParams);
    }	
    
    /**
     * Main entry point for this test utility.
     * 
     * @param args Command-line arguments to use whilst connecting to Universal Messaging.
     */
    public static void main(String[] args){
        UMToolCommon.executeTool(new SubscribeQueueAsync(), args, false);
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#close()
     */
    public void close() throws Exception {
        nSessionFactory.close(this.session);
    }
    
    /**
     * Automatically called when a new event arrives for the event listener 
     */
    public void go(nConsumeEvent e)
    {

      if (transacted) {
          try {
              ((nQueueAsyncTransactionReader) reader).commit(e.getEventID());
          } catch (Exception ex) {
              logger.warning("Failed to commit eventID " + e.getEventID() + " - " + ex);
              return;
          }
      }
          
     receivedCount++;
     UMToolCommon.displayEvent(e);
      
     eventsSinceLastStats++;
     bytesRead+=e.getEventData().length;
      
     if (eventsSinceLastStats == statEvents)
     {
       UMToolCommon.printStatistics(statEvents,
                       bytesRead,
                       System.currentTimeMillis()-start,
                       session);
       eventsSinceLastStats=0;
       bytesRead=0;
       start=System.currentTimeMillis();
     }
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#getToolName()
     */
    public String getToolName(){
        return "SubscribeQueueAsync";
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
     */
    public String getToolDescription(){
        return getToolName() + " listens for messages on a Universal Messaging queue.";
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
     */
    public String[] getToolExamples(){
        return new String[] {getToolName() + " -rname=nsp://localhost:9000 -queuename=myqueue" };
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#getToolCategory()
     */
    public String getToolCategory(){
        return "5. Subscribe tools";
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
     */
    public String[] getToolArgumentsRequired(){
        return new String[] {RNAME, QUEUE_NAME};
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
     */
    public String[] getToolArgumentsOptional(){
        return new String[] {SELECTOR, TRANSACTED, STATEVENTS};
    }
    
    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
     */
    public String getParameterDescription(String parameter){
    	if (parameter.equals(RNAME)){
    		return "Connection URL to the realm where the channel exists";
    	} else if (parameter.equals(QUEUE_NAME)){
    		return "Name of a queue on the Universal Messaging Realm";
    	} else if (parameter.equals(SELECTOR)){
    		return "Optional filter for the messages";
    	} else if (parameter.equals(TRANSACTED)){
    		return "Set to true to use transacted subscriber. Default is false";
    	} else if (parameter.equals(STATEVENTS)){
    	    return "How many events to peek before printing event statistics. Default " + DEFAULT_STATEVENTS;
    	} else {
    		return "Unknown Parameter";
    	}
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
     */
    public String getNormalisedParameter(String parameter){
    	
    	if (parameter.equalsIgnoreCase(RNAME))
    		return RNAME;
    	
    	if (parameter.equalsIgnoreCase(QUEUE_NAME))
    		return QUEUE_NAME;
    	
    	if (parameter.equalsIgnoreCase(SELECTOR))
    		return SELECTOR;
    	
    	if (parameter.equalsIgnoreCase(TRANSACTED))
    	    return TRANSACTED;
    	
    	if (parameter.equalsIgnoreCase(STATEVENTS))
    	    return STATEVENTS;
    	
    	return parameter;
    }
    
    /**
     * Processes the optional arguments of the tool.
     * @param parameters
     * Arguments for this tool in parameter name, value pairs
     * @throws nUMToolMustTerminateException
     * If this tool encounters an invalid argument keyword
     */
     private void addOptionalArguments(Map<String, String> parameters) throws nUMToolMustTerminateException
     {
    	Iterator<Entry<String,String>> it = parameters.entrySet().iterator();
    	
    	while(it.hasNext())
    	{
    	    Entry<String,String> tuple = it.next();
    		String arg = tuple.getKey();
    		    		
    		if (arg.equalsIgnoreCase(SELECTOR)) {
                selector = tuple.getValue();
    		} else if (arg.equalsIgnoreCase(TRANSACTED)) {
    		    transacted = Boolean.parseBoolean(tuple.getValue());
    		} else if (arg.equalsIgnoreCase(STATEVENTS)) {
    		    statEvents = Integer.parseInt(tuple.getValue());
    		} else {
    		    // These arguments are not recognised
    		    int errCode = ErrorCodes.InvalidArgumentKeyword;
                logger.severe(ErrorCodes.getErrorContext(errCode, arg));
    			UMToolCommon.exit(errCode);
    		}
        }
    }
}
