/*
 * Creates a data group on a realm with optional conflation, priority, multicast and expired-event
 * settings. initialise opens the session, takes the group name and hands the remaining arguments
 * to addOptionalArguments. That method removes each recognised key, fills optionalData, and calls
 * exit on misuse or on any leftover key. execute then passes the collected values to
 * createDataGroup in a single call, and close shuts the session. Any setting that is not given
 * keeps the default held in OptionalArguments.
 */
package com.zallador.um.tools.datagroup;

import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

public class CreateDataGroup implements UMToolInterface
{
	public final static String RNAME = "rname";
	public final static String DATAGROUP_NAME = "datagroupname";
	public final static String CONFLATION_INTERVAL = "confinterval";
	public final static String CONFLATION_ACTION = "confaction";
	public final static String MULTICAST = "enablemulticast";
	public final static String PRIORITY = "priority";
	public final static String DROP_EXPIRED_EVENTS = "dropexpired";

	private Logger logger;

	private nSession session;

	private String datagroupName;
	private Map<String, String> optArgs;
	private OptionalArguments optionalData = new OptionalArguments();

	/**
	 * Holds the values used when an option is absent: no conflation attributes, priority 4,
	 * multicast off and expired events kept.
	 */
	class OptionalArguments
	{
		public nConflationAttributes conflationAttributes = null;
		public int priority = 4;
		public boolean enableMulticast = false;
		public boolean dropExpiredEvents = false;
	}

	@Override
	public void execute() throws Exception {
		session.createDataGroup(datagroupName, null, optionalData.conflationAttributes, optionalData.enableMulticast,
				optionalData.dropExpiredEvents, optionalData.priority);
		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new CreateDataGroup(), args, false);
	}

	@Override
	public void close() throws Exception {
		nSessionFactory.close(session);
	}

	@Override
	public void initialise(Map<String, String> opt, Logger log) throws Exception {
		this.logger = log;

		// The map is captured as text before any removals, so the log shows the arguments exactly
		// as they were given.
		String init = opt.toString();
		session = UMToolCommon.createSession(opt.remove(RNAME));
		datagroupName = opt.remove(DATAGROUP_NAME);
		// optArgs refers to the same map, so the removals in addOptionalArguments change it as
		// well; by the end it can hold only unknown keys.
		optArgs = opt;
		addOptionalArguments(optArgs);

		logger.fine("We have initialised " + getToolName() + " with: " + init);
	}

	@Override
	public String getToolName() {
		return "CreateDataGroup";
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " creates a data group with the specified name on the specified server. Additionally, "
				+ "conflation attributes and other options of the data group can be set.";
	}

	@Override
	public String[] getToolExamples() {
		String[] result = {getToolName() + " -" + RNAME + "=" + "nsp://localhost:9000 -" + DATAGROUP_NAME
				+ "=mydatagroup01 -" + CONFLATION_INTERVAL + "=2000 -" + MULTICAST + "=true"};
		return result;
	}

	@Override
	public String getToolCategory() {
		return "4. Data group tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		String[] args = { RNAME, DATAGROUP_NAME };
		return args;
	}

	@Override
	public String[] getToolArgumentsOptional() {
		String[] result = { MULTICAST, PRIORITY, DROP_EXPIRED_EVENTS, CONFLATION_INTERVAL, CONFLATION_ACTION };
		return result;
	}

	@Override
	public String getParameterDescription(String arg) {
		if (arg.equals(RNAME)) {
			return "Connection URL to the realm where the data group will be created";
		} else if (arg.equals(DATAGROUP_NAME)) {
			return "Name of the data group to be created";
		} else if (arg.equals(MULTICAST)) {
			return "Whether multicast is supported on the new data group";
		} else if (arg.equals(PRIORITY)) {
			return "The default message priority for events on the new data group";
		} else if (arg.equals(DROP_EXPIRED_EVENTS)) {
			return "Don't send events that are made obsolete by newer ones";
		} else if (arg.equalsIgnoreCase(CONFLATION_INTERVAL)) {
			return "Interval at which all the events are sent";
		} else if (arg.equalsIgnoreCase(CONFLATION_ACTION)) {
			return "Action to take when multiple events arrive for this data group\n" + "0 = drop old events\n"
					+ "1 = merge events";
		}
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String arg) {
		// Matching ignores case and returns the canonical key; unlisted names are returned
		// unchanged.
		if (arg.equalsIgnoreCase(RNAME)) {
			return RNAME;
		}
		if (arg.equalsIgnoreCase(DATAGROUP_NAME)) {
			return DATAGROUP_NAME;
		}
		if (arg.equalsIgnoreCase(MULTICAST)) {
			return MULTICAST;
		}
		if (arg.equalsIgnoreCase(PRIORITY)) {
			return PRIORITY;
		}
		if (arg.equalsIgnoreCase(DROP_EXPIRED_EVENTS)) {
			return DROP_EXPIRED_EVENTS;
		}
		if (arg.equalsIgnoreCase(CONFLATION_INTERVAL)) {
			return CONFLATION_INTERVAL;
		}
		if (arg.equalsIgnoreCase(CONFLATION_ACTION)) {
			return CONFLATION_ACTION;
		}
		return arg;
	}

	/**
	 * Sorts out the optional arguments, and sets the appropriate values on
	 * {@link #optionalData}
	 * 
	 * @param o
	 *            - Is the map containing "arg"->"value"
	 * @throws Exception
	 */
	private void addOptionalArguments(Map<String, String> o) throws Exception {
		// A null map sets nothing and leaves every default in optionalData in place.
		if (o == null) {
			return;
		}
		// Check out any conflation included
		if (o.containsKey(CONFLATION_INTERVAL)) {
			// Integer.parseInt throws NumberFormatException on non-numeric text, and that
			// exception propagates out of initialise.
			int confInterval = Integer.parseInt(o.remove(CONFLATION_INTERVAL));
			// With both options given, for example -confinterval=2000 -confaction=1, the
			// attributes become new nConflationAttributes(1, 2000), with the action first; with
			// the interval alone, the single-argument constructor is used.
			if (o.containsKey(CONFLATION_ACTION)) {
				int confAction = Integer.parseInt(o.remove(CONFLATION_ACTION));
				optionalData.conflationAttributes = new nConflationAttributes(confAction, confInterval);
			} else {
				optionalData.conflationAttributes = new nConflationAttributes(confInterval);
			}
		} else if (o.containsKey(CONFLATION_ACTION)) {
			int code = ErrorCodes.IllegalArgument;
			logger.fine("-" + CONFLATION_ACTION + " can NOT be used without -" + CONFLATION_INTERVAL
					+ ", please specify a conflation interval.");
			UMToolCommon.exit(code);
		}

		// get the priority
		if (o.containsKey(PRIORITY)) {
			optionalData.priority = Integer.parseInt(o.remove(PRIORITY));
		}

		// get whether multicast is enabled
		if (o.containsKey(MULTICAST)) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
			// such as "yes" or "1", leaves the option false.
			optionalData.enableMulticast = Boolean.parseBoolean(o.remove(MULTICAST));
		}

		// get whether expired events are to be dropped
		if (o.containsKey(DROP_EXPIRED_EVENTS)) {
			optionalData.dropExpiredEvents = Boolean.parseBoolean(o.remove(DROP_EXPIRED_EVENTS));
		}
		// Having looked at all the args we support (both required and
		// optional), if anything is left log them
		if (!o.isEmpty()) {
			int code = ErrorCodes.InvalidArgumentKeyword;
			for (Map.Entry<String, String> entry : o.entrySet()) {
				logger.fine(ErrorCodes.getErrorContext(code, entry.getKey()));
			}
			UMToolCommon.exit(code);
		}
	}
}
