/*
 * Command-line tool that adds a plain HTTP listener to the realm reached through a session URL.
 * The caller runs initialise first: it applies proxy and SSL environment settings and connects a
 * realm node. It also strips the rname, adapter and port entries out of the argument map, so
 * whatever is left becomes the optional settings. Execute then builds the interface from adapter
 * and port, applies those leftovers through InterfacesCommon, and registers it with the realm's
 * interface manager; close releases the realm node. The help methods list required and optional
 * keys, describe them, and map any casing of a key onto the lower-case constant in AddInterface.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.InterfacesCommon;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Add a HTTP interface for a session.
 */
public class AddHTTPInterface implements UMToolInterface {

	/**
	 * Set only in initialise and used by execute, so execute relies on initialise having run
	 * first.
	 */
	private Logger logger;
	/**
	 * Created in initialise from the rname URL; close calls close on it, so calling close before
	 * initialise throws NullPointerException.
	 */
	private nRealmNode realmNode;
	private String adapter;
	private int port;
	/**
	 * The same map object handed to initialise, after the required keys have been removed, so it
	 * holds only the extra settings, in the caller's own casing.
	 */
	private Map<String,String> optArgs;
	
	@Override
	public void execute() throws Exception {
		// Adapter and port are the values initialise took out of the arguments.
		nHTTPInterface adapterInterface = new nHTTPInterface(adapter, port);
		// Optional settings are applied before the interface is handed to the interface manager,
		// so they are part of what gets added rather than changed afterwards.
		InterfacesCommon.addOptionalArguments(adapterInterface, optArgs);
		realmNode.getInterfaceManager().addInterface(adapterInterface);
		logger.fine(getToolName() + " has now executed");
	}

	/**
	 * Entry point; a fresh instance is handed with the raw command-line arguments to
	 * UMToolCommon.executeTool.
	 */
	public static void main(String[] args) {
		UMToolCommon.executeTool(new AddHTTPInterface(), args, false);
	}

	@Override
	public void initialise(Map<String, String> args, Logger logger) throws Exception {
		this.logger = logger;
		// Snapshot taken before the removals below, so the closing log line shows every argument
		// supplied, including rname, adapter and port.
		String orig = args.toString();
		// Proxy and SSL environment settings are applied before the realm node is created from the
		// rname URL a few lines down.
		fEnvironment.setProxyEnvironments();
		fEnvironment.setSSLEnvironments();
		// Map.remove both reads and deletes the entry; each required key taken out here is one
		// fewer entry left over for optArgs.
		realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(args.remove(AddInterface.RNAME)));
		adapter = args.remove(AddInterface.ADAPTER);
		
		try {
			// If port was not supplied, remove yields null and Integer.parseInt(null) throws
			// NumberFormatException, so a missing port reaches the same handler as a non-numeric
			// one such as -port=abc.
			String temp = args.remove(AddInterface.PORT);
			port = Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			// The exception is mapped to an error code that picks the logged context text for the
			// port key and is then passed to UMToolCommon.exit; this log call also carries the
			// exception itself.
			int errorCode = ErrorCodes.getErrorType(e);
			logger.log(Level.SEVERE, ErrorCodes.getErrorContext(errorCode, AddInterface.PORT), e);
			UMToolCommon.exit(errorCode);
		}
		
		// No copy is made: optArgs is the caller's map, now left holding every key not removed
		// above, whether or not it appears in getToolArgumentsOptional.
		optArgs = args;
		this.logger.fine("We have initialised " + getToolName() + " with: " + orig);
	}

	@Override
	public void close() throws Exception {
		realmNode.close();
	}

	/**
	 * The name is reused by the description, the usage example and both log messages.
	 */
	@Override
	public String getToolName() {
		return "AddHTTPInterface";
	}

	/**
	 * Help text built on the tool name.
	 */
	@Override
	public String getToolDescription() {
		return getToolName() + " adds a HTTP interface on the specified adapter and port, on the specified session";
	}

	/**
	 * One sample command line showing the -key=value form, with an optional WebSockets flag after
	 * the three required keys.
	 */
	@Override
	public String[] getToolExamples() {
		return new String[]{
				getToolName() + " -rname=nsp://localhost:9000 -adapter=0.0.0.0 -port=9090 -usewebsockets=true"
		};
	}

	@Override
	public String getToolCategory() {
		return "3. Interface tools";
	}

	/**
	 * The three keys initialise removes and reads itself; everything else is treated as optional.
	 */
	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] { AddInterface.RNAME, AddInterface.ADAPTER, AddInterface.PORT };
	}

	/**
	 * Lists the shared basic settings plus the HTTP-specific ones; it is only help output, since
	 * initialise passes on whatever extra keys were given.
	 */
	@Override
	public String[] getToolArgumentsOptional() {
		// Optional arguments that you may also want to set
		return new String[] {
				AddInterface.HTTP_11, AddInterface.WEB_SOCKETS, AddInterface.AJAX_ACT_DELAY, AddInterface.AJAX_IDLE_DELAY, 
				AddInterface.NATIVE_COMET, AddInterface.ALLOWED_ORIGINS, AddInterface.X_ORIGIN_CREDS, AddInterface.GZIP, 
				AddInterface.MIN_BYTES,
				AddInterface.AUTOSTART, AddInterface.ADVERTISE, AddInterface.INT_REALM, AddInterface.CLIENT_CON, 
				AddInterface.NIO, AddInterface.AUTH_TIME_OUT, AddInterface.BACKLOG, AddInterface.THREADS, 
				AddInterface.S_THREADS, AddInterface.AD_ALIAS, AddInterface.REC_BUFF_SIZE, AddInterface.SEND_BUFF_SIZE
		};
	}

	/**
	 * @param parameter the parameter for which a description is required
	 * @return A description of the supplied parameter
	 */
	@Override
	public String getParameterDescription(String parameter) {
		// Matching is case-sensitive, so a key such as PORT yields Unknown Parameter unless it was
		// first passed through getNormalisedParameter; a null parameter throws
		// NullPointerException.
		if (parameter.equals(AddInterface.RNAME))
			return "URL of the session to which the realm node, on which the interface will be created, is connected";
		if (parameter.equals(AddInterface.ADAPTER))
			return "Adapter (network card) to which interface will bind";
		if (parameter.equals(AddInterface.PORT))
			return "Port on which the interface will listen";
		if (parameter.equals(AddInterface.HTTP_11))
			return "Whether to use HTTP1.1";
		if (parameter.equals(AddInterface.WEB_SOCKETS))
			return "Whether WebSockets are used";
		if (parameter.equals(AddInterface.AJAX_ACT_DELAY))
			return "Time to wait (for additional events) before delivering to Long Poll style subscribers";
		if (parameter.equals(AddInterface.AJAX_IDLE_DELAY))
			return "Time to wait before returning from a Long Poll call if no events have been received";
		if (parameter.equals(AddInterface.NATIVE_COMET))
			return "Whether JavaScript is enabled on the interface";
		if (parameter.equals(AddInterface.ALLOWED_ORIGINS))
			return "Set the Allowed Origins for CORS\n" + 
					"Comma-separated list of origins allowed with CORS (use '*' to allow all)\n" + 
					"    e.g. origin1,origin2,origin3";
		if (parameter.equals(AddInterface.X_ORIGIN_CREDS))
			return "Whether to allow credentials header to be sent with CORS requests";
		if (parameter.equals(AddInterface.GZIP))
			return "Whether or not GZIP compression is enabled for javascript Long Poll connections";
		if (parameter.equals(AddInterface.MIN_BYTES))
			return "Set the minimum number of bytes in a packet before GZIP is enabled (default 1000)";
		if (parameter.equals(AddInterface.AUTOSTART))
			return "Whether this interface will automatically be started when the realm server starts (default true)";
		if (parameter.equals(AddInterface.ADVERTISE))
			return "Set the current advertise status for this interface";
		if (parameter.equals(AddInterface.INT_REALM))
			return "Whether this interface is allowed to be used in inter realm/cluster communication";
		if (parameter.equals(AddInterface.CLIENT_CON))
			return "Whether this interface can accept client connections or not";
		if (parameter.equals(AddInterface.NIO))
			return "Whether NIO is enabled on the interface";
		if (parameter.equals(AddInterface.AUTH_TIME_OUT))
			return "Set the number of milliseconds that the remote client has to authenticate with the server";
		if (parameter.equals(AddInterface.BACKLOG))
			return "Set the number of connections to queue before the Operating System will send rejects to the remote client";
		if (parameter.equals(AddInterface.THREADS))
			return "Set the thread pool size handling the client connections";
		if (parameter.equals(AddInterface.S_THREADS))
			return "Set the number of select threads used by NIO";
		if (parameter.equals(AddInterface.AD_ALIAS))
			return "Set the interface's alias";
		if (parameter.equals(AddInterface.REC_BUFF_SIZE))
			return "Set the socket buffer size in bytes used by this interface when receiving data";
		if (parameter.equals(AddInterface.SEND_BUFF_SIZE))
			return "Set the socket buffer size in bytes used by this interface when sending data";
		// Reached for any key not listed above, including the HTTPS-only keys such as alias or
		// keystore.
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String parameter) {
		// Case-insensitive match that returns the canonical lower-case constant, so Port or PORT
		// becomes port, which getParameterDescription then recognises.
		if (parameter.equalsIgnoreCase(AddInterface.RNAME))
			return AddInterface.RNAME;
		if (parameter.equalsIgnoreCase(AddInterface.ADAPTER))
			return AddInterface.ADAPTER;
		if (parameter.equalsIgnoreCase(AddInterface.PORT))
			return AddInterface.PORT;
		if (parameter.equalsIgnoreCase(AddInterface.HTTP_11))
			return AddInterface.HTTP_11;
		if (parameter.equalsIgnoreCase(AddInterface.WEB_SOCKETS))
			return AddInterface.WEB_SOCKETS;
		if (parameter.equalsIgnoreCase(AddInterface.AJAX_ACT_DELAY))
			return AddInterface.AJAX_ACT_DELAY;
		if (parameter.equalsIgnoreCase(AddInterface.AJAX_IDLE_DELAY))
			return AddInterface.AJAX_IDLE_DELAY;
		if (parameter.equalsIgnoreCase(AddInterface.NATIVE_COMET))
			return AddInterface.NATIVE_COMET;
		if (parameter.equalsIgnoreCase(AddInterface.ALLOWED_ORIGINS))
			return AddInterface.ALLOWED_ORIGINS;
		if (parameter.equalsIgnoreCase(AddInterface.X_ORIGIN_CREDS))
			return AddInterface.X_ORIGIN_CREDS;
		if (parameter.equalsIgnoreCase(AddInterface.GZIP))
			return AddInterface.GZIP;
		if (parameter.equalsIgnoreCase(AddInterface.MIN_BYTES))
			return AddInterface.MIN_BYTES;
		if (parameter.equalsIgnoreCase(AddInterface.AUTOSTART))
			return AddInterface.AUTOSTART;
		if (parameter.equalsIgnoreCase(AddInterface.ADVERTISE))
			return AddInterface.ADVERTISE;
		if (parameter.equalsIgnoreCase(AddInterface.INT_REALM))
			return AddInterface.INT_REALM;
		if (parameter.equalsIgnoreCase(AddInterface.CLIENT_CON))
			return AddInterface.CLIENT_CON;
		if (parameter.equalsIgnoreCase(AddInterface.NIO))
			return AddInterface.NIO;
		if (parameter.equalsIgnoreCase(AddInterface.AUTH_TIME_OUT))
			return AddInterface.AUTH_TIME_OUT;
		if (parameter.equalsIgnoreCase(AddInterface.BACKLOG))
			return AddInterface.BACKLOG;
		if (parameter.equalsIgnoreCase(AddInterface.THREADS))
			return AddInterface.THREADS;
		if (parameter.equalsIgnoreCase(AddInterface.S_THREADS))
			return AddInterface.S_THREADS;
		if (parameter.equalsIgnoreCase(AddInterface.AD_ALIAS))
			return AddInterface.AD_ALIAS;
		if (parameter.equalsIgnoreCase(AddInterface.REC_BUFF_SIZE))
			return AddInterface.REC_BUFF_SIZE;
		if (parameter.equalsIgnoreCase(AddInterface.SEND_BUFF_SIZE))
			return AddInterface.SEND_BUFF_SIZE;
		// Keys this tool does not know, such as the HTTPS-only alias, come back exactly as given.
		return parameter;
	}

}
