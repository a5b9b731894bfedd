/*
 * Command-line tool that creates a shared memory interface on a realm server. initialise reads the
 * argument map: it opens the realm node from rname, then fills in the path, buffer size, timeout,
 * autostart and inter-realm flags, using defaults for any that are absent. execute builds the
 * interface from those fields and registers it through the node's interface manager, and close
 * shuts the node. The fields are set only in initialise, so it must run before execute and close,
 * which would otherwise dereference a null rnode. main hands a new instance to
 * UMToolCommon.executeTool, with false as the last argument.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceManager;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSharedMemoryInterface;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

/**
 * This class implements UMToolInterface as UMTool for adding shared memory interfaces.
 *
 */
public class AddSHMInterface implements UMToolInterface {

    /**
     * Argument keys, matched case-insensitively by getNormalisedParameter and
     * getParameterDescription; INTER_REALM_ALLOW is accepted as an optional argument but does not
     * appear in the tool example.
     */
    private static final String RNAME = "rname";
    private static final String AUTOSTART = "autostart";
    private static final String BUFFER_SIZE = "buffer";
    private static final String PATH = "path";
    private static final String TIMEOUT = "timeout";
    private static final String INTER_REALM_ALLOW = "interrealmallow";

    /**
     * Defaults used when timeout or buffer is absent: 20000 for the timeout and 1024000 for the
     * buffer size. The parameter descriptions quote both values.
     */
    private static final long DEFAULT_TIMEOUT = 20000L;
    private static final int DEFAULT_BUFFER_SIZE = 1024000;

    /**
     * State filled in by initialise and read by execute and close; nothing else writes these
     * fields.
     */
    private nRealmNode rnode;
    private Logger logger;
    private String path;
    private int bufferSize;
    private long timeout;
    private boolean autostart;
    private boolean interrealmAllow;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolName() {
        return "AddSHMInterface";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolDescription() {
        return getToolName() + " adds a shared memory interface with the specified path, buffer size and timeout, on the specified server";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getToolExamples() {
        return new String[]{getToolName() + " -" + RNAME + "=nsp://localhost:11000 -" + PATH
                + "=/dev/shm -" + BUFFER_SIZE + "=1024 -" + TIMEOUT + "=2000 -" + AUTOSTART
                + "=true"};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolCategory() {
        return "3. Interface tools";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getToolArgumentsRequired() {
        return new String[]{RNAME, PATH};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getToolArgumentsOptional() {
        return new String[]{BUFFER_SIZE, TIMEOUT, AUTOSTART, INTER_REALM_ALLOW};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNormalisedParameter(String paramName) {
        // Maps any casing of a known key to its lower-case constant, e.g. "BUFFER" or "Buffer" to
        // "buffer"; unknown names come back unchanged.
        if (paramName.equalsIgnoreCase(RNAME)) {
            return RNAME;
        }
        if (paramName.equalsIgnoreCase(PATH)) {
            return PATH;
        }
        if (paramName.equalsIgnoreCase(BUFFER_SIZE)) {
            return BUFFER_SIZE;
        }
        if (paramName.equalsIgnoreCase(TIMEOUT)) {
            return TIMEOUT;
        }
        if (paramName.equalsIgnoreCase(AUTOSTART)) {
            return AUTOSTART;
        }
        if (paramName.equalsIgnoreCase(INTER_REALM_ALLOW)) {
            return INTER_REALM_ALLOW;
        }

        return paramName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameterDescription(String paramName) {
        // Matched case-insensitively, like getNormalisedParameter; any name it doesn't know yields
        // "Unknown parameter".
        if (paramName.equalsIgnoreCase(RNAME)) {
            return "URL of the session to which the realm node, on which the interface will be created, is connected.";
        }
        if (paramName.equalsIgnoreCase(PATH)) {
            return "The path where the shared memory files will be stored.";
        }
        if (paramName.equalsIgnoreCase(BUFFER_SIZE)) {
            return "The size of the shared memory buffer which will be used. If not provided a default value of " + DEFAULT_BUFFER_SIZE + " will be used.";
        }
        if (paramName.equalsIgnoreCase(TIMEOUT)) {
            return "The timeout value that will be used for read / write. If not provided a default value of " + DEFAULT_TIMEOUT + " will be used.";
        }
        if (paramName.equalsIgnoreCase(AUTOSTART)) {
            return "Whether this interface will be automatically started when the Realm Server starts. Default is set to true.";
        }
        if (paramName.equalsIgnoreCase(INTER_REALM_ALLOW)) {
            return "Sets whether this interface is allowed to be used in inter realm / cluster communication. Default is set to false.";
        }

        return "Unknown parameter";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialise(Map<String, String> optionalArgs, Logger logger) throws Exception {
        this.logger = logger;

        // The node is opened before the other arguments are parsed, so a malformed number or a
        // missing path below is only detected after the connection attempt.
        rnode = UMToolCommon.createRealmNode(new nSessionAttributes(optionalArgs.remove(RNAME)));

        // Each optional value is removed from the map as it is read, and an absent key gives the
        // default. Boolean.parseBoolean returns true only for "true" in any casing, so
        // autostart=yes turns autostart off.
        autostart = optionalArgs.containsKey(AUTOSTART) ? Boolean.parseBoolean(optionalArgs.remove(AUTOSTART)) : true;
        interrealmAllow = optionalArgs.containsKey(INTER_REALM_ALLOW) ? Boolean.parseBoolean(optionalArgs.remove(INTER_REALM_ALLOW)) : false;
        // Integer.parseInt throws NumberFormatException on non-numeric text, and nothing here
        // catches it, so it leaves initialise. The timeout is parsed as an int and widened to
        // long, so it accepts the int range only: 2000 works, 3000000000 fails.
        bufferSize = optionalArgs.containsKey(BUFFER_SIZE) ? Integer.parseInt(optionalArgs.remove(BUFFER_SIZE)) : DEFAULT_BUFFER_SIZE;
        timeout = optionalArgs.containsKey(TIMEOUT) ? Integer.parseInt(optionalArgs.remove(TIMEOUT)) : DEFAULT_TIMEOUT;
        // The path is required; when it is absent the tool logs the problem and exits with code 32
        // rather than going on to execute.
        path = optionalArgs.remove(PATH);
        if (path == null) {
            int errorCode = 32;
            logger.severe("Path to the shared memory file is required.");
            UMToolCommon.exit(errorCode);
        }

        this.logger.fine(getToolName() + " has been initialized successfully.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws Exception {
        nInterfaceManager interfaceManager = rnode.getInterfaceManager();
        // The timeout goes to the constructor, and the other settings are applied by setters
        // before addInterface, so the interface is fully configured when it is registered.
        nSharedMemoryInterface nsmi = new nSharedMemoryInterface(timeout);
        nsmi.setAutostart(autostart);
        nsmi.setDirectoryPath(path);
        nsmi.setInterRealmAllow(interrealmAllow);
        nsmi.setBufferSize(bufferSize);
        interfaceManager.addInterface(nsmi);

        logger.fine("Shared memory interface " + nsmi.getURL() + " has been added successfully.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws Exception {
        // Closes the session opened in initialise; the closing message is logged after the node is
        // already closed.
        rnode.close();
        logger.fine(getToolName() + " is closing...");
    }

    /**
     * Main method.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new AddSHMInterface(), args, false);
    }
}
