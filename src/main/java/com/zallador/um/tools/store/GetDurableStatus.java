/*
 * Connects to a realm, collects the durables of every channel whose mode equals 100, waits until
 * each has a non-zero last-read time, then sorts them and logs them as a fixed-width text table.
 * initialise must run first, because it builds the realm node and sets the sortBy and verbose
 * fields that execute, the comparator and the column list read. execute gathers nodes through
 * getAndPopulateDurables, orders them with nDurableComp, and getOutputDurablesDisplay turns each
 * node into a DurableStatus row of strings. DurableObserver keeps its latches and counter in
 * static fields, so every observer registered during collection is released and counted by one
 * await call.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class GetDurableStatus implements UMToolInterface {

	public static final String RNAME = "rname";
	public static final String SORT_BY = "sort";
	public static final String VERBOSE = "v";
	
	static final String SORT_BY_DEPTH		 = "depth";
	static final String SORT_BY_DEPTH_TX	 = "depthtx";
	static final String SORT_BY_STORE_SIZE   = "storesize";
	static final String SORT_BY_LAST_EID     = "lasteid";
	static final String SORT_BY_LAST_READ    = "lastread";
	static final String SORT_BY_LAST_WRITE   = "lastwrite";

	/**
	 * With WAIT_TIME_UNIT, this caps how long DurableObserver.await waits for durables whose
	 * last-read time is still 0, here 10 seconds.
	 */
	private static final long MAX_WAIT_TIME = 10;
	private static final TimeUnit WAIT_TIME_UNIT = TimeUnit.SECONDS;


	/**
	 * The declaration order is the column order in verbose mode, and one constant held in sortBy
	 * picks both the sort key and the extra non-verbose column.
	 */
	private enum DurableStatusElement {
		DURABLE_NAME,
		DURABLE_TYPE,
		CHANNEL_NAME,
		DEPTH,
		DEPTH_TX,
		LAST_EVT,
		STORE_SIZE,
		LAST_READ,
		LAST_WRITE;
	}

	private nRealmNode realmNode;
	private Logger logger;
	private boolean verbose;
	/**
	 * Chosen from the sort argument in initialise, LAST_READ when the argument is absent; besides
	 * ordering rows it supplies the fourth column of the non-verbose table.
	 */
	private DurableStatusElement sortBy;

	@Override
	public void execute() throws Exception {
		List<nDurableNode> durables = getAndPopulateDurables();
		durables.sort(new nDurableComp());
		if ( verbose ) {
			this.logger.info(getOutputDurablesDisplay(durables, Arrays.asList(DurableStatusElement.values())));
		} else {
			this.logger.info(getOutputDurablesDisplay(durables, getDurableStatusElements()));
		}
	}
	
	/**
	 * Three identifying columns plus the sort column, so sort=depth gives Durable Name, Durable
	 * Type, Channel Name and Outstanding Events.
	 */
	private List<DurableStatusElement> getDurableStatusElements() {
		return Arrays.asList(
				DurableStatusElement.DURABLE_NAME,
				DurableStatusElement.DURABLE_TYPE,
				DurableStatusElement.CHANNEL_NAME,
				sortBy);
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new GetDurableStatus(), args, false);
	}

	@Override
	public void initialise(Map<String, String> configuration, Logger logger) throws Exception {
		this.logger = logger;
		// Captured before the remove calls below empty the map, so the final debug line still
		// lists every argument given.
		String configString = configuration.toString();
		
		// The realm node is created before the optional arguments are checked, so a bad sort or v
		// value is reported only after this step.
		realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(configuration.remove(RNAME)));
		
		String sortCriteria = configuration.remove(SORT_BY);
	
		// Matching ignores case, so sort=StoreSize selects STORE_SIZE and lasteid maps to
		// LAST_EVT.
		if (sortCriteria == null) {
			this.sortBy = DurableStatusElement.LAST_READ;
		} else if (sortCriteria.equalsIgnoreCase(SORT_BY_STORE_SIZE)) {
			this.sortBy = DurableStatusElement.STORE_SIZE;
		} else if (sortCriteria.equalsIgnoreCase(SORT_BY_DEPTH)) {
			this.sortBy = DurableStatusElement.DEPTH;
		} else if (sortCriteria.equalsIgnoreCase(SORT_BY_DEPTH_TX)) {
			this.sortBy = DurableStatusElement.DEPTH_TX;
		} else if (sortCriteria.equalsIgnoreCase(SORT_BY_LAST_READ)) {
			this.sortBy = DurableStatusElement.LAST_READ;
		} else if (sortCriteria.equalsIgnoreCase(SORT_BY_LAST_WRITE)) {
			this.sortBy = DurableStatusElement.LAST_WRITE;
		} else if (sortCriteria.equalsIgnoreCase(SORT_BY_LAST_EID)) {
			this.sortBy = DurableStatusElement.LAST_EVT;
		} else {
			int errorCode = ErrorCodes.IllegalArgument;
			logger.severe(ErrorCodes.getErrorContext(errorCode, sortCriteria));
			UMToolCommon.exit(errorCode);
		}
		
		String verboseStr =  configuration.remove(VERBOSE);
		if (verboseStr != null) {
			if (verboseStr.equalsIgnoreCase("true")) {
				this.verbose = true;
			} else if (verboseStr.equalsIgnoreCase("false")) {
				this.verbose = false;
			} else {
				int errorCode = ErrorCodes.IllegalArgument;
				logger.severe(ErrorCodes.getErrorContext(errorCode, verboseStr));
				UMToolCommon.exit(errorCode);
			}
		} else {
			this.verbose = false;
		}

		// Every recognised key was removed above, so any entry left over is an unknown keyword.
		if (!configuration.isEmpty()) {
			logger.severe(ErrorCodes.getDescription(ErrorCodes.InvalidArgumentKeyword));
			UMToolCommon.exit(ErrorCodes.InvalidArgumentKeyword);
		}

		logger.fine("We have initialised " + getToolName() + " with: " + configString);
	}

	@Override
	public void close() throws Exception {
		realmNode.close();
	}

	@Override
	public String getToolName() {
		return GetDurableStatus.class.getSimpleName();
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " - Gets the current state of durables on a realm, sorted by a given field.";
	}

	@Override
	public String[] getToolExamples() {
		return new String[] { getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + SORT_BY + "=" + SORT_BY_STORE_SIZE
				+ " -" + VERBOSE + "=true" };
	}
	
	@Override
	public String getToolCategory(){
		return "1. Store tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] { RNAME };
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[] { SORT_BY, VERBOSE };
	}

	@Override
	public String getNormalisedParameter(String parameter) {
		if (parameter.equalsIgnoreCase(RNAME)) {
			return RNAME;
		} else if (parameter.equalsIgnoreCase(SORT_BY)) {
			return SORT_BY;
		} else if (parameter.equalsIgnoreCase(VERBOSE)) {
			return VERBOSE;
		}

		return parameter;
	}

	@Override
	public String getParameterDescription(String parameter) {
		if (parameter.equals(RNAME)) {
			return "URL of the session to find durables for.";
		} else if (parameter.equals(SORT_BY)) {
			return "Field to sort objects by. May be " + SORT_BY_DEPTH + ", " + SORT_BY_DEPTH_TX + ", " + 
					SORT_BY_STORE_SIZE + ", " + SORT_BY_LAST_EID + ", " + SORT_BY_LAST_READ + " or " + SORT_BY_LAST_WRITE
					+ " (default " + SORT_BY_LAST_READ + ").";
		} else if (parameter.equals(VERBOSE)) {
			return "Whether the final output includes all fields or only the one specified. May be true or false (default false).";
		}
		return "Unknown Parameter";
	}

	private List<nDurableNode> getAndPopulateDurables() throws Exception {

		
		nChannelAttributes[] channels = realmNode.getSession().getChannels();

		if (channels.length == 0) {
			logger.fine("No channels found on server");
		}
		
		// Keeps only channels whose mode equals 100, fetches their durable lists in parallel,
		// flattens the lists and drops null entries.
		List<nDurableNode> result = Arrays.stream(channels)
			.parallel()
			.filter(nca -> nca.getChannelMode() == 100)
			.map( nca -> getDurableNodes(realmNode, nca))
			.flatMap(d -> d.parallelStream())
			.filter(Objects::nonNull)
			.collect(Collectors.toList());

		// The check and the registration hold the node's monitor, the same one update locks, so
		// they cannot interleave with an update's check-and-remove on that node.
		result.forEach( dur -> {
			synchronized(dur) {
				// Observe the object until it's been read.
				// That tells us the stats for the object are final,
				// rather than potentially being incomplete.
				if (dur.getLastReadTime() == 0) {
					dur.addObserver(new DurableObserver());
				}
			}
		});
		
		// await sizes the done latch to the number of observers created above and waits up to
		// MAX_WAIT_TIME. A false result means some durable reported no read in time; this is
		// logged and code 30 is passed to exit. With no observers the latch starts at zero and
		// await returns true at once.
		try {
			if(!DurableObserver.await()) {
				logger.severe(ErrorCodes.getDescription(30));
				UMToolCommon.exit(30);
			}
		} catch (InterruptedException e) {
			// Ignore...
		}

		// When nothing is found, the realm node is closed here and the empty list is still
		// returned, so execute logs a table with only the header row.
		if (result.isEmpty()) {
			logger.fine("No named objects found on server");
			close();
		}
		return result; 
	}

	/**
	 * Wraps the checked admin exception in a RuntimeException so the method can run inside the
	 * stream lambda. The cast assumes findNode returns a topic node for the channel name.
	 */
	private List<nDurableNode> getDurableNodes(nRealmNode realmNode, nChannelAttributes nca) throws RuntimeException {
		try {
			nTopicNode channel = (nTopicNode) realmNode.findNode(nca.getName());
			return channel.getDurableList();
		} catch (nAdminIllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each column's width is the longer of its title and its longest value, and becomes a
	 * right-aligned %Ns field. For example, the title "Durable Name" (12 chars) with a longest
	 * value "orders-durable-01" (17) gives " %17s |". That column plus Durable Type then yields "|
	 * %17s | %12s |\n", which serves for the header and for every row.
	 */
	private static String getOutputDurablesDisplay(List<nDurableNode> durables, List<DurableStatusElement> elements) {
		List<DurableStatus> statuses = durables.stream().map(DurableStatus::new).collect(Collectors.toList());
		List<String> header = new ArrayList<>(elements.size());
		StringBuilder format= new StringBuilder();
		format.append("|");
		// Used only as a mutable holder the lambdas can update; it is reset to the title length at
		// the start of each column.
		AtomicLong elementSize = new AtomicLong();
		elements.forEach(element -> {
			header.add(DurableStatus.getTitle(element));
			elementSize.set(DurableStatus.getTitle(element).length());
			statuses.stream()
					.filter(status -> status.get(element).length() > elementSize.get())
					.forEach(status -> elementSize.set(status.get(element).length()));
			format.append(" %").append(elementSize.get()).append("s |");
		});
		format.append("\n");
		String tableFormat = format.toString();
		StringBuilder result = new StringBuilder(String.format(tableFormat, header.toArray()));

		statuses.forEach(status -> result.append(String.format(tableFormat, status.toArray(elements))));
		return result.toString();

	}
	/**
	 * Reads the outer sortBy on every compare. Store size and both depths sort largest first; last
	 * read, last write and last event ID sort smallest first, so by default the oldest read comes
	 * first.
	 */
	private class nDurableComp implements Comparator<nDurableNode> {

		@Override
		public int compare(nDurableNode dur0, nDurableNode dur1) {
			switch (sortBy) {
				case STORE_SIZE:
					return compareValue(dur0.getStoreSize(), dur1.getStoreSize());
				case DEPTH:
					return compareValue(dur0.getDepth(), dur1.getDepth());
				case DEPTH_TX:
					return compareValue(dur0.getTransactionDepth(), dur1.getTransactionDepth());
				case LAST_READ:
					return compareValuePrioritiseLower(dur0.getLastReadTime(), dur1.getLastReadTime());
				case LAST_WRITE:
					return compareValuePrioritiseLower(dur0.getLastWriteTime(), dur1.getLastWriteTime());
				case LAST_EVT:
					return compareValuePrioritiseLower(dur0.getLastEventId(), dur1.getLastEventId());
				default:
					throw new IllegalArgumentException("Invalid sortBy value");
			}
		}
		
		/**
		 * The arguments are swapped into Long.compare to give descending order: 5 and 9 give a
		 * positive result, which places 9 first.
		 */
		private int compareValue(long val0, long val1) {
			return Long.compare(val1, val0);
		}
		
		/**
		 * Ascending order: read times 1000 and 2000 give a negative result, so the node read at
		 * 1000 comes first.
		 */
		private  int compareValuePrioritiseLower(long val0, long val1) {
			return Long.compare(val0, val1);
		}
	}
	
	/**
	 * Observers and the waiting thread coordinate only through these static fields. The
	 * constructor counts instances, await builds doneSignal from that count and opens startSignal,
	 * and each update waits on startSignal so that doneSignal exists before it is counted down.
	 */
	private static class DurableObserver implements Observer {
		
		private static final CountDownLatch startSignal = new CountDownLatch(1);
		private static CountDownLatch doneSignal;
		private static int instanceCount = 0;
		
		DurableObserver() {
			++instanceCount;
		}
		
		static boolean await() throws InterruptedException {
			doneSignal = new CountDownLatch(instanceCount);
			startSignal.countDown();
			return doneSignal.await(MAX_WAIT_TIME, WAIT_TIME_UNIT);
		}

		@Override
		public void update(Observable o, Object arg) {
			try {
				// Blocks until await has created doneSignal; an update fired during collection
				// would otherwise reach a latch that has not been assigned yet.
				startSignal.await();
			} catch(Exception e) {/* Ignore */}
			
			nDurableNode dur = (nDurableNode)o;
			synchronized (dur) {
				// Only a non-zero last-read time counts. The observer then removes itself so later
				// notifications no longer reach it.
				if (dur.getLastReadTime() != 0) {
					// delete ourselves and decrement latch to signal this objects stats are available
					dur.deleteObserver(this);
					doneSignal.countDown();
				}
			}
		}
	}
	
	private static class DurableStatus {
		
		/**
		 * Set once, when the class is first used while getOutputDurablesDisplay builds rows, so
		 * every row's ages are measured from the same instant.
		 */
		private static final long START_TIME = System.currentTimeMillis();
		private final static String NAMED_TYPE = "Named";
		private final static String SHARED_TYPE = "Shared";
		private final static String SERIAL_TYPE = "Serial";

		private final String durableName;
		private final String channelName;
		private final String durableType;
		private final String depth;
		private final String depthTX;
		private final String lastEID;
		private final String storeSize;
		private final String lastRead;
		private final String lastWrite;

		DurableStatus(nDurableNode dur) {

			durableName = dur.getName();
			// Shared is checked before serial, so a durable reporting both is shown as Shared; one
			// reporting neither is shown as Named.
			if (dur.isShared()) {
				durableType = SHARED_TYPE;
			} else if (dur.isSerial()) {
				durableType = SERIAL_TYPE;
			} else {
				durableType = NAMED_TYPE;
			}
			channelName = dur.getParent().getAbsolutePath();
			depth = Long.toString(dur.getDepth());
			depthTX = Long.toString(dur.getTransactionDepth());
			storeSize = Long.toString(dur.getStoreSize());
			lastEID = Long.toString(dur.getLastEventId());
			// Millisecond timestamps become whole seconds before START_TIME. A read 65,400 ms
			// earlier shows 65, because integer division truncates.
			lastRead = Long.toString((START_TIME - dur.getLastReadTime()) / 1000);
			lastWrite = Long.toString((START_TIME - dur.getLastWriteTime()) / 1000);

		}
		
		static String getTitle(DurableStatusElement element) {
			switch(element) {
			case DURABLE_NAME:
				return "Durable Name";
			case DURABLE_TYPE:
				return "Durable Type";
			case CHANNEL_NAME:
				return "Channel Name";
			case DEPTH:
				return "Outstanding Events";
			case DEPTH_TX:
				return "Outstanding Events (TX)";
			case STORE_SIZE:
				return "Store Size (B)";
			case LAST_READ:
				return "Last Read (s)";
			case LAST_WRITE:
				return "Last Write (s)";
			case LAST_EVT:
				return "Last EID";
			default:
				throw new IllegalArgumentException("Unknown element");
			}
		}
		
		public String get(DurableStatusElement element) {
			switch(element) {
			case DURABLE_NAME:
				return durableName;
			case DURABLE_TYPE:
				return durableType;
			case CHANNEL_NAME:
				return channelName;
			case DEPTH:
				return depth;
			case DEPTH_TX:
				return depthTX;
			case STORE_SIZE:
				return storeSize;
			case LAST_READ:
				return lastRead;
			case LAST_WRITE:
				return lastWrite;
			case LAST_EVT:
				return lastEID;
			default:
				throw new IllegalArgumentException("Unknown element");
			}
		}
		
		// Values of the given columns, in the same order as the header
		Object[] toArray(List<DurableStatusElement> elements) {
			return elements.stream().map(this::get).toArray();
		}
	}

}
