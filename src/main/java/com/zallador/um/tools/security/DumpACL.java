/*
 * Command-line tool that connects to the realm named by the rname argument, walks every node under
 * it and writes each channel's and queue's ACL through one of three output formatters chosen by
 * the format argument. initialise must run first: it stores the logger, realm URL and format, and
 * rejects unknown arguments. execute then opens the realm node and builds the matching parser,
 * whose constructor records the realm-level ACL. It recurses through the node tree feeding leaves
 * to the parser and logs the finished text. close releases the realm node that execute opened.
 */
package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Logger;

public class DumpACL implements UMToolInterface {
	/**
	 * RNAME and FORMAT are the argument keys that initialise removes from the raw map; the FORMAT_
	 * values are the accepted spellings for the format argument, matched ignoring case.
	 */
	public static final String RNAME   = "rname";
	public static final String FORMAT  = "format";
	public static final String FORMAT_PLAINTEXT = "plaintext";
	public static final String FORMAT_JSON = "json";
	public static final String FORMAT_XML = "xml";

	/**
	 * Assigned only in execute and released in close, so close depends on execute having run
	 * first.
	 */
	private nRealmNode realmNode;
	private Logger logger;
	private String rName;
	/**
	 * Chosen in initialise and defaults to PLAINTEXT when the format argument is absent.
	 */
	private DumpACLFormat format;

	/**
	 * Internal form of the format argument, so execute can compare constants instead of strings.
	 */
	private static enum DumpACLFormat {
		PLAINTEXT, XML, JSON;
	}

	/** Simple Constructor */
	public DumpACL() {}

	@Override
	public void execute() throws Exception {
		// The session is built from nothing but the rname URL.
		realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(rName));
		DumpACLParser parser = null;
		// Each parser's constructor already reads the realm-level ACL, so only channels and queues
		// are added to it afterwards.
		if (format == DumpACLFormat.PLAINTEXT) {
			parser = new DumpACLParserPlaintext(realmNode);
		} else if (format == DumpACLFormat.XML) {
			parser = new DumpACLParserXML(realmNode);
		} else if (format == DumpACLFormat.JSON) {
			parser = new DumpACLParserJSON(realmNode);
		} else {
			// An unmatched format is reported with error code 31 naming the format parameter, the
			// same code initialise uses.
			final int errorCode = ErrorCodes.IllegalArgument;
			logger.severe(ErrorCodes.getErrorContext(errorCode, FORMAT));
			UMToolCommon.exit(errorCode);
		}

		// The whole tree is fed to the parser before anything is written, and the complete output
		// is then logged once at info level.
		dumpACL(realmNode.getNodes(), parser);
		logger.info(parser.getOutput());
		logger.fine(getToolName() + " has now executed");
	}

	/**
	 * Depth-first walk. Leaf nodes are split into channels and queues by isChannel and passed to
	 * the parser with their ACL, and containers are descended into. Any other element is skipped.
	 * Output order follows the enumeration order at each level.
	 */
	private static void dumpACL(Enumeration e, DumpACLParser parser) throws Exception {
		while (e.hasMoreElements()) {
			Object obj = e.nextElement();

			if (obj instanceof nLeafNode) {
				nLeafNode leafnode = (nLeafNode) obj;
				if (leafnode.isChannel()) {
					parser.addChannel(leafnode, leafnode.getACLs());
				} else {
					parser.addQueue(leafnode, leafnode.getACLs());
				}
			} else if (obj instanceof nContainer)
				dumpACL( ((nContainer) obj).getNodes(), parser);
		}
	}

	/** 
	 * Main method that kicks everything off 
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		UMToolCommon.executeTool(new DumpACL(), args, false);
	}

	@Override
	public void initialise(Map<String, String> rawArgs, Logger logger) throws Exception {
		this.logger = logger;
		// Snapshot of all arguments, taken before the removals below so that the final debug
		// message shows everything that was passed in.
		String rawArgsText = rawArgs.toString();
		rName = rawArgs.remove(RNAME);
		// remove rather than get, so that whatever is still in the map afterwards is an
		// unrecognised argument.
		String formatString = rawArgs.remove(FORMAT);
		// Null means the argument was omitted, and it then defaults to plain text; a value such as
		// "Json" still matches FORMAT_JSON because equalsIgnoreCase is used.
		if (formatString == null) {
			format = DumpACLFormat.PLAINTEXT;
		} else if (formatString.equalsIgnoreCase(FORMAT_PLAINTEXT)) {
			format = DumpACLFormat.PLAINTEXT;
		} else if (formatString.equalsIgnoreCase(FORMAT_XML)) {
			format = DumpACLFormat.XML;
		} else if (formatString.equalsIgnoreCase(FORMAT_JSON)) {
			format = DumpACLFormat.JSON;
		} else {
			final int errorCode = ErrorCodes.IllegalArgument;
			logger.severe(ErrorCodes.getErrorContext(errorCode, FORMAT));
			UMToolCommon.exit(errorCode);
		}

		//Check if any unknown parameters were passed in
		if (!rawArgs.isEmpty()) {
			final int errorCode = ErrorCodes.InvalidArgumentKeyword;
			// Only the first leftover key is named in the error, even when several are unknown.
			logger.severe(ErrorCodes.getErrorContext(errorCode, rawArgs.entrySet().iterator().next().getKey()));
			UMToolCommon.exit(errorCode);
		}	
		this.logger.fine("We have initialised " + getToolName() + " with: " + rawArgsText);
	}

	@Override
	public void close() throws Exception {
		realmNode.close();
	}

	@Override
	public String getToolName() {
		return DumpACL.class.getSimpleName();
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " dumps all the ACL data for a ";
	}

	@Override
	public String[] getToolExamples() {
		// The examples append the enum constant, so they show uppercase XML and JSON, which
		// initialise accepts because its matching ignores case.
		return new String[]{
				getToolName() + " -" + RNAME + "=nsp://localhost:9000",
				getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + FORMAT + "=" + DumpACLFormat.XML,
				getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + FORMAT + "=" + DumpACLFormat.JSON};
	}

	@Override
	public String getToolCategory() {
		return "6. Security tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[]{RNAME};
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[]{FORMAT};
	}

	@Override
	public String getParameterDescription(String parameterName) {
		if (parameterName.equals(RNAME)) return "URL of the realm for which to dump ACL";
		if (parameterName.equals(FORMAT)) return "Which format to output ACL data. Defaults to " + FORMAT_PLAINTEXT + ", other options are: " + FORMAT_PLAINTEXT + ", " + FORMAT_XML + ", " + FORMAT_JSON;
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String parameterName) {
		// Maps any casing of a known parameter to its canonical key; unknown names pass through
		// unchanged so that initialise can reject them as leftovers.
		if (parameterName.equalsIgnoreCase(RNAME)) return RNAME;
		if (parameterName.equalsIgnoreCase(FORMAT)) return FORMAT;
		return parameterName;
	}
}
