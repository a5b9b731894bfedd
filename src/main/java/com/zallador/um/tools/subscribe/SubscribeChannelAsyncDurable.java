/*
 * A command-line subscriber that connects to a realm, finds a named channel, reuses or creates a
 * durable subscription on it, and then receives events asynchronously until the user presses
 * enter. initialise must run before execute: it opens the session, looks up the channel, copies
 * optional arguments into fields and resolves the durable by name. execute registers this object
 * as the listener, so each delivered event reaches go, which counts it, acknowledges it when
 * auto-acknowledge is off, and prints throughput every statEvents events. close closes the
 * session. main passes a new instance and the raw arguments to UMToolCommon.executeTool.
 */
package com.zallador.um.tools.subscribe;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Tool that subscribes to events asynchronously and sets a durable.
 */
public class SubscribeChannelAsyncDurable implements UMToolInterface, nEventListener {
    /** The Universal Messaging realm URL. E.g. {@value} */
    public static final String RNAME = "rname";
    /** The name of the channel to retrieve from. E.g. {@value} */
    public static final String CHANNEL_NAME = "channelname";
    /** Optional filter applied to the incoming messages. E.g. {@value} */
    public static final String SELECTOR = "selector";
    /** The name for the durable to set on the channel. E.g. {@value} */
    public static final String DURABLE_NAME = "name";
    /** The starting EID. E.g. {@value} */
    public static final String START_EID = "starteid";
    /** Deprecated flag, accepted and ignored. E.g. {@value} */
    public static final String CLUSTERWIDE = "clusterwide";
    /** Whether each event will be automatically acknowledged by the API {@value} */
    public static final String AUTOACK = "autoack";
    /** How many events to peek before printing event statistics. Default 1000 {@value} */
    public static final String STAT_EVENTS = "statevents";
    /** Type of the durable to be subscribed. {@value} */
    public static final String DURABLE_TYPE = "durableType"; //$NON-NLS-1$
    /** A named shared durable type. {@value} */
    public static final String SHARED_DURABLE = "Shared"; //$NON-NLS-1$
    /** A named serial durable type. {@value} */
    public static final String SERIAL_DURABLE = "Serial"; //$NON-NLS-1$

    /** Default subscription name. */
    private static final String DEFAULT_NAME = fEnvironment.getUsername();
    /** Default autoack mode. */
    private static final boolean DEFAULT_AUTOACK = true;
    /** Default number of stat events. */
    private static final long DEFAULT_STATEVENTS = 1000;
    /** Default durable type. */
    private static final nDurableAttributes.nDurableType DEFAULT_DURABLETYPE = nDurableAttributes.nDurableType.Named;

    private Logger logger;
    private nSession session;
    private nChannel channel;
    private nDurable durable;
    /**
     * Stays null unless a selector argument is given, and is passed unchanged to addSubscriber.
     */
    private String selectorValue = null;
    private String name = DEFAULT_NAME;
    /**
     * Zero is both the default and the "not set by the user" marker that initialise checks before
     * warning.
     */
    private long startEID = 0;
    private boolean isAutoack = DEFAULT_AUTOACK;
    private long statEvents = DEFAULT_STATEVENTS;
    private nDurableAttributes.nDurableType durableType = DEFAULT_DURABLETYPE;
    /**
     * Incremented in go for every event and read in execute after enter is pressed; it is never
     * reset by the statistics block.
     */
    private volatile int receivedCount = 0;
    /**
     * Set when subscribing and reset after each statistics print, so each printed interval covers
     * only the events since the previous print.
     */
    private long start;
    /**
     * Counts from 0 up to statEvents, then goes back to 0 in go.
     */
    private long eventsSinceLastStats = 0;
    private long bytesRead = 0L;

    @Override
    public void execute() throws Exception {
        // With isAutoack false the API leaves acknowledgement to go, which calls ack on each event
        // itself.
        channel.addSubscriber(this, durable, selectorValue, isAutoack);
        start = System.currentTimeMillis();

        logger.info("Now receiving messages... press enter to exit");
        // Blocks the calling thread on one byte of standard input while the subscription keeps
        // delivering events to go.
        System.in.read();

        logger.info("Closing connection. Consumed a total of " + receivedCount + " message(s)");
        logger.fine(getToolName() + " has now executed");

    }

    @Override
    public void initialise(Map<String, String> arguments, Logger l) throws Exception {
        logger = l;
        // Captured before the remove calls below, so the final log line shows every argument the
        // user passed, including the required ones.
        String args = arguments.toString();
        // Removing the required keys leaves only optional ones in the map, because
        // addOptionalArguments exits on any key it does not recognise.
        String rname = arguments.remove(RNAME);
        session = UMToolCommon.createSession(rname);

        String channelname = arguments.remove(CHANNEL_NAME);
        nChannelAttributes cattr = new nChannelAttributes(channelname);
        channel = session.findChannel(cattr);

        // Must run before the durable lookup, because it sets name, startEID and durableType,
        // which that lookup uses.
        addOptionalArguments(arguments);

        try {
            // An existing durable is reused as it stands, so its type and position come from the
            // server and the parsed durableType and startEID are not applied.
            durable = channel.getDurableManager().get(name);

            // A user value of exactly 0 cannot be told apart from the default, so it produces no
            // warning.
            if (startEID != 0) { // Default starteid is 0, if no parameter has been set by user
                logger.warning("Durable name already registered, ignoring starting EID");
            }
        } catch (nNameDoesNotExistException e) {
            // Only reached when no durable of this name exists; the parsed type and start EID are
            // applied only here.
            nDurableAttributes attr = nDurableAttributes.create(durableType, name);
            attr.setStartEID(startEID);
            durable = channel.getDurableManager().add(attr);
        }

        logger.fine("We have initialised " + getToolName() + " with: " + args);

    }

    public static void main(String[] args) {
        UMToolCommon.executeTool(new SubscribeChannelAsyncDurable(), args, false);
    }

    @Override
    public void close() throws Exception {
        nSessionFactory.close(session);
    }

    @Override
    public void go(nConsumeEvent event) {
        receivedCount++;

        UMToolCommon.displayEvent(event);
        // Acknowledgement failures are logged, and the event is still counted and included in the
        // statistics.
        if (!isAutoack) {
            try {
                event.ack();
            } catch (Exception e) {
                logger.warning("Failed to acknowledge event (EID: " + event.getEventID() + ") - " + e);
            }
        }
        // Track the last stats event in order to know when to print stats
        eventsSinceLastStats += 1;
        // Keep track of the bytes read
        bytesRead += event.getEventData().length;
        // If we are at the stats mark, print the stats, reset the counters, reset the time
        if (eventsSinceLastStats == statEvents) { // if we want stats
            // For example, with statEvents 1000 the 1000th event prints the bytes of those 1000
            // events and the milliseconds since start. If statEvents is 0 or negative, the counter
            // is already 1 here and never matches, so statistics are never printed.
            UMToolCommon.printStatistics(statEvents, bytesRead, (System.currentTimeMillis() - start), session);
            // reset markers
            eventsSinceLastStats = 0;
            bytesRead = 0L;
            start = System.currentTimeMillis();
        }
    }

    @Override
    public String getToolName() {
        return "SubscribeChannelAsyncDurable";
    }

    @Override
    public String getToolDescription() {
        // The durable name appears with its leading dash because the command-line arguments use
        // the form -name=value.
        return getToolName()
                + " listens for messages on a Universal Messaging channel. Running the tool with the same \"-"
                + DURABLE_NAME + "\" argument will continue reading from the last unconsumed event";
    }

    @Override
    public String[] getToolExamples() {
        return new String[] { getToolName() + " -rname=nsp://localhost:9000 -channelname=channel" };
    }

    @Override
    public String getToolCategory() {
        return "5. Subscribe tools";
    }

    @Override
    public String[] getToolArgumentsRequired() {
        return new String[] { RNAME, CHANNEL_NAME };
    }

    @Override
    public String[] getToolArgumentsOptional() {
        return new String[] { SELECTOR, DURABLE_NAME, START_EID, CLUSTERWIDE, AUTOACK, STAT_EVENTS, DURABLE_TYPE };
    }

    @Override
    public String getParameterDescription(String parameter) {
        // Matching is exact and case-sensitive; any other string yields "Unknown Parameter" rather
        // than an exception.
        if (parameter.equals(RNAME)) {
            return "Connection URL to the realm where the channel exists";
        } else if (parameter.equals(CHANNEL_NAME)) {
            return "Name of a channel on the Universal Messaging Realm";
        } else if (parameter.equals(SELECTOR)) {
            return "Optional filter for the messages";
        } else if (parameter.equals(DURABLE_NAME)) {
            return "Unique name of the durable subscriber. The name will be created if it doesn't exist. Default is \""
                    + DEFAULT_NAME + "\"";
        } else if (parameter.equals(START_EID)) {
            return "Start EID of the messages to consume";
        } else if (parameter.equals(CLUSTERWIDE)) {
            return "DEPRECATED: Whether the durable name should be registered in the entire cluster.";
        } else if (parameter.equals(AUTOACK)) {
            return "Whether each event will be automatically acknowledged by the API. Default is " + DEFAULT_AUTOACK;
        } else if (parameter.equals(STAT_EVENTS)) {
            return "How many events to peek before printing event statistics. Default " + DEFAULT_STATEVENTS;
        } else if (parameter.equals(DURABLE_TYPE)) {
            return "Durable Type - Named/" + SHARED_DURABLE + "/" + SERIAL_DURABLE + ". Default is "
                    + DEFAULT_DURABLETYPE;
        } else {
            return "Unknown Parameter";
        }
    }

    @Override
    public String getNormalisedParameter(String parameter) {
        // Names that match none of the branches are returned unchanged.
        if (parameter.equalsIgnoreCase(RNAME)) {
            return RNAME;
        } else if (parameter.equalsIgnoreCase(CHANNEL_NAME)) {
            return CHANNEL_NAME;
        } else if (parameter.equalsIgnoreCase(SELECTOR)) {
            return SELECTOR;
        } else if (parameter.equals(DURABLE_NAME)) {
            return DURABLE_NAME;
        } else if (parameter.equals(START_EID)) {
            return START_EID;
        } else if (parameter.equals(CLUSTERWIDE)) {
            return CLUSTERWIDE;
        } else if (parameter.equals(AUTOACK)) {
            return AUTOACK;
        } else if (parameter.equalsIgnoreCase(STAT_EVENTS)) {
            return STAT_EVENTS;
        } else if (parameter.equalsIgnoreCase(DURABLE_TYPE)) {
            return DURABLE_TYPE;
        } else {
            return parameter;
        }
    }

    private void addOptionalArguments(Map<String, String> arguments) throws nUMToolMustTerminateException {
        // Keys are compared ignoring case, so -ChannelName-style variants of the optional keys are
        // accepted here.
        for (Map.Entry<String, String> entry : arguments.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase(SELECTOR)) {
                selectorValue = entry.getValue();
            } else if (key.equalsIgnoreCase(DURABLE_NAME)) {
                name = entry.getValue();
            } else if (key.equalsIgnoreCase(START_EID)) {
                // A non-numeric value throws NumberFormatException out of initialise before any
                // durable is looked up.
                startEID = Long.parseLong(entry.getValue());
                // -1 and all non-negative values pass; anything below -1 logs an IllegalArgument
                // error and exits through UMToolCommon.exit.
                if (startEID < -1) {
                    int exitstatus = ErrorCodes.IllegalArgument;
                    logger.severe(ErrorCodes.getErrorContext(exitstatus, key));
                    UMToolCommon.exit(exitstatus);
                }
            } else if (key.equalsIgnoreCase(CLUSTERWIDE)) {
                // Ignore this flag as it has been deprecated
            } else if (key.equalsIgnoreCase(AUTOACK)) {
                // Any value other than a case-insensitive "true" turns auto-acknowledge off, e.g.
                // "yes" gives false.
                isAutoack = Boolean.parseBoolean(entry.getValue());
            } else if (key.equalsIgnoreCase(STAT_EVENTS)) {
                // Parsed as an int even though the field is a long, so values beyond the int range
                // throw NumberFormatException.
                statEvents = Integer.parseInt(entry.getValue());
            } else if (key.equalsIgnoreCase(DURABLE_TYPE)) {
                durableType = getDurableType(entry.getValue());
            } else {
                // Any leftover key that is not an optional argument makes the tool exit with
                // InvalidArgumentKeyword.
                int exitstatus = ErrorCodes.InvalidArgumentKeyword;
                logger.severe(ErrorCodes.getErrorContext(exitstatus, key));
                UMToolCommon.exit(exitstatus);
            }
        }
    }

    /**
     * Matching ignores case, so "serial" gives Serial and "SHARED" gives Shared. "Named", unknown
     * text and null all give Named, because equalsIgnoreCase returns false for null.
     */
    private nDurableAttributes.nDurableType getDurableType(String typeName) {
        if (SERIAL_DURABLE.equalsIgnoreCase(typeName)) {
            return nDurableAttributes.nDurableType.Serial;
        } else if (SHARED_DURABLE.equalsIgnoreCase(typeName)) {
            return nDurableAttributes.nDurableType.Shared;
        } else {
            return nDurableAttributes.nDurableType.Named;
        }
    }

}
