/*
 * Deletes either one named durable or every durable on a channel, optionally keeping a
 * comma-separated list of names. initialise removes the required keys, passes whatever remains to
 * addOptionalArguments, resolves the channel and splits the except list into exceptDurables.
 * execute then uses the deleteAll flag to pick between deleting a single durable by name and
 * deleting all of them minus the exceptions. The channel, flags and session are set only by
 * initialise, so it must run before execute, and close closes the session.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DeleteDurable implements UMToolInterface {

	/** URL * */
	public static final String RNAME = "rname";

	/** Channel name * */
	public static final String CNAME = "channelname";

	/** Durable name * */
	public static final String DNAME = "durablename";

	/**
	 * Boolean indicating if we have to delete all the durables on the channel
	 */
	public static final String DELETE_ALL = "deleteall";

	/** Comma separated durables to keep when deleting all * */
	public static final String EXCEPT = "except";

	private nSession session;
	private Logger logger;
	private nChannel channel;
	private String durableName;
	/**
	 * Stays false unless deleteall is given with a value that Boolean.parseBoolean accepts as
	 * true.
	 */
	private boolean deleteAll = false;
	private String except = "";
	/**
	 * Left empty when except is empty, in which case the delete-all path keeps nothing.
	 */
	private String[] exceptDurables = new String[0];

	@Override
	public void execute() throws Exception {
		if (deleteAll) {
			// The array is copied into an ArrayList because the list from Arrays.asList is
			// fixed-size, and removeIf on it would throw UnsupportedOperationException as soon as
			// a match is removed.
			List<nDurable> durables = new ArrayList<>(Arrays.asList(channel.getDurableManager().getAll()));
			for (String exception : exceptDurables) {
				// The match is exact and case-sensitive. A name that is not on the channel removes
				// nothing, and a name listed twice is harmless.
				durables.removeIf(durable -> durable.getName().equals(exception));
			}
			// Deletes run one at a time with no catch, so an exception on one durable stops the
			// rest from being deleted.
			for (nDurable durable : durables) {
				channel.getDurableManager().delete(durable);
			}
		} else {
			// The single-durable path uses durablename; the except list is ignored here.
			nDurable durable = channel.getDurableManager().get(durableName);
			channel.getDurableManager().delete(durable);
		}
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new DeleteDurable(), args, false);
	}

	@Override
	public void initialise(Map<String, String> cmdLineArgs, Logger aLogger) throws Exception {
		logger = aLogger;
		String args = cmdLineArgs.toString();

		// add required arguments
		String sessionURL = cmdLineArgs.remove(RNAME);
		session = UMToolCommon.createSession(sessionURL);
		String channelName = cmdLineArgs.remove(CNAME);
		durableName = cmdLineArgs.remove(DNAME);

		// add optional arguments
		addOptionalArguments(cmdLineArgs);

		channel = session.findChannel(new nChannelAttributes(channelName));

		// For example, "durable1,durable2" gives {"durable1","durable2"} and "durable1" gives
		// {"durable1"}. Spaces are kept, so "a, b" yields " b", which only matches a durable whose
		// name has that leading space.
		if (except.contains(",")) {
			exceptDurables = except.split(",");
		} else if (!except.isEmpty()) {
			exceptDurables = new String[] { except };
		}

		logger.fine("We have initialised " + getToolName() + " with: " + args);
	}

	@Override
	public void close() throws Exception {
		nSessionFactory.close(session);

	}

	@Override
	public String getToolName() {
		return "DeleteDurable";
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " deletes one or more durables from the specified channel.";
	}

	@Override
	public String[] getToolExamples() {
		String[] examples = new String[4];
		examples[0] = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CNAME + "=channel0" + " -" + DNAME
				+ "=durable0";
		examples[1] = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CNAME + "=channel0" + " -" + DELETE_ALL
				+ "=true";
		examples[2] = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CNAME + "=channel0" + " -" + DELETE_ALL
				+ "=true" + " -" + EXCEPT + "=durable1";
		examples[3] = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CNAME + "=channel0" + " -" + DELETE_ALL
				+ "=true" + " -" + EXCEPT + "=durable1,durable2";
		return examples;
	}

	@Override
	public String getToolCategory() {
		return "1. Store tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		String[] requiredArgs = { RNAME, CNAME };
		return requiredArgs;
	}

	@Override
	public String[] getToolArgumentsOptional() {
		String[] optionalArgs = {DNAME, DELETE_ALL, EXCEPT};
		return optionalArgs;
	}

	@Override
	public String getNormalisedParameter(String s) {
		if (s.equalsIgnoreCase(RNAME)) {
			return RNAME;
		} else if (s.equalsIgnoreCase(CNAME)) {
			return CNAME;
		} else if (s.equalsIgnoreCase(DNAME)) {
			return DNAME;
		} else if (s.equalsIgnoreCase(DELETE_ALL)) {
			return DELETE_ALL;
		} else if (s.equalsIgnoreCase(EXCEPT)) {
			return EXCEPT;
		}
		return s;
	}
	
	/**
	 * Keys are matched case-insensitively. For deleteall, "TRUE" sets the flag but "yes" leaves it
	 * false. Any other key logs code 32 with that key at fine level and is passed to
	 * UMToolCommon.exit.
	 */
	private void addOptionalArguments(Map<String, String> args) throws nUMToolMustTerminateException {
		for (Map.Entry<String, String> entry : args.entrySet()) {
			String key = entry.getKey();
			if (DELETE_ALL.equalsIgnoreCase(key)) {
				deleteAll = Boolean.parseBoolean(entry.getValue());
			} else if (EXCEPT.equalsIgnoreCase(key)) {
				except = entry.getValue();
			} else {
				int argError = ErrorCodes.InvalidArgumentKeyword;
				logger.fine(ErrorCodes.getErrorContext(argError, key));
				UMToolCommon.exit(argError);
			}
		}
	}

	@Override
	public String getParameterDescription(String sSwitch) {
		if (sSwitch.equals(RNAME)) {
			return "URL of the session to list the details of all the channels within.";
		} else if (sSwitch.equals(CNAME)) {
			return "Name of the channel where to delete the Durable.";
		} else if (sSwitch.equals(DNAME)) {
			return "Name of the Durable to be deleted.";
		} else if (sSwitch.equals(DELETE_ALL)) {
			return "Delete all the durables on the channel.";
		} else if (sSwitch.equals(EXCEPT)) {
			return "Keeps the given durables on the channel. This option can only be used with deleteall.";
		} else {
			return "Unknown Parameter";
		}
	}

}
