/*
 * Scans every channel of a realm reached through an admin session and logs each shared or serial
 * durable whose outstanding event count exceeds a configured threshold. initialise has to run
 * before execute because it opens the session from the rname argument, parses the threshold and
 * stores the logger that execute relies on. close then releases that session. main passes a new
 * instance and the raw command-line arguments to UMToolCommon.executeTool. The remaining getters
 * and getNormalisedParameter describe the two required keys to the shared tool framework.
 */
package com.zallador.um.tools.diagnostic;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

public class IdentifyLargeDurableOutstandingEvents implements UMToolInterface {

    /**
     * Opened in initialise, read by execute to list and find channels, and released in close.
     */
    private nSession  session;
    private Logger logger;
    private Long threshold;

    private static final String RNAME="rname";
    private static final String THRESHOLD="threshold";

    /**
     * Iterates over all channels in target realm (skipping channel mode 101) checking all shared or serial durable
     * subscriptions for a large amount of pending events.
     * It writes a message into the log for any durables with outstanding events more than the provided threshold.
     *
     * @throws Exception
     */
    public void execute() throws Exception {
        nChannelAttributes[] channels = session.getChannels();
        // The realm node serves only to look up each channel's store size for the log line, and
        // the finally block closes it even if the channel loop throws.
        nRealmNode n = UMToolCommon.createRealmNode(session.getAttributes());
        try {
            for (nChannelAttributes attr : channels) {
                // Channels with mode 101 are skipped entirely, so they are never looked up and
                // their durables never inspected.
                if(attr.getChannelMode() != 101) {
                    nChannel ec = session.findChannel(attr);
                    for(nDurable dur : ec.getDurableManager().getAll()) {
                        boolean isEligibleDurable = dur.isShared() || dur.isSerial();
                        long outstanding = dur.getOutstandingEvents();
                        String durableName = dur.getName();
                        // The comparison is strict, so with threshold 100 a durable with 101
                        // outstanding events is logged but one with exactly 100 is not.
                        if (isEligibleDurable && outstanding > threshold)
                            logger.info("Channel:'" + ec.getName()+"'" +
                                    ", Channel event count: " + ec.getEventCount() +
                                    ", Store size: " + ((nLeafNode)n.findNode(attr.getName())).getUsedSpace() +
                                    " bytes, Durable " + durableName + " has a large number of outstanding events: " + outstanding);
                    }
                }
            }
        } finally {
            if (n != null)
                n.close();
        }
    }

    public static void main(String[] args) {
        UMToolCommon.executeTool(new IdentifyLargeDurableOutstandingEvents(), args, false);
    }

    public void initialise(Map<String, String> args, Logger logger) throws Exception {
        String argsPassed = args.toString();
        // Removing each known key from the map, rather than just reading it, leaves only
        // unrecognised keys behind for the check below; argsPassed was captured before these
        // removals so the debug log still shows everything supplied.
        session = UMToolCommon.createAdminSession(args.remove(RNAME));
        // A missing or non-numeric threshold makes the Long constructor throw
        // NumberFormatException, which propagates out of initialise.
        threshold = new Long(args.remove(THRESHOLD));

        // Any key left after the two removals counts as invalid, for example an extra -foo=1, and
        // this.logger is not yet assigned here, so the logger parameter is used.
        if (!args.isEmpty()) {
            int errId = ErrorCodes.InvalidArgumentKeyword;
            logger.severe(ErrorCodes.getDescription(errId));
            UMToolCommon.exit(errId);
        }

        this.logger = logger;
        this.logger.fine("We have initialised " + this.getToolName() + " with: " + argsPassed);
    }

    public void close() throws Exception {
        nSessionFactory.close(session);
    }

    public String getToolName() {
        return "IdentifyLargeDurableOutstandingEvents";
    }

    public String getToolDescription() {
        return getToolName()+" identifies channels containing Durable with a large number of outstanding events.";
    }

    public String[] getToolExamples() {
        return new String[] {
                getToolName()+" -"+RNAME+"=nsp://localhost:9000 -"+THRESHOLD+"=100"
        };
    }

    public String getToolCategory() {
        return "1. Store tools";
    }

    public String[] getToolArgumentsRequired() {
        return new String[]{RNAME, THRESHOLD};
    }

    public String[] getToolArgumentsOptional() {
        return new String[0];
    }

    /**
     * Matching ignores case, so "RName" or "THRESHOLD" map to the canonical keys, while any other
     * name comes back unchanged.
     */
    public String getNormalisedParameter(String param) {
        if (param.equalsIgnoreCase(RNAME)) {
            return RNAME;
        } else if (param.equalsIgnoreCase(THRESHOLD)) {
            return THRESHOLD;
        }
        return param;
    }

    /**
     * Uses exact comparison, so it expects a name already passed through getNormalisedParameter.
     */
    public String getParameterDescription(String param) {
        if (param.equals(RNAME)) {
            return "URL of the session to list the details of all the channels within.";
        } else if (param.equals(THRESHOLD)) {
            return "Long value representing the tolerated number of outstanding events.";
        }
        return "Unknown Parameter";
    }
}
