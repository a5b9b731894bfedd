/*
 * Command-line tool that registers itself as an Observer on the leaf node of each chosen channel
 * or queue. Whenever a node notifies it, the tool logs a timestamped statistics snapshot.
 * initialise opens the admin session and picks the output format and the stores to watch; execute
 * attaches the observers and then polls standard input until input arrives. The observer callbacks
 * and the polling loop share thrownException: update stores a formatting failure there, and
 * waitForExit turns it into an error code and exits.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import org.json.JSONException;

/**
 *Monitors a nLeafNode and updates a user when
 * changes occur on that node The following tool parameters are required.
 *
 * '-rname' Universal Messaging URL to the target realm.
 *
 * Optional parameters: '-channelname' Name of channel to target '-format'
 * Format of the message as it should be output (plaintext, xml or json)
 */
public class MonitorChannels implements UMToolInterface, Observer {

    public static final String RNAME = "rname";

    public static final String FORMAT = "format";

    public static final String CNAME = "channelname";
    /**
     * Package-private state that initialise sets and that execute and update read.
     */
    nSession session;
    OutputFormat outputFormat;
    Logger logger;
    nChannelAttributes[] channelAttributeArray;
    /**
     * Set by update when building the output fails. waitForExit checks it on every poll.
     */
    private volatile Exception thrownException;

    /**
     * {@inheritDoc}
     */
    public void execute() throws Exception {
        // Builds an admin realm node from the session's attributes. It is closed only after
        // waitForExit returns, so the observers stay registered while waitForExit blocks.
        nRealmNode realmNode = UMToolCommon.createRealmNode(session
                .getAttributes());
        for (nChannelAttributes attr : channelAttributeArray) {
            // A node that is missing or is not an nLeafNode gets a warning and is skipped, and
            // monitoring continues for the remaining stores.
            nNode node = realmNode.findNode(attr.getName(), true);
            if (node != null && node instanceof nLeafNode) {
                ((nLeafNode) node).addObserver(this);
            } else {
                logger.warning("Could not add observer for channel/queue " + attr.getName() + " as no sub node was returned from the nRealmNode");
            }
        }
        logger.info("Press enter to exit");

        // Blocks here, so execute returns only once input is available on standard input.
        try {
            waitForExit();
        } finally {
            realmNode.close();
        }
    }

    /**
     * The entry point of the tool. Initialises tool with arguments and executes
     * it.
     * 
     * @param args
     *            Program arguments.
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new MonitorChannels(), args, false);
    }

    /**
     * Initialises the tool.
     * 
     * @param options
     *            Mapping of the options to command line argument names.
     * @param logger
     *            The object to be used for logging.
     */
    public void initialise(Map<String, String> options, Logger logger)
            throws Exception {
        this.logger = logger;
        this.thrownException = null;
        String optStr = options.toString();
        // The admin session is opened before the other options are checked, so a bad format value
        // still opens a session first.
        session = UMToolCommon.createAdminSession(options.remove(RNAME));
        String formatStr = options.remove(FORMAT);
        String channelName = options.remove(CNAME);

        if (formatStr != null) {
            try {
                // The value is upper-cased first, so xml, XML and Xml all map to OutputFormat.XML.
                // Any other value logs error 31 with the option name and exits.
                outputFormat = OutputFormat.valueOf(formatStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                int errorCode = ErrorCodes.IllegalArgument;
                logger.severe(ErrorCodes.getErrorContext(errorCode, FORMAT));
                UMToolCommon.exit(errorCode);
            }
        } else {
            outputFormat = OutputFormat.PLAINTEXT;
        }

        // A one-element array holds the named store. Without a name, the array is replaced by
        // every store the session lists.
        channelAttributeArray = new nChannelAttributes[1];

        if (channelName != null) {
            channelAttributeArray[0] = new nChannelAttributes(channelName);
        } else {
            channelAttributeArray = session.getChannels();
        }

        // Leftover keys are unknown options: error 32 is logged with its general description, and
        // the tool exits.
        if (!options.isEmpty()) {
            int errorCode = ErrorCodes.InvalidArgumentKeyword;
            logger.severe(ErrorCodes.getDescription(errorCode));
            UMToolCommon.exit(errorCode);
        }

        this.logger.fine("We have initialised " + getToolName() + " with: "
                + optStr);
    }

    /**
     * Closes the tool gracefully freeing all resources, logging out of
     * Universal Messaging.
     * 
     */
    public void close() throws Exception {
        nSessionFactory.close(session);
    }

    /**
     * Returns the name of the tool.
     * 
     * @return The name of the tool.
     */
    public String getToolName() {
        return "MonitorChannels";
    }

    /**
     * Gets a description of the tool, e.g 'does x when y'.
     * 
     * @return A description of the tool.
     */
    public String getToolDescription() {
        return "Monitors the channels and queues in a realm and prints totals.";
    }

    /**
     * Returns an array of possible examples of how to use the tool, e.g:
     * EXAMPLE_NAME -option1=value1 -option2=value2 ...
     * 
     * @return A list of examples on how to use the tool.
     */
    public String[] getToolExamples() {
        return new String[] {
                getToolName() + " -" + RNAME
                        + "=nsp://localhost:9000 -" + CNAME + "=channel0 -"
                        + FORMAT + "=plaintext -wait=1",
                getToolName() + " -" + RNAME
                        + "=nsp://localhost:9000 -" + CNAME + "=queue10 -"
                        + FORMAT + "=plaintext -wait=1" };
    }

    /**
     * Gets the type of category the tool belongs to. Note, must be in format
     * "[number]. [category_name]", e.g "1. Store tools"
     * 
     * @return The category the tool belongs to "[number]. [category_name]"
     */
    public String getToolCategory() {
        return "1. Store tools";
    }

    /**
     * Returns an array of parameters the tool needs.
     * 
     * @return An array of tool parameters.
     */
    public String[] getToolArgumentsRequired() {
        return new String[] { RNAME };
    }

    /**
     * Returns an array of optional parameters the tool requires
     * 
     * @return An array of optional tool parameters.
     */
    public String[] getToolArgumentsOptional() {
        return new String[] { CNAME, FORMAT };
    }

    /**
     * Returns the normalised version of the parameter name. This is required
     * for the GUI, as all options should be in lower case and contain no white
     * spaces or dashes.
     * 
     * @return The normalised name of the parameter.
     */
    public String getNormalisedParameter(String parameterName) {
        if (parameterName.equalsIgnoreCase(RNAME)) {
            return RNAME;
        } else if (parameterName.equalsIgnoreCase(CNAME)) {
            return CNAME;
        } else if (parameterName.equalsIgnoreCase(FORMAT)) {
            return FORMAT;
        } else {
            return parameterName;
        }
    }

    /**
     * Gets the description of an argument.
     * 
     * @return The description of the parameter
     */
    public String getParameterDescription(String parameterName) {
        if (parameterName.equals(RNAME)) {
            return "URL of the session to monitor channels and queues for";
        } else if (parameterName.equals(CNAME)) {
            return "Name of a specific channel or queue to monitor";
        } else if (parameterName.equals(FORMAT)) {
            return "Format to print output in (plaintext/xml/json)";
        } else {
            return "Unknown Parameter";
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void update(Observable observable, Object arg) {

        // Notifications from anything other than an nLeafNode are ignored.
        if (observable instanceof nLeafNode) {

            nLeafNode node = (nLeafNode) observable;

            // Each entry starts with the local time as two-digit day, month and year, then hours,
            // minutes and seconds, followed by a newline.
            StringBuilder builder = new StringBuilder(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss"))).append("\n");
            try {
                // A new output object is built for every notification, so each entry shows the
                // node's statistics at that moment.
                MonitorChannelOutput monitorOutput = new MonitorChannelOutput(node.getName(),
                        node);
                ToolOutputBuilder oBuilder = new ToolOutputBuilder(
                        monitorOutput);
                builder.append(oBuilder.buildOutputString(outputFormat));
            } catch (JAXBException | JSONException e) {
                // The exception is stored rather than thrown, because Observer.update declares no
                // checked exceptions; waitForExit picks it up on its next poll.
                this.thrownException = e;
                return;
            }
            logger.info(builder.toString());
        }
    }

    private void waitForExit() throws Exception {
        // Polls every 500 milliseconds until standard input has bytes available, so pressing Enter
        // ends the wait. A stored exception makes the tool exit with the mapped error code.
        while (System.in.available() <= 0) {
            if (thrownException != null) {
                int code = ErrorCodes.getErrorType(thrownException);
                logger.severe(ErrorCodes.getDescription(code));
                UMToolCommon.exit(code);
            }
            Thread.sleep(500);
        }
    }
}
