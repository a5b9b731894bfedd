package com.zallador.um.tools.misc;

import com.zalvavio.nirvana.base.UrlProcessor;
import com.zalvavio.nirvana.client.ReleaseDetails;
import com.zalvavio.nirvana.client.ReleaseIdentifier;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This tool is useful for Realm URLs, can be used to verify the release ID and
 * the protocol code of a Universal Messaging server. Useful when creating
 * round robin Horizontal Scalability connections with different versions of
 * Universal Messaging on the same cluster.
 * 
 */
public class ServerReleaseVersion implements UMToolInterface {
	/** The name of the argument this tool uses to identify the realm to work with */
	public final static String ARGUMENT_IDENTIFIER = "-rname=";
	/** The name of the argument this tool uses to identify the realm to work with */
	public final static String RNAME = "rname";
	public final static String RUN_VERSION_TOOL = "runUMTool ServerReleaseVersion " + ARGUMENT_IDENTIFIER;
	public final static String HOST = "nsp://localhost:";
	public final static String URL0 = HOST + "9000";
	public final static String URL1 = HOST + "9010";
	public final static String URL2 = HOST + "9020";
	public final static String URL3 = HOST + "9030";
	public final static String ARROW = " -> ";

	public final static String EXAMPLE0 = RUN_VERSION_TOOL + URL0;
	public final static String EXAMPLE1 = RUN_VERSION_TOOL + URL0 + "," + URL1 + "," + URL2;
	public final static String EXAMPLE2 = RUN_VERSION_TOOL + URL0 + ";" + URL1 + ";" + URL2;
	public final static String EXAMPLE3 = RUN_VERSION_TOOL + "(" + URL0 + "," + URL1 + ")(" + URL2 + ";" + URL3 + ")";
	public final static String HS_RELEASE_VERSION_STRING = "?hsReleaseVersion=";
	public final static String HS = "Horizontal Scalability";
	public final static String RESULT_URL = "Correct HS url to be used is:";

	private String urlEntered;
	private Logger logger;
	private List<String> urls;
	private int urlsCount;
	private String clientVersion;
	private int clientProtocolNum = -1;
	private int minProtocolNum;
	private String majorMinorVersion;
	private boolean areTheySame = false;
	private boolean isAtLeastOneConnected = false;

	// Passed to UMToolCommon.createSession for each realm URL.
	private boolean exitOnFailure = false;

	/**
	 * This method actually executes the tool.
	 * 
	 * @throws Exception
	 *             if an error occurs
	 */
	public void execute() throws Exception {

		System.out.println("Server URLs and version of each one:\n");
		for (int i = 0; i < urlsCount; i++) {
			String url = urls.get(i);
			nSession sess = null;

			try {
				sess = startSession(url);

				if (sess == null) {
					continue;
				}

				isAtLeastOneConnected = true;

				ReleaseDetails serverReleaseDetails = sess.getServerReleaseIdentifier();

				if (clientVersion != null || clientProtocolNum != -1) {
					/* client version and protocol number are set already */
				} else {
					ReleaseDetails clientReleaseDetails = sess.getClientReleaseIdentifier();
					clientVersion = ((ReleaseIdentifier) clientReleaseDetails.getReleaseIdentifierList().get(0)).getReleaseVersion();
					clientProtocolNum = ((ReleaseIdentifier) clientReleaseDetails.getReleaseIdentifierList().get(0)).getProtocol();

					serverReleaseDetails = sess.getServerReleaseIdentifier();
					areTheySame = true;
					minProtocolNum = ((ReleaseIdentifier) serverReleaseDetails.getReleaseIdentifierList().get(0)).getProtocol();
					majorMinorVersion = ((ReleaseIdentifier) serverReleaseDetails.getReleaseIdentifierList().get(0)).getReleaseVersion();
				}

				/* Retrieve and print server version */
				String serverCurrentVersion = ((ReleaseIdentifier) serverReleaseDetails.getReleaseIdentifierList().get(0)).getReleaseVersion();
				int serverCurrentProtocolNum = ((ReleaseIdentifier) serverReleaseDetails.getReleaseIdentifierList().get(0)).getProtocol();

				System.out.println(url + ARROW + serverCurrentVersion);

				/* check if the min protocol number is the same on the server */
				areTheySame = areTheySame && minProtocolNum == serverCurrentProtocolNum;

				/* find the min protocol number */
				if (!areTheySame) {
					findMinProtocol(serverCurrentProtocolNum, serverCurrentVersion);
				}

			} finally {
				if (sess != null) {
					sess.close();
				}
			}
		}

		if (clientVersion == null) {
			nSession sess = createSess(urls.get(0));
			try {
				ReleaseDetails clientReleaseDetails = sess.getClientReleaseIdentifier();

				clientVersion = ((ReleaseIdentifier) clientReleaseDetails.getReleaseIdentifierList().get(0)).getReleaseVersion();
				clientProtocolNum = ((ReleaseIdentifier) clientReleaseDetails.getReleaseIdentifierList().get(0)).getProtocol();
			} finally {
				if (sess != null) {
					sess.close();
				}
			}
		}
		/* Print client version */
		System.out.println("\nClient version -> " + clientVersion + "\n");

		if (urlsCount != 1) {
			/* compare the client with the oldest version in the server */
			compareServerAndClient();

			/* display the correct urls syntax */
			display();
		}
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new ServerReleaseVersion(), args, false);
	}

	/**
	 * Initializes the tool before calling execute
	 * 
	 * @param args
	 *            Map of String key/value pairs.
	 * @param _logger
	 *            The logger to use.
	 * @throws Exception
	 *             if an error occurs
	 */
	public void initialise(Map<String, String> args, Logger _logger) throws Exception {

		logger = _logger;
		String initValuesString = args.toString();


		urlEntered = args.remove(RNAME);

		if (!args.isEmpty()) {
			int errorId = ErrorCodes.InvalidArgumentKeyword;
			System.out.println(ErrorCodes.getDescription(errorId));
			logger.severe(ErrorCodes.getDescription(errorId));
			UMToolCommon.exit(errorId);
		}

		try {
			List<List<String>> rNames = UrlProcessor.processURL(urlEntered).getRNames();
			urls = new ArrayList<String>();
			rNames.forEach(urls::addAll);

			urlsCount = urls.size();
		} catch (nIllegalArgumentException iae) {
			System.out.println(iae.getMessage());
			int errorId = ErrorCodes.IllegalArgument;
			logger.severe(ErrorCodes.getDescription(errorId));
			UMToolCommon.exit(errorId);
		}
		logger.fine("We have initialised " + getToolName() + " with: " + initValuesString);
	}

	/**
	 * Completes and closes. Useful for any tidy up
	 */
	public void close() throws Exception {

	}

	/**
	 * Method to get the one word name of this tool
	 * 
	 * @return A String containing one word identifying the name of this tool. A
	 *         sensible choice would be the class name itself.
	 */
	public String getToolName() {
		return "ServerReleaseVersion";

	}

	/**
	 * Method to provide a sentence or two describing the tool
	 * 
	 * @return A String that describes, in a sentence or two, the purpose of the
	 *         tool
	 */
	public String getToolDescription() {
		return getToolName() + " will accept as an input parameter a String in the form " + ARGUMENT_IDENTIFIER
				+ "RNAME, where RNAME is either " + HS + " one\nor a list of comma/semicolon separated Urls with no white spaces and will print the release identifier of each of the servers.\nIf the provided RNAME is " + HS
				+ " one it generates as output a valid " + HS + " (round-robin) RNAME\ncontaining the " + HS_RELEASE_VERSION_STRING
				+ " attribute.\nIt points to the highest version supported by all available servers.";

	}

	/**
	 * Method to provide some example arguments when user calls tool help
	 * 
	 * @return A String containing example arguments to the tool
	 */
	public String[] getToolExamples() {
		// An array to hold the example strings we return.
		String[] exampleStrings = new String[4];
		// fill the array...

		exampleStrings[0] = EXAMPLE0;
		exampleStrings[1] = EXAMPLE1;
		exampleStrings[2] = EXAMPLE2;
		exampleStrings[3] = EXAMPLE3;

		// return the array.
		return exampleStrings;
	}

	/**
	 * All Universal Messaging Tools belong to a category. When the user calls
	 * for tool list, we organize the tools into categories. Each category is
	 * listed followed by the tools in that category.
	 * 
	 * @return A String naming the category of this tool.
	 */
	public String getToolCategory() {
		return "11. Misc";
	}

	/**
	 * This returns an array of the various arguments that are required. An
	 * empty array is fine.
	 * 
	 * @return String[] containing required arguments. The names of the
	 *         arguments should not include the hyphen. An empty array should be
	 *         returned.
	 */
	public String[] getToolArgumentsRequired() {

		return new String[] { RNAME };
	}

	/**
	 * This returns an array of the various optional arguments. An empty array
	 * is fine.
	 * 
	 * @return String[] containing optional arguments. The names of the
	 *         arguments should not include the hyphen. An empty array is
	 *         fine.
	 */
	public String[] getToolArgumentsOptional() {
		return new String[] {};
	}

	/**
	 * Normalise the parameter to enable case insensitivity.
	 * 
	 * @return normalised parameter name
	 */
	public String getNormalisedParameter(String arg) {
		if (arg.equalsIgnoreCase(RNAME)) {
			return RNAME;
		}

		return arg;
	}

	/**
	 * Return description of parameter arg
	 * 
	 * @param arg
	 *            paramater name (not including the "-")
	 * @return parameter description.
	 */
	public String getParameterDescription(String arg) {
		String description = "Unknown parameter";

		if (arg.equals(RNAME)) {
			description = "Realm URL to process.";
		}

		return description;
	}



	private nSession createSess(String url) {
		nSession sess = null;

		try {
			sess = nSessionFactory.create(new nSessionAttributes(url));
		} catch (nIllegalArgumentException iae) {
			System.out.println(iae.getMessage());
		}

		return sess;
	}

	private nSession startSession(String url) {
		nSession sess = null;

		try {
			sess = UMToolCommon.createSession(url, exitOnFailure);


		} catch (nUMToolMustTerminateException | nBaseClientException e) {
			System.out.println(url + ARROW + "UNKNOWN");
			System.out.println(e.getCause() + " " + e.getMessage());
		}

		return sess;
	}

	private void compareServerAndClient() {
		if (clientProtocolNum < minProtocolNum) {
			majorMinorVersion = clientVersion;
			minProtocolNum = clientProtocolNum;
		}
	}

	private void display() {
		boolean isHSCorrect = false;

		if (urlEntered.charAt(0) == '(') {
			isHSCorrect = true;
		}

		if (isHSCorrect && isAtLeastOneConnected) {
			System.out.println(RESULT_URL);

			if (minProtocolNum >= clientProtocolNum && areTheySame) {
				System.out.println(urlEntered + "\n"); // display url without
				// hsReleaseVersion attribute
			} else {
				System.out.println(urlEntered + HS_RELEASE_VERSION_STRING + majorMinorVersion + "\n");// display
				// the
				// full
				// url
			}
		}
	}

	/* finds the min protocol number, between connections */
	private void findMinProtocol(int serverCurrentProtocolNum, String serverCurrentVersion) {
		if (serverCurrentProtocolNum < minProtocolNum) {
			majorMinorVersion = serverCurrentVersion;
			minProtocolNum = serverCurrentProtocolNum;
		}
	}
}
