/*
 * Command-line tool that connects to a realm, locates one queue and walks through its events
 * without consuming them, printing each one and periodically reporting throughput. initialise
 * opens the session, resolves the queue and reads the optional selector and statistics interval;
 * execute then peeks in batches until the peek context reports nothing more; close releases the
 * session. The byte count, event count and timing start are fields shared between execute and
 * updateStats, and updateStats resets them after each statistics report.
 */
package com.zallador.um.tools.subscribe;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Peek all events on a queue, displaying and timing how long it takes. Does not consume them.
 * 
 *
 */
public class PeekQueue implements UMToolInterface{
	//
	//	Constants
	//
	public static final String RNAME = "rname";
	public static final String QUEUE_NAME = "queuename";
	public static final String MESSAGE = "message";
	public static final String SELECTOR = "selector";
	public static final String STATEVENTS = "statevents";
	private static final long DEFAULT_STATEVENTS = 1000;
	/**
	 * Passed to nQueueReader.createContext together with the selector when execute builds the peek
	 * context.
	 */
	private static final int PEEK_WINDOW = 5;
	//
	//	Instance variables
	//
	private Logger logger;
	private nSession session;
	private nQueue queue;
	/**
	 * Null when no selector option is given; the same value filters both the reader and the peek
	 * context.
	 */
	private String selector = null;
	/**
	 * Parsed with Integer.parseInt, so non-numeric text or a value outside int range fails; zero
	 * or a negative value never equals the event count, which starts at one, so no report is
	 * printed.
	 */
	private long statEvents = DEFAULT_STATEVENTS;
	private long start;
	private long bytesRead = 0;
	private long eventsSinceLastStats = 0;
	private long receivedCount = 0;
	

	@Override
	public void execute() throws Exception {
		
		nQueueReader reader = queue.createReader(new nQueueReaderContext(selector));
		nQueuePeekContext peekContext = nQueueReader.createContext(PEEK_WINDOW, selector);
		start = System.currentTimeMillis();
		// The loop ends only when the peek context says no more events remain; a null batch just
		// returns to that check.
		while(peekContext.hasMore()){
			nConsumeEvent[] events = reader.peek(peekContext);
			if(events == null){
				continue;
			}
			for(nConsumeEvent event : events){
				UMToolCommon.displayEvent(event);
				updateStats(event);
			}
		}
		logger.info("Closing connection. Consumed a total of "+receivedCount+" message(s)");
		logger.fine(getToolName()+" has now executed");
	}

	@Override
	public void initialise(Map<String, String> allOptions, Logger logger)throws Exception {
		this.logger = logger;
		// Captured before the required keys are removed, so the log shows every option that was
		// passed.
		String initMap = allOptions.toString();
		// Removing rname here and queuename below leaves only optional keys in the map, which
		// addOptionalArguments relies on because it treats any other key as invalid.
		session = UMToolCommon.createSession(allOptions.remove(RNAME));
		String queueName = allOptions.remove(QUEUE_NAME);
		nChannelAttributes chanAtt = new nChannelAttributes(queueName);
		try{
			queue = session.findQueue(chanAtt);
		} catch (nChannelNotFoundException ex) {
      final int errorType = ErrorCodes.ChannelNotFound;
		  logger.log(Level.SEVERE, ErrorCodes.getDescription(errorType), ex);
		  UMToolCommon.exit(errorType);
	  }
		addOptionalArguments(allOptions);
		
		this.logger.fine("We have initialised "+getToolName()+" with: " + initMap);
		
		
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new PeekQueue(), args, false);
	}

	@Override
	public void close() throws Exception {
		nSessionFactory.close(session);
	}

	@Override
	public String getToolName() {
		return "PeekQueue";
	}

	@Override
	public String getToolDescription() {
		return getToolName()+ " peeks all events on a Universal Messaging queue and prints statistics for the bandwidth rates.";
	}

	@Override
	public String[] getToolExamples() {
		return new String[]{getToolName() + " -rname=nsp://localhost:9000 -queuename=myqueue"};
	}

	@Override
	public String getToolCategory() {
		return "5. Subscribe tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[]{RNAME, QUEUE_NAME};
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[]{SELECTOR, STATEVENTS};
	}
	
	@Override
	public String getParameterDescription(String parameter){
    if(parameter.equals(RNAME)){
      return "Connection URL to the realm where the channel exists";
    } else if(parameter.equals(QUEUE_NAME)){
      return "Name of a queue on the Universal Messaging Realm";
    } else if(parameter.equals(SELECTOR)){
      return "Optional filter for the messages";
    } else if(parameter.equals(STATEVENTS)){
      return "How many events to peek before printing event statistics. Default "+DEFAULT_STATEVENTS;
    } else {
      return "Unknown Parameter";
    }
  }
	
	/**
   * {@inheritDoc}
   */
  @Override
  public String getNormalisedParameter(final String userParameter)  {
    // Maps any casing of a known option to its constant, e.g. 'QueueName' becomes 'queuename';
    // unknown names are returned unchanged.
    if(userParameter.equalsIgnoreCase(RNAME)){
      return RNAME;
    } else if(userParameter.equalsIgnoreCase(QUEUE_NAME)){
      return QUEUE_NAME;
    } else if(userParameter.equalsIgnoreCase(SELECTOR)){
      return SELECTOR;
    } else if(userParameter.equalsIgnoreCase(STATEVENTS)){
      return STATEVENTS;
    } else {
      return userParameter;
    }
  }
	/*
	 * Add the optional arguments
	 */
	private void addOptionalArguments(Map<String, String> allOptions) throws nUMToolMustTerminateException {
		// Keys are matched ignoring case, so if two case variants of the same key are present,
		// whichever the map iterates last wins.
		for(Map.Entry<String, String> entry : allOptions.entrySet()){
			String key = entry.getKey();
			if(key.equalsIgnoreCase(SELECTOR)){
				selector = entry.getValue();
			} else if(key.equalsIgnoreCase(STATEVENTS)){
				statEvents = Integer.parseInt(entry.getValue());
			} else {
			  final int errorType = ErrorCodes.InvalidArgumentKeyword;
        logger.severe(ErrorCodes.getErrorContext(errorType, key));
        UMToolCommon.exit(errorType);
			}
		}
	}
	/*
	 * Update the stats to collect and also print the stats collected so far if statEvents is enough events
	 */
	private void updateStats(nConsumeEvent event){
		receivedCount++;
		eventsSinceLastStats++;
		// Example with statevents=1000: the thousandth event triggers a report of 1000 events, the
		// bytes summed since the last report and the elapsed milliseconds, then all three counters
		// restart so each report covers only its own interval.
		bytesRead+= event.getEventData().length;
		if(eventsSinceLastStats == statEvents){
			UMToolCommon.printStatistics(statEvents, bytesRead, System.currentTimeMillis()-start, session);
			eventsSinceLastStats = 0;
			bytesRead = 0;
			start = System.currentTimeMillis();
		}
	}
}
