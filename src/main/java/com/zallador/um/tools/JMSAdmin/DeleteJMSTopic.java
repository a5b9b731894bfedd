/*
 * Removes a JMS topic binding from a naming context and, when asked, also deletes the matching
 * channel store. initialise must run first: it takes the realm URL, channel name and delete flag
 * out of the argument map, opens a session and builds the initial context from the remaining
 * arguments. execute then checks that the bound object is a TopicImpl before unbinding it, and
 * otherwise logs a severe error and exits. close releases the context and the session.
 */
package com.zallador.um.tools.JMSAdmin;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nJMS.TopicImpl;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.JMSAdminCommon;

import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;

/**
 * DeleteJMSTopic unbinds a destination of type
 * {@link com.zalvavio.nirvana.nJMS.TopicImpl} from a given context and can
 * optionally delete its store. If the category of channel is not same as
 * expected or if channel not exists then an error is reported.
 * 
 */
public class DeleteJMSTopic implements UMToolInterface {
	public static final String RNAME = "rname";
	public static final String CHAN_NAME = "channelname";
	public static final String DELETE_STORE = "deletestore";
	private Logger logger;
	private String channelName;
	private Map<String, String> optArgs;
	private Context context;
	private nSession session;
	private boolean deleteStore = false;

	@Override
	public void execute() throws Exception {
		// Slashes replace the dots in the store name, so a binding "a.b" maps to channel "a/b".
		nChannelAttributes attrs = new nChannelAttributes(channelName.replace(
				'.', '/'));
		// Only a TopicImpl binding is removed; any other bound type goes to the error branch.
		if (context.lookup(channelName) instanceof TopicImpl) {
			context.unbind(channelName);
			// The binding is already gone here, so a missing store is only logged at fine level
			// and not treated as a failure.
			try {
				if (deleteStore) {
					session.deleteChannel(attrs);
				}
			} catch (nChannelNotFoundException nce) {
				logger.fine("Store is not found/already deleted");
			}
		} else {
			// The same code is passed to the error context lookup and used as the exit status.
			int retVal = 38;
			logger.severe(ErrorCodes.getErrorContext(retVal, new Exception(
					channelName
							+ " not found, Please specify valid destination of type "
							+ "Topic")));
			UMToolCommon.exit(retVal);
		}

		logger.fine(getToolName() + " has now executed");
	}

	public static void main(final String[] args) {
		UMToolCommon.executeTool(new DeleteJMSTopic(), args, false);
	}

	@Override
	public void initialise(Map<String, String> arguments, Logger logger)
			throws Exception {
		this.logger = logger;
		// The text is captured before the known keys are removed, so the final log line shows
		// every supplied argument.
		String argsText = arguments.toString();

		String contextName = arguments.remove(RNAME);
		channelName = arguments.remove(CHAN_NAME);
		// Boolean.valueOf gives false for an absent key or any value other than "true" in any
		// case.
		deleteStore = Boolean.valueOf(arguments.remove(DELETE_STORE));
		session = UMToolCommon.createSession(contextName);
		this.optArgs = arguments;
		// Every key left after the three removals is unrecognised, but only the first one is
		// reported.
		if (!arguments.isEmpty()) {
			// an argument was left over that this tool does not recognise
			int errorCode = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getErrorContext(errorCode, arguments.entrySet()
					.iterator().next().getKey()));
			UMToolCommon.exit(errorCode);
		}
		context = JMSAdminCommon.createInitialContext(contextName, optArgs);

		this.logger.fine("We have initialised " + this.getToolName()
				+ " with: " + argsText);
	}

	@Override
	public void close() throws Exception {
		// The context can be null if initialise exited before creating it.
		if (context != null)
			context.close();
		nSessionFactory.close(session);
	}

	@Override
	public String getToolName() {
		return "DeleteJMSTopic";
	}

	@Override
	public String getToolDescription() {
		return getToolName()
				+ " deletes a JMS topic with the specified name on the specified context";
	}

	@Override
	public String[] getToolExamples() {
		String[] examples = new String[] {
				getToolName()
						+ " -rname=nsp://localhost:9000 "
						+ "-channelname=channel0",
				getToolName() + " -rname=nsp://localhost:9000 "
						+ "-channelname=channel0 -deletestore=true" };
		return examples;
	}

	@Override
	public String getToolCategory() {
		return "8. JMS tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] { RNAME, CHAN_NAME };
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[] { DELETE_STORE };
	}

	@Override
	public String getParameterDescription(String parameter) {
		// These comparisons are case-sensitive, so callers should normalise the name first.
		if (parameter.equals(RNAME))
			return "URL of the session to which the channel will be connected";
		if (parameter.equals(CHAN_NAME))
			return "Name of the channel to be unbind";
		if (parameter.equals(DELETE_STORE))
			return "True if store to be deleted [default value is false]";

		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String parameter) {
		// Matching ignores case and returns the canonical key, so "RNAME" becomes "rname"; unknown
		// names come back unchanged.
		if (parameter.equalsIgnoreCase(RNAME))
			return RNAME;
		if (parameter.equalsIgnoreCase(CHAN_NAME))
			return CHAN_NAME;
		if (parameter.equalsIgnoreCase(DELETE_STORE))
			return DELETE_STORE;

		return parameter;
	}
}
