/*
 * Runs a command-line subscriber that reads a channel through a named durable on a background
 * thread until enter is pressed. initialise connects to the realm, finds the channel, applies the
 * optional arguments, then reuses or creates the durable and builds the thread; execute must
 * follow it, since it opens the iterator and starts that thread. run pulls events in batches and
 * prints throughput statistics, and execute stops it through the volatile isRunning flag and joins
 * it. Both threads can record a failure in caughtException, which execute turns into an exit code;
 * close ends the session.
 */
package com.zallador.um.tools.subscribe;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Tool that subscribes to a channel as a durable listener.
 * 
 */
public class SubscribeChannelDurable implements UMToolInterface, Runnable {

    /** The Universal Messaging realm URL. E.g. {@value} */
    public static final String RNAME = "rname";
    /** The name of the channel to retrieve from. E.g. {@value} */
    public static final String CHANNEL_NAME = "channelname";
    /** Optional filter applied to the incoming messages. E.g. {@value} */
    public static final String SELECTOR = "selector";
    /** The name for the durable to set on the channel. E.g. {@value} */
    public static final String NAME = "name";
    /** The starting EID. E.g. {@value} */
    public static final String START_EID = "starteid";
    /** Deprecated flag, accepted and ignored. E.g. {@value} */
    public static final String CLUSTERWIDE = "clusterwide";
    /** Whether each event will be automatically acknowledged by the API {@value} */
    public static final String AUTOACK = "autoack";
    /** Maximum wait time when attempting to synchronously retrieve message from the server. {@value} */
    public static final String TIMEOUT = "timeout";
    /** Prefetch Size for the durable connection {@value} */
    public static final String PREFETCH_SIZE = "prefetchsize";
    /** How many events to peek before printing event statistics. Default 1000 {@value} */
    public static final String STATEVENTS = "statevents";

    /** Default subscription name. */
    private static final String DEFAULT_NAME = fEnvironment.getUsername();
    /** Default autoack mode. */
    private static final boolean DEFAULT_AUTOACK = true;
    /** Default number of stat events. */
    private static final long DEFAULT_STATEVENTS = 1000;
    /** Default timeout when attempting to synchronously retrieve message from the server. */
    private static final long DEFAULT_TIMEOUT = 1000;
    /** Default prefetch size for the durable when retrieving messages from the server. */
    private static final int DEFAULT_PREFETCH_SIZE = 1;

    private Logger logger;
    private nSession session;
    private nChannel channel;
    private nChannelIterator iterator;
    private nDurable durable;
    private String selector = null;
    /**
     * Stays DEFAULT_NAME unless addOptionalArguments sets it, which happens before initialise
     * looks up the durable by this name.
     */
    private String name = DEFAULT_NAME;
    /**
     * Zero doubles as "not given": initialise warns about an ignored start EID only when this is
     * non-zero, so an explicit starteid=0 looks the same as none.
     */
    private long startEID = 0;
    private long timeout = DEFAULT_TIMEOUT;
    private long statEvents = DEFAULT_STATEVENTS;
    private boolean autoAck = DEFAULT_AUTOACK;
    private int prefetchSize = DEFAULT_PREFETCH_SIZE;
    private Thread subscribeThread;
    /**
     * Written by the main thread in execute and by the subscriber thread on error, and read by run
     * on every loop pass, so it needs volatile visibility.
     */
    private volatile boolean isRunning = true;
    private volatile int receivedCount = 0;
    /**
     * This and eventsSinceLastStats are touched only by the subscriber thread and are reset after
     * each statistics print.
     */
    private long bytesRead = 0;
    private long eventsSinceLastStats = 0;
    /**
     * Set by execute if the iterator cannot be created, or by run when polling fails; checked by
     * execute after the join to pick the exit code.
     */
    private Exception caughtException;

    @Override
    public void execute() throws Exception {
        try {
            // If this throws, the thread is never started and iterator stays null. The method
            // still waits for enter, then exits with the mapped error code.
            iterator = channel.createIterator(durable, selector, autoAck);
            subscribeThread.start();
        } catch (nIllegalArgumentException | nNameAlreadyBoundException | nSelectorParserException e) {
            caughtException = e;
        }

        logger.info("Now receiving messages... press enter to exit");
        // Blocks the main thread until one byte or end of input arrives on stdin; the subscriber
        // keeps running meanwhile.
        System.in.read();

        // After input terminates thread
        isRunning = false;
        // The loop sees the flag only after getNextEvents returns, so this wait can last up to
        // about one timeout. Joining an unstarted thread returns at once.
        subscribeThread.join();

        if (iterator != null) {
            // Closed only after the join, so run is no longer using the iterator.
            iterator.close();
        }
        // When broadcasting exception during creating the subscriber exit with the appropriate code
        // caughtException example can be a selector parser exception, if the selector string is malformed
        if (caughtException != null) {
            UMToolCommon.exit(ErrorCodes.getErrorType(caughtException));
        }

        logger.info("Closing connection. Consumed a total of " + receivedCount + " message(s)");
        logger.fine(getToolName() + " has now executed");
    }

    @Override
    public void initialise(Map<String, String> arguments, Logger l) throws Exception {
        logger = l;
        // Captured before the remove calls below strip the required keys, so the log line shows
        // every argument given.
        String args = arguments.toString();
        // Removing the required keys leaves only optional ones in the map; otherwise
        // addOptionalArguments would reject rname and channelname as unknown keywords.
        String rname = arguments.remove(RNAME);
        session = UMToolCommon.createSession(rname);

        String channelname = arguments.remove(CHANNEL_NAME);
        nChannelAttributes cattr = new nChannelAttributes(channelname);
        channel = session.findChannel(cattr);

        // Must run before the durable lookup, because it sets name and startEID.
        addOptionalArguments(arguments);

        try {
            // An existing durable keeps its own position, so a user-supplied start EID has no
            // effect in this branch.
            durable = channel.getDurableManager().get(name);

            if (startEID != 0) { // Default starteid is 0, if no parameter has been set by user
                logger.warning("Durable name already registered, ignoring starting EID");
            }

        } catch (nNameDoesNotExistException e) {
            // Only a missing name leads here: a new Named durable is created, starting at
            // startEID.
            nDurableAttributes attr = nDurableAttributes.create(nDurableAttributes.nDurableType.Named, name);
            attr.setStartEID(startEID);
            durable = channel.getDurableManager().add(attr);
        }

        // Created here but started only in execute, after the iterator exists.
        subscribeThread = new Thread(this);

        logger.fine("We have initialised " + getToolName() + " with: " + args);

    }

    @Override
    public void close() throws Exception {
        nSessionFactory.close(session);
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();

        while (isRunning) {
            nConsumeEvent event;
            List<nConsumeEvent> events;

            try {
                // Asks for up to prefetchSize events, waiting at most timeout ms; a null or empty
                // result means nothing arrived, and the loop re-checks isRunning.
                events = iterator.getNextEvents(prefetchSize, timeout);
                if (events != null && !events.isEmpty()) {
                    // With autoAck off, only the last event of each batch gets an explicit ack
                    // call; a failed ack is logged and the batch is still counted.
                    event = events.get(events.size() - 1);
                    if (!autoAck) {
                        try {
                            event.ack();
                        } catch (Exception e) {
                            logger.warning("Failed to acknowledge event (EID: " + event.getEventID() + ") - " + e);
                        }
                    }
                    // Only this thread writes the count, so the non-atomic += on the volatile
                    // field does not lose updates.
                    receivedCount += events.size();

                    eventsSinceLastStats += events.size();
                    long totalBytes = 0;
                    for (nConsumeEvent evt : events) {
                        // Sums payload sizes; for example, events of 10, 20 and 30 bytes add 60.
                        totalBytes += evt.getEventData().length;
                    }
                    bytesRead += totalBytes;
                    // Uses >= because batches can overshoot the threshold: with statEvents 1000
                    // and prefetchSize 300, the fourth batch brings the count to 1200, and 1200 is
                    // printed.
                    if (eventsSinceLastStats >= statEvents) {
                        // Elapsed time is measured in milliseconds since the thread started or
                        // since the last print.
                        UMToolCommon.printStatistics(eventsSinceLastStats, bytesRead, (System.currentTimeMillis() - start),
                                session);
                        // reset markers
                        eventsSinceLastStats = 0;
                        bytesRead = 0L;
                        start = System.currentTimeMillis();
                    }
                }
            } catch (nSelectorParserException e) {
                // A selector error stops the loop for good; execute still waits for enter and then
                // exits with this exception's error code.
                caughtException = e;
                logger.warning("Caught parser exception, aborting subscription: " + e.getMessage());
                isRunning = false;
            } catch (Exception e) {
                // Any other failure also ends the loop without retrying; the message is logged and
                // the exception is kept for the exit code.
                caughtException = e;
                logger.severe(e.getMessage());
                isRunning = false;
            }

        }
    }

    public static void main(String[] args) {
        UMToolCommon.executeTool(new SubscribeChannelDurable(), args, false);
    }

    @Override
    public String getToolName() {
        return "SubscribeChannelDurable";
    }

    @Override
    public String getToolDescription() {
        return getToolName()
                + " listens for messages on a Universal Messaging channel. Running the tool with the same \"-"
                + NAME + "\" argument will continue reading from the last unconsumed event";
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
        // The lists returned here and in the method above tell the shared tool code which keys are
        // required and which are optional.
        return new String[] { SELECTOR, NAME, START_EID, CLUSTERWIDE, AUTOACK, STATEVENTS, TIMEOUT };
    }

    @Override
    public String getParameterDescription(String parameter) {
        // Matches keys exactly, so callers should pass a value normalised by
        // getNormalisedParameter.
        if (parameter.equals(RNAME)) {
            return "Connection URL to the realm where the channel exists";
        } else if (parameter.equals(CHANNEL_NAME)) {
            return "Name of a channel on the Universal Messaging Realm";
        } else if (parameter.equals(SELECTOR)) {
            return "Optional filter for the messages";
        } else if (parameter.equals(NAME)) {
            return "Unique name of the durable subscriber. The name will be created if it doesn't exist. Default is \""
                    + DEFAULT_NAME + "\"";
        } else if (parameter.equals(START_EID)) {
            return "Start EID of the messages to consume";
        } else if (parameter.equals(CLUSTERWIDE)) {
            return "DEPRECATED: Whether the durable name should be registered in the entire cluster.";
        } else if (parameter.equals(STATEVENTS)) {
            return "How many events to peek before printing event statistics. Default " + DEFAULT_STATEVENTS;
        } else if (parameter.equals(AUTOACK)) {
            return "Whether each event will be automatically acknowledged by the API. Default is " + DEFAULT_AUTOACK;
        } else if (parameter.equals(TIMEOUT)) {
            return "Maximum wait time (millis) when attempting to synchronously retrieve message from the server. Default is"
                    + DEFAULT_TIMEOUT + "ms";
        } else if (parameter.equals(PREFETCH_SIZE)) {
            return "Prefetch size for the durable connection - how many events to attempt to deliver from the server at once. Default is "
                    + DEFAULT_PREFETCH_SIZE;
        } else {
            return "Unknown Parameter";
        }
    }

    @Override
    public String getNormalisedParameter(String parameter) {
        // The first three keys and the last three match regardless of case. NAME, START_EID,
        // CLUSTERWIDE and AUTOACK match only when spelled exactly as their constants.
        if (parameter.equalsIgnoreCase(RNAME)) {
            return RNAME;
        } else if (parameter.equalsIgnoreCase(CHANNEL_NAME)) {
            return CHANNEL_NAME;
        } else if (parameter.equalsIgnoreCase(SELECTOR)) {
            return SELECTOR;
        } else if (parameter.equals(NAME)) {
            return NAME;
        } else if (parameter.equals(START_EID)) {
            return START_EID;
        } else if (parameter.equals(CLUSTERWIDE)) {
            return CLUSTERWIDE;
        } else if (parameter.equals(AUTOACK)) {
            return AUTOACK;
        } else if (parameter.equalsIgnoreCase(STATEVENTS)) {
            return STATEVENTS;
        } else if (parameter.equalsIgnoreCase(TIMEOUT)) {
            return TIMEOUT;
        } else if (parameter.equalsIgnoreCase(PREFETCH_SIZE)) {
            return PREFETCH_SIZE;
        } else

        // Defaults to the input as it is entered
        {
            // An unrecognised key comes back unchanged, and addOptionalArguments later rejects it
            // with InvalidArgumentKeyword.
            return parameter;
        }
    }

    /**
     * Matches each remaining key regardless of case; any key not listed logs an error and calls
     * UMToolCommon.exit with InvalidArgumentKeyword.
     */
    private void addOptionalArguments(Map<String, String> arguments) throws nUMToolMustTerminateException {
        for (Map.Entry<String, String> entry : arguments.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase(SELECTOR)) {
                selector = entry.getValue();
            } else if (key.equalsIgnoreCase(NAME)) {
                name = entry.getValue();
            } else if (key.equalsIgnoreCase(START_EID)) {
                // A non-numeric value throws NumberFormatException, which propagates out of
                // initialise.
                startEID = Long.parseLong(entry.getValue());
                // Accepts -1 and above; for example, -2 logs an IllegalArgument error and exits
                // with that code.
                if (startEID < -1) {
                    int exitstatus = ErrorCodes.IllegalArgument;
                    logger.severe(ErrorCodes.getErrorContext(exitstatus, key));
                    UMToolCommon.exit(exitstatus);
                }
            } else if (key.equalsIgnoreCase(CLUSTERWIDE)) {
                // Ignore this flag as it has been deprecated
            } else if (key.equalsIgnoreCase(STATEVENTS)) {
                // Parsed as an int and widened to long, so values beyond the int range fail to
                // parse here.
                statEvents = Integer.parseInt(entry.getValue());
            } else if (key.equalsIgnoreCase(AUTOACK)) {
                // Any value other than "true" in any letter case yields false.
                autoAck = Boolean.parseBoolean(entry.getValue());
            } else if (key.equalsIgnoreCase(TIMEOUT)) {
                timeout = Long.parseLong(entry.getValue());
            } else if (key.equalsIgnoreCase(PREFETCH_SIZE)) {
                prefetchSize = Integer.parseInt(entry.getValue());
            } else {
                int exitstatus = ErrorCodes.InvalidArgumentKeyword;
                logger.severe(ErrorCodes.getErrorContext(exitstatus, key));
                UMToolCommon.exit(exitstatus);
            }
        }
    }

}
