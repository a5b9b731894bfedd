/*
 * Subscribes to a channel or a queue with a listener chain that ends at this class, whose go
 * method counts, displays and times every event it is given. initialise finds the store by name
 * without knowing its kind, and execute registers a channel subscriber or creates a queue async
 * reader depending on what was found. It then blocks until enter is pressed, and the queue reader
 * is destroyed on the way out even if registering or reading fails.
 */
package com.zallador.um.tools.subscribe;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nConsumeEventCompressReader;
import com.zalvavio.nirvana.client.nConsumeEventFragmentReader;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nFindResult;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueAsyncReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Create a sample subscription for compressed messages.
 * <p>
 * For a listing of arguments, run the tool with the <code>-help</code>
 * argument
 * <p>
 * A sample usage is:
 * <ul>
 * <li><code><pre>SubscribeCompressed -rname=nsp://ip:9000 -storename=channel</pre></code></li>
 * </ul>
 * <p>
 * Consumes messages from a channel or queue.
 */
@Deprecated
public class SubscribeCompressed implements UMToolInterface, nEventListener {
	public static final String RNAME = "rname";
	public static final String STORE_NAME = "storename";
	public static final String MESSAGE = "message";
	public static final String SELECTOR = "selector";
	public static final String START_EID = "starteid";
	public static final String STATEVENTS = "statevents";
	
	private static final long DEFAULT_STATEVENTS = 1000;
	
	
	private Logger logger;
	
	private nSession session;
	private nFindResult findResult;
	
	private String selector = null;
	/**
	 * Only used for channels; a non-zero value on a queue gets a warning and is ignored.
	 */
	private long startEID = 0;
	private long statEvents = DEFAULT_STATEVENTS;
	
	/**
	 * Updated in go as events arrive and read by execute for the closing total.
	 */
	private int receivedCount = 0;
	/**
	 * Start of the current statistics interval; reset at each print.
	 */
	private long start;
    private long eventsSinceLastStats = 0;
    private long bytesRead = 0;

	/**
	 * The main logic of the tool. This method is only run once and should only return when it is time to exit.
	 * @throws java.lang.Exception
	 */
	public void execute() throws Exception {

		// Each reader is built around the next, ending at this listener; the outermost one,
		// reader, is what gets registered with the store.
		nConsumeEventCompressReader compressReader = new nConsumeEventCompressReader(this);
		nConsumeEventFragmentReader reader = new nConsumeEventFragmentReader(compressReader);
		nQueueAsyncReader asyncReader = null;
		try {
			if (findResult.isChannel()) {
				findResult.getChannel().addSubscriber(reader, selector, startEID);
			} else {
				if (startEID != 0) {
					logger.warning("Ignoring startEID argument for queues");
				}
				asyncReader = findResult.getQueue().createAsyncReader(new nQueueReaderContext(reader, selector));
			}
			start = System.currentTimeMillis();
			logger.info("Now receiving messages... press enter to exit");
			System.in.read();
			logger.info("Closing connection. Consumed a total of " + receivedCount + " message(s)");
		} finally {
			if (asyncReader != null) {
				// asyncReader stays null on the channel path, so only a queue reader is destroyed
				// here.
				nQueue.destroyReader(asyncReader);
			}
		}
		logger.fine(getToolName() + " has now executed");
	}

	/**
	 * Read the arguments, connect to the realm and find the store
	 * @param argsMap arguments from user
	 * @param log log object
	 * @throws java.lang.Exception 
	 */
	public void initialise(Map<String, String> argsMap, Logger log) throws Exception {
		logger = log;
		String argsOriginal = argsMap.toString();

		// Required arguments are removed first so addOptionalArguments treats any key left in the
		// map as unsupported.
		session = UMToolCommon.createSession(argsMap.remove(RNAME));
		
		String storeName = argsMap.remove(STORE_NAME);
		// Parsed before the lookup, so an unsupported argument stops the tool before the store is
		// searched.
		addOptionalArguments(argsMap);
		nChannelAttributes chatt = new nChannelAttributes(storeName);
		// The single result says whether the name is a channel or a queue, and execute branches on
		// it.
		nFindResult[] results = session.find(new nChannelAttributes[] {chatt});
		if (!results[0].wasSuccessful()) {
			logger.warning("Failed to find store");
			// The lookup's own exception is rethrown so the failure reaches the caller of
			// initialise.
			throw results[0].getException();
		} else {
			findResult = results[0];
		}
		logger.fine("We have initialised " + getToolName() + " with: " + argsOriginal);
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new SubscribeCompressed(), args, false);
	}

	public void close() throws Exception {
		nSessionFactory.close(session);
	}
	
	/**
	 * Called once per delivered event. Statistics print when the interval count equals statEvents
	 * exactly: with the default 1000, the 1000th event prints them and counters restart, so event
	 * 2000 prints again. Equality suffices because the count rises by one per call, and since it
	 * is already 1 at the first check, a statEvents of 0 or less never prints.
	 */
	public void go(nConsumeEvent event) {
		receivedCount++;
		UMToolCommon.displayEvent(event);
		eventsSinceLastStats += 1;
		bytesRead += event.getEventData().length;
		
		if (eventsSinceLastStats == statEvents) {
			UMToolCommon.printStatistics(statEvents, bytesRead, System.currentTimeMillis() - start, session);
			eventsSinceLastStats = 0;
			bytesRead = 0;
			start = System.currentTimeMillis();
		}
	}

	public String getToolName() {
		return "SubscribeCompressed";
	}

	public String getToolDescription() {
		return getToolName() + " listens for compressed messages on a Universal Messaging channel.";
	}

	public String[] getToolExamples() {
		String[] examples = new String[] {getToolName() + " -rname=nsp://localhost:9000 -storename=channel"};
		return examples;
	}

	public String getToolCategory() {
		return "5. Subscribe tools";
	}

	public String[] getToolArgumentsRequired() {
		return new String[] {RNAME, STORE_NAME};
	}

	public String[] getToolArgumentsOptional() {
		return new String[] {SELECTOR, START_EID, STATEVENTS};
	}

	public String getParameterDescription(String param) {

		if (param.equals(RNAME)) return "Connection URL to the realm where the channel exists";
		if (param.equals(STORE_NAME)) return "Name of a channel or queue on the Universal Messaging Realm";
		if (param.equals(SELECTOR)) return "Optional filter for the messages";
		if (param.equals(START_EID)) return "If the chosen store is a channel, only messages with ID greater than this will be consumed";
		if (param.equals(STATEVENTS)) return "How many events to peek before printing event statistics. Default " + DEFAULT_STATEVENTS;
		return "Unknown Parameter";
	}

	public String getNormalisedParameter(String arg) {
		if (arg.equalsIgnoreCase(RNAME)) return RNAME;
		if (arg.equalsIgnoreCase(STORE_NAME)) return STORE_NAME;
		if (arg.equalsIgnoreCase(SELECTOR)) return SELECTOR;
		if (arg.equalsIgnoreCase(START_EID)) return START_EID;
		if (arg.equalsIgnoreCase(STATEVENTS)) return STATEVENTS;
		return arg;
	}

	/**
	 * Applies remaining arguments by case-insensitive key; any other key logs code 32 and exits,
	 * and non-numeric values for starteid or statevents throw NumberFormatException.
	 */
	private void addOptionalArguments(Map<String, String> args) throws nUMToolMustTerminateException {
		for (Map.Entry<String, String> arg : args.entrySet()) {
			String key = arg.getKey();
			if (key.equalsIgnoreCase(SELECTOR)) {
				selector = arg.getValue();
			} else if (key.equalsIgnoreCase(START_EID)) {
				startEID = Long.parseLong(arg.getValue());
			} else if (key.equalsIgnoreCase(STATEVENTS)) {
				statEvents = Integer.parseInt(arg.getValue());
			} else {
				// Error code for an unsupported argument
				int errorCode = ErrorCodes.InvalidArgumentKeyword;
				logger.severe(ErrorCodes.getErrorContext(errorCode, key));
				UMToolCommon.exit(errorCode);
			}
		}
	}
}
