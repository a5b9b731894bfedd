/*
 * Checks the JNDI entries kept by a realm, or by each member of its cluster, against the stores
 * that realm actually holds. call gathers the nodes into realmNodes and reads every event of each
 * node's naming context store into jndiProps, keyed by realm name. Four passes then read that
 * shared state: alias comparison across nodes, connection factory URL checks, stores with no JNDI
 * entry, and JNDI entries with no store. Each pass returns text lines tagged ERROR, WARN or INFO.
 * A node whose entries could not be read is reported and then skipped by every pass.
 */
package com.zallador.um.tools.healthchecker.livechecker.jndi;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class checks for general JNDI related errors.
 *
 */
@FixExecutionMode(modes = {ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class JNDIStatusCheck implements LiveCheck {

    // Path of the store that holds the JNDI entries. It is compared with path(chan), so it matches
    // whether or not the realm reports the name with a leading slash.
    private static final String DEFAULT_CONTEXT = "/naming/defaultContext";
    private static final String BACKSLASH = "/";
    // Filled by call and read by every pass. Its order sets the pairing order in checkMismatches,
    // and its size is the member count used in checkConnectionFactories.
    private List<nRealmNode> realmNodes = new ArrayList<>();
    // Holds one list of entry properties per node whose channel list was read. A node with no key
    // here is skipped by all later checks.
    private Map<String, List<nEventProperties>> jndiProps = new HashMap<>();
    // Passed to each getNext call in createJNDIprops while it drains the context store.
    private static final int timeout = 10000;

    // Set by initialiseRealmNode, which must run before call because call dereferences it straight
    // away.
    private nRealmNode realmNode;

    @Override
    public String getCheckName() {
        return "JNDIStatusCheck";
    }

    @Override
    public String getCheckDescription() {
        return "Check JNDI status for stores.";
    }

    /**
     * Stores the Realm to be checked.
     *
     * @param realmNode RealmNode to be checked.
     */
    @Override
    public void initialiseRealmNode(nRealmNode realmNode) {
        this.realmNode = realmNode;
    }

    /**
     * This method implements all the checks for JNDI Status.
     *
     * @return Result consisting Warnings and Errors, or null if there are none
     */
    @Override
    public Result call() {

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(CHECK_HEADER_MSG + "\n");

        // A clustered realm is checked through the member list its cluster reports, not through
        // this node alone.
        if (!realmNode.isClustered()) {
            realmNodes.add(realmNode);
        } else {

            nClusterNode clusterNode = realmNode.getCluster();
            // Without a cluster object no node can be checked, so the Result holds only the header
            // and this error.
            if (clusterNode == null) {
                messageBuilder.append("ERROR: Cluster nodes not reachable.\n");
                return new Result(messageBuilder.toString());
            }
            Enumeration members = clusterNode.getNodes();
            while (members.hasMoreElements()) {
                realmNodes.add((nRealmNode) members.nextElement());
            }
        }

        for (nRealmNode currentNode : realmNodes) {
            try {
                // A null channel list leaves the node out of jndiProps, so every later pass
                // silently skips it.
                nChannelAttributes[] chans = currentNode.getSession().getChannels();


                if (chans == null) {
                    continue;

                } else {
                    jndiProps.put(currentNode.getName(), createJNDIprops(currentNode, chans));
                }

            } catch (Exception e) {

                // A read failure is recorded for this node only, and the loop goes on, so one
                // unreachable member does not stop the others.
                int error = ErrorCodes.getErrorType(e);
                System.out.println(ErrorCodes.getDescription(error));
                messageBuilder.append("ERROR: Realm " + currentNode.getName() + ": JNDI entries could not be read: " + ErrorCodes.getDescription(error) + "\n");
            }
        }

        // If no node could be read, the passes have nothing to compare, so the header and any read
        // errors are returned as they are.
        if (jndiProps.size() == 0) {
            return new Result(messageBuilder.toString());
        }

        messageBuilder.append(checkMismatches());
        messageBuilder.append(checkConnectionFactories());

        for (nRealmNode realm : realmNodes) {
            if (jndiProps.containsKey(realm.getName())) {
                try {
                    // Both per-node checks share one try. If checkStoresInJNDI throws, the reverse
                    // check for that node is skipped, and a single error line covers both.
                    messageBuilder.append(checkStoresInJNDI(jndiProps.get(realm.getName()), realm));
                    messageBuilder.append(checkJNDIEntriesAreStores(jndiProps.get(realm.getName()), realm));
                } catch (Exception e) {

                    int error = ErrorCodes.getErrorType(e);
                    System.out.println(ErrorCodes.getDescription(error));
                    messageBuilder.append("ERROR: Realm " + realm.getName() + ": Store check could not be completed: " + ErrorCodes.getDescription(error) + "\n");
                }
            }

        }

        // The header is always present, so these tags alone decide whether anything is reported.
        // An INFO line from checkStoresInJNDI is enough to return a Result.
        if (messageBuilder.toString().contains("WARN") || messageBuilder.toString().contains("ERROR") || messageBuilder.toString().contains("INFO")) {
            return new Result(messageBuilder.toString());
        }

        return null;
    }

    // Walks the given channels and drains each one that is the naming context store in channel
    // mode, collecting the properties of every event in order. If two listed names both normalise
    // to the context path, both stores are drained into the same list. Exceptions from findChannel
    // or createIterator propagate to call.
    private List<nEventProperties> createJNDIprops(nRealmNode nodeName, nChannelAttributes[] chans) throws Exception {

        List<nEventProperties> props = new LinkedList<>();

        for (nChannelAttributes chan : chans) {
            // channel mode 100 denotes a channel (topic) store
            if (path(chan).equals(DEFAULT_CONTEXT) && chan.getChannelMode() == 100) {

                nChannel channel = nodeName.getSession().findChannel(chan);
                nChannelIterator iterator = channel.createIterator();
                nConsumeEvent ev;
                // The loop continues only after a non-null event; a null event or an exception
                // from getNext both end it. For example, three events followed by null give a list
                // of three.
                while (true) {
                    try {
                        ev = iterator.getNext(timeout);
                        if (ev != null) {

                            props.add(ev.getProperties());
                            continue;
                        }
                    } catch (Exception e) {
                        break;
                    }
                    break;
                }
                iterator.close();

            }
        }

        return props;
    }

    /** The store's name with a leading '/', however the realm gives it (as the stores are matched below). */
    private static String path(nChannelAttributes chan) {
        // Returns "naming/x" as "/naming/x" and leaves "/naming/x" unchanged.
        return chan.getName().startsWith(BACKSLASH) ? chan.getName() : BACKSLASH + chan.getName();
    }

    // Compares each unordered pair of readable nodes once, with i before j. For three nodes the
    // pairs are (0,1), (0,2) and (1,2). One ERROR line is added per pair when either side holds an
    // alias the other lacks. Only the presence of an alias counts, not its order or how often it
    // appears.
    private String checkMismatches() {

        StringBuilder messageBuilder = new StringBuilder();
        nRealmNode node1;

        // The loop stops at size minus two, so with one node it does not run and the result is
        // empty.
        for (int i = 0; i < realmNodes.size() - 1; i++) {
            node1 = realmNodes.get(i);
            if (jndiProps.containsKey(node1.getName())) {

                List<nEventProperties> props1 = jndiProps.get(node1.getName());

                for (int j = i + 1; j < realmNodes.size(); j++) {
                    nRealmNode node2 = realmNodes.get(j);
                    if (jndiProps.containsKey(node2.getName())) {
                        List<nEventProperties> props2 = jndiProps.get(node2.getName());

                        if (hasAliasMissingIn(props1, props2) || hasAliasMissingIn(props2, props1)) {
                            messageBuilder.append("ERROR: Mismatch in JNDI entries " + realmNodes.get(i).getName()
                                    + " and " + realmNodes.get(j).getName() + "\n");
                        }
                    }

                }

            }

        }

        return messageBuilder.toString();
    }

    /** Whether any alias in the first list is absent from the second. */
    public static boolean hasAliasMissingIn(List<nEventProperties> from, List<nEventProperties> in) {
        for (nEventProperties e : from) {
            boolean exists = false;
            for (nEventProperties e2 : in) {
                if (e2.getString("alias").equals(e.getString("alias"))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                return true;
            }
        }
        return false;
    }

    // Checks every entry whose reference class name contains "ConnectionFactory", which includes
    // XA factories. Each finding on the entry's address string adds its own line, so one factory
    // can produce several.
    private String checkConnectionFactories() {

        StringBuilder messageBuilder = new StringBuilder();

        for (nRealmNode node : realmNodes) {

            if (jndiProps.containsKey(node.getName())) {

                List<nEventProperties> props = jndiProps.get(node.getName());

                for (nEventProperties e : props) {

                    if (e.getString("alias.reference.classname").contains("ConnectionFactory")) {

                        String url = e.getString("alias.stringRefAddr.addr");


                        // The localhost test and the loopback test are separate, so a URL naming
                        // both adds two errors.
                        if (url.contains("localhost")) {

                            messageBuilder.append("ERROR: Realm " + " " + node.getName() + " :localhost used in connection factory :" + e.getString("alias") + "\n");
                        }
                        if (url.contains("127.0.0.1") || url.contains("0:0:0:0:0:0:0:1") || url.contains("::1")) {
                            messageBuilder.append("ERROR: Realm " + " " + node.getName() + " :loopback address used in connection factory :" + e.getString("alias") + "\n");
                        }

                        String[] tokens = url.split("[;,]");



                        if (tokens.length < realmNodes.size()) {

                            messageBuilder.append("WARN: Realm " + " " + node.getName() + " : Fewer Realm URL in connection factory than number of cluster members in connection factory " + e.getString("alias") + "\n");
                        }

                        String type = e.getString("alias.stringRefAddr.type");

                        if (type != null && type.contains("XAConnectionFactory")) {

                            messageBuilder.append("ERROR: Realm " + " " + node.getName() + " :XA is not supported for CF:" + e.getString("alias") + "\n");
                        }


                    }
                }
            }
        }

        return messageBuilder.toString();

    }

    // Looks for stores on the node that no JNDI entry points to. The channel list is fetched again
    // from the session rather than taken from call. The context store, stores whose path matches
    // the RequestReplyClient pattern, and auto-delete stores are exempt. Each unmatched store adds
    // an INFO line.
    private String checkStoresInJNDI(List<nEventProperties> props, nRealmNode nodeName) throws Exception {

        StringBuilder messageBuilder = new StringBuilder();

        for (nChannelAttributes chan : nodeName.getSession().getChannels()) {

            boolean found = false;
            // The pattern is tested against path(chan), so names with and without a leading slash
            // are treated alike.
            if (!path(chan).equals(DEFAULT_CONTEXT) && !Pattern.compile("/wm/is/[0-9a-zA-Z_]*RequestReplyClient").matcher(path(chan)).matches() && !chan.isAutoDelete()) {

                // channel mode 100 denotes a channel, 101 a queue
                if (chan.getChannelMode() == 100) {

                    nChannel channel = nodeName.getSession().findChannel(chan);

                    // A channel carrying a non-empty set of protobuf descriptor sets needs no
                    // entry. The JMS engine test applies only to channels without one.
                    if (channel.getStoreAttributes().getProtobufDescriptorSets() == null ||
                            (channel.getStoreAttributes().getProtobufDescriptorSets() != null && channel.getStoreAttributes().getProtobufDescriptorSets().length <= 0)) {
                        if (chan.isJMSEngine()) {
                            String chanName = channel.getName();
                            for (nEventProperties e : props) {

                                // For a channel store, an entry of type Topic or Queue can both
                                // count as its JNDI entry.
                                if (e.getString("alias.stringRefAddr.type").equals("Topic") || e.getString("alias.stringRefAddr.type").equals("Queue")) {

                                    // Normalises the entry address by turning backslashes and "::"
                                    // into "/". For example, "orders::new" becomes "orders/new",
                                    // which matches a store named "orders/new" or "/orders/new".
                                    String url = e.getString("alias.stringRefAddr.addr").replace('\\', '/').replaceAll("::", BACKSLASH);
                                    String fullPath= BACKSLASH + url;
                                    if (chanName.equals(url) || chanName.equals(fullPath)) {
                                        found = true;
                                        break;
                                    }

                                }

                            }

                            if (!found) {
                                messageBuilder.append("INFO: Realm " + nodeName.getName() + ": No JNDI entry for store " + channel.getName() + "\n");
                            }
                        }
                    }

                } else if (chan.getChannelMode() == 101) {

                    nQueue queue = nodeName.getSession().findQueue(chan);
                    String queueName = queue.getName();
                    for (nEventProperties e : props) {

                        // For a queue store, only entries of type Queue count.
                        if (e.getString("alias.stringRefAddr.type").equals("Queue")) {

                            String url = e.getString("alias.stringRefAddr.addr").replace('\\', '/').replaceAll("::", BACKSLASH);
                            String fullPath = BACKSLASH + url;
                            if (queueName.equals(url) ||  queueName.equals(fullPath)) {
                                found = true;
                                break;
                            }
                        }
                    }

                    // found is declared inside the loop, so each store starts unmatched.
                    if (!found) {
                        messageBuilder.append("INFO: Realm " + nodeName.getName() + ": No JNDI entry for store " + queue.getName() + "\n");
                    }
                }


            }

        }

        return messageBuilder.toString();


    }

    // Works the other way round from checkStoresInJNDI: each Topic or Queue entry must be backed
    // by a store of the matching mode. Entries of any other type count as backed.
    private String checkJNDIEntriesAreStores(List<nEventProperties> props, nRealmNode nodeName) throws Exception {

        StringBuilder messageBuilder = new StringBuilder();
        nChannelAttributes[] chans = nodeName.getSession().getChannels();

        for (nEventProperties e : props) {

            // isJMSEngine starts true, so the second error can fire only when a matching topic
            // store reports no JMS engine.
            boolean correspondingStoreExists = false, isJMSEngine = true, topic, queue;
            topic = e.getString("alias.stringRefAddr.type").equals("Topic");
            queue = e.getString("alias.stringRefAddr.type").equals("Queue");

            if (topic || queue) {

                // Uses the same address normalisation as checkStoresInJNDI. Store names are
                // compared raw here, not through path(chan).
                String url = e.getString("alias.stringRefAddr.addr").replace('\\', '/').replaceAll("::", BACKSLASH);
                String fullPath = BACKSLASH + url;

                for (nChannelAttributes c : chans) {
                    if (c.getName().equals(url) || c.getName().equals(fullPath)) {

                        // channel mode 101 denotes a queue, 100 a channel
                        if (c.getChannelMode() == 101 && queue) {
                            correspondingStoreExists = true;
                            break;
                        } else if (c.getChannelMode() == 100 && topic) {

                            correspondingStoreExists = true;
                            isJMSEngine = c.isJMSEngine();
                        }
                        // The first store whose name matches ends the search even if its mode does
                        // not fit the entry type. In that case correspondingStoreExists stays
                        // false and the "No resource" error is raised.
                        break;


                    }
                }
            } else {
                correspondingStoreExists = true;
            }

            if (!correspondingStoreExists) {

                messageBuilder.append("ERROR: Realm " + nodeName.getName() + ": No resource to back JNDI entry "
                        + e.getString("alias") + " missing " + e.getString("alias.stringRefAddr.addr") + "\n");

            } else if (!isJMSEngine && !queue) {
                // Reached only for topic entries, because queue entries never change isJMSEngine.
                messageBuilder.append("ERROR: Realm " + nodeName.getName() + ": Resource to back JNDI entry "
                        + e.getString("alias") + " does not have JMS engine, store: " + e.getString("alias.stringRefAddr.addr") + "\n");
            }
        }

        return messageBuilder.toString();
    }

    /**
     * @return Check Header Message.
     */
    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }

    // Put at the start of the message in call, and returned by getCheckHeaderMsg.
    static final String CHECK_HEADER_MSG = "JNDI PROPERTIES CHECK";
}
