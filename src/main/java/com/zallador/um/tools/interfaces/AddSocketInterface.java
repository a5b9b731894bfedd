/*
 * Command-line tool that adds a plain socket interface to a realm server. initialise opens the
 * realm node from rname, takes adapter and port out of the argument map and keeps the remainder.
 * execute builds an nSocketInterface on that adapter and port, hands the remaining arguments to
 * InterfacesCommon.addOptionalArguments and registers the interface with the node's interface
 * manager. The fields are filled in only by initialise, so it must run before execute and close.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.InterfacesCommon;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements UMToolInterface as UMTool for adding Socket interfaces.
 *
 */
public class AddSocketInterface implements UMToolInterface {

    private Logger logger;
    private nRealmNode realmNode;
    private String adapter;
    private int port;
    /**
     * The caller's map, held after initialise has removed rname, adapter and port, so only
     * interface settings remain for execute.
     */
    private Map<String, String> optArgs;

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws Exception {
        nSocketInterface si = new nSocketInterface(adapter, port);
        // The settings are applied before addInterface, so the interface is already configured
        // when it is registered; if applying them throws, nothing is added.
        InterfacesCommon.addOptionalArguments(si, optArgs);

        realmNode.getInterfaceManager().addInterface(si);

        logger.fine(getToolName() + " has now executed");
    }

    /**
     * Main method
     *
     * @param args Command Line Arguments
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new AddSocketInterface(), args, false);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {
        this.logger = logger;
        // Captured before the removals below, so the log shows every argument as received,
        // including rname, adapter and port.
        String argLog = optArgs.toString();

        // Both environment calls run before createRealmNode, so whatever they set up is in place
        // before the session to rname is opened.
        fEnvironment.setProxyEnvironments();
        fEnvironment.setSSLEnvironments();
        // Removing rname keeps it out of the map later handed to
        // InterfacesCommon.addOptionalArguments.
        realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(optArgs.remove("rname")));
        // Taken without a check; a missing adapter reaches the nSocketInterface constructor as
        // null.
        adapter = optArgs.remove("adapter");

        try {
            // A missing port, through Integer.parseInt(null), and non-numeric text both throw
            // NumberFormatException. The catch logs the derived error with "port" as context and
            // exits with that error code.
            port = Integer.parseInt(optArgs.remove("port"));
        } catch (NumberFormatException e) {
            int error = ErrorCodes.getErrorType(e);
            this.logger.log(Level.SEVERE, ErrorCodes.getErrorContext(error, "port"), e);
            UMToolCommon.exit(error);
        }

        this.optArgs = optArgs;

        this.logger.fine("We have initialised " + this.getToolName() + " with: " + argLog);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws Exception {
        // Closes the node opened in initialise.
        realmNode.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolName() {
        return "AddSocketInterface";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolDescription() {
        return getToolName() + " adds a socket interface on the specified adapter and port, on the specified server";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getToolExamples() {
        return new String[]{getToolName() + " -rname=nsp://localhost:9000 -adapter=0.0.0.0 -port=9090 -autostart=true"};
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
        return new String[]{"rname", "adapter", "port"};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getToolArgumentsOptional() {
        // These are the same twelve keys that the SSL tool forwards to parseBasicSettings; here
        // all of them go through InterfacesCommon.addOptionalArguments.
        return new String[]{"autostart", "advertise", "allowinterrealm", "allowclientconnections", "allownio", "authtimeout", "backlog", "threads", "selectthreads", "adapteralias", "receivebuffersize", "sendbuffersize"};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameterDescription(String paramName) {
        // Exact, case-sensitive matching, so "Backlog", for example, yields "Unknown Parameter",
        // while getNormalisedParameter maps it to "backlog".
        if (paramName.equals("rname")) {
            return "URL of the session to which the realm node, on which the interface will be created, is connected";
        }
        if (paramName.equals("adapter")) {
            return "Adapter (network card) to which interface will bind";
        }
        if (paramName.equals("port")) {
            return "Port on which the interface will listen";
        }
        if (paramName.equals("autostart")) {
            return "Whether this interface will automatically be started when the realm server starts (default true)";
        }
        if (paramName.equals("advertise")) {
            return "Set the current advertise status for this interface";
        }
        if (paramName.equals("allowinterrealm")) {
            return "Whether this interface is allowed to be used in inter realm/cluster communication";
        }
        if (paramName.equals("allowclientconnections")) {
            return "Whether this interface can accept client connections or not";
        }
        if (paramName.equals("allownio")) {
            return "Whether NIO is enabled on the interface";
        }
        if (paramName.equals("authtimeout")) {
            return "Set the number of milliseconds that the remote client has to authenticate with the server";
        }
        if (paramName.equals("backlog")) {
            return "Set the number of connections to queue before the Operating System will send rejects to the remote client";
        }
        if (paramName.equals("threads")) {
            return "Set the thread pool size handling the client connections";
        }
        if (paramName.equals("selectthreads")) {
            return "Set the number of select threads used by NIO";
        }
        if (paramName.equals("adapteralias")) {
            return "Set the interface's alias";
        }
        if (paramName.equals("receivebuffersize")) {
            return "Set the socket buffer size in bytes used by this interface when receiving data";
        }
        if (paramName.equals("sendbuffersize")) {
            return "Set the socket buffer size in bytes used by this interface when sending data";
        }
        return "Unknown Parameter";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNormalisedParameter(String paramName) {
        // Case-insensitive mapping to the lower-case keys that getParameterDescription matches
        // exactly; unknown names are returned as given.
        if (paramName.equalsIgnoreCase("rname")) {
            return "rname";
        }
        if (paramName.equalsIgnoreCase("adapter")) {
            return "adapter";
        }
        if (paramName.equalsIgnoreCase("port")) {
            return "port";
        }
        if (paramName.equalsIgnoreCase("autostart")) {
            return "autostart";
        }
        if (paramName.equalsIgnoreCase("advertise")) {
            return "advertise";
        }
        if (paramName.equalsIgnoreCase("allowinterrealm")) {
            return "allowinterrealm";
        }
        if (paramName.equalsIgnoreCase("allowclientconnections")) {
            return "allowclientconnections";
        }
        if (paramName.equalsIgnoreCase("allownio")) {
            return "allownio";
        }
        if (paramName.equalsIgnoreCase("authtimeout")) {
            return "authtimeout";
        }
        if (paramName.equalsIgnoreCase("backlog")) {
            return "backlog";
        }
        if (paramName.equalsIgnoreCase("threads")) {
            return "threads";
        }
        if (paramName.equalsIgnoreCase("selectthreads")) {
            return "selectthreads";
        }
        if (paramName.equalsIgnoreCase("adapteralias")) {
            return "adapteralias";
        }
        if (paramName.equalsIgnoreCase("receivebuffersize")) {
            return "receivebuffersize";
        }
        if (paramName.equalsIgnoreCase("sendbuffersize")) {
            return "sendbuffersize";
        }
        return paramName;
    }
}
