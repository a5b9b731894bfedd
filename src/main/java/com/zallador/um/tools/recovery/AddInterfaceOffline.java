/*
 * Adds one network interface to the adapters.nst file of a realm that is not running, working only
 * on files in the given data directory. initialise maps the protocol text to an interface type,
 * reads the adapter, port and optional name, and keeps any leftover arguments. execute loads the
 * interface list, writes a timestamped backup copy, builds a driver config for the protocol,
 * applies the leftover options, then writes an audit entry and saves the extended list over
 * adapters.nst.
 */
package com.zallador.um.tools.recovery;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.InterfacesCommon;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AddInterfaceOffline extends InterfaceRecoveryTool implements UMToolInterface
{
	public static final String PROTOCOL = "protocol";
	public static final String ADAPTER = "adapter";
	public static final String PORT = "port";
	public static final String AUTOSTART = "autostart";
	public static final String CAN_ADVERTISE = "canadvertise";
	public static final String AUTH_TIMEOUT = "authtimeout";
	public static final String ALLOW_INTER_REALM = "interrealm";
	public static final String ALLOW_CLIENT_CONNECTIONS = "clientconnections";

	/**
	 * Accepted -protocol values, compared case-sensitively, so "SSL" is rejected.
	 */
	public static final String PROTOCOL_SOCKET = "socket";
	public static final String PROTOCOL_SSL = "ssl";
	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";

	private String dirName;
	private String interfaceName;
	private InterfacesCommon.InterfaceType protocol;
	private String adapter;
	private int port;
	/**
	 * Arguments still in the map after initialise removes the required keys and the interface key;
	 * execute passes them to setOptionalArguments.
	 */
	private Map<String, String> optArgs;
	Logger logger;

	@Override
	public void execute() throws Exception	
	{
		// Loading and saving use helpers from InterfaceRecoveryTool, and both take the data
		// directory and a file name.
		List<nDriverStatus> interfaceList = loadAdaptersFile(dirName, "adapters.nst");

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		// The backup is written from the list as loaded, before it changes, with a suffix in
		// year-month-day-hour-minute-second form.
		saveAdaptersFile(dirName, "adapters.nst" + "_BACKUP_BEFORE_MODIFICATION_" + df.format(new Date()), interfaceList);

		// -interface is optional; without it a name is derived from the existing list and the
		// protocol.
		if (interfaceName == null) {
			interfaceName = createDefaultInterfaceName(interfaceList, protocol);
		}
		
		fDriverConfig config = null;
		
		// Each interface type has its own config class, and all four take the same name, adapter
		// and port.
		if (protocol == InterfacesCommon.InterfaceType.SOCKET) {
			config = new fSocketConfig(interfaceName, adapter, port);
		} else if (protocol == InterfacesCommon.InterfaceType.SSL) {
			config = new fSSLConfig(interfaceName, adapter, port);
		} else if (protocol == InterfacesCommon.InterfaceType.HTTP) {
			config = new fHTTPConfig(interfaceName, adapter, port);
		} else if (protocol == InterfacesCommon.InterfaceType.HTTPS) {
			config = new fHTTPSConfig(interfaceName, adapter, port);
		} else {
			logger.severe(ErrorCodes.getDescription(ErrorCodes.IllegalArgument));
			UMToolCommon.exit(ErrorCodes.IllegalArgument);		
		}

		nDriverStatus newInterface = new nDriverStatus(config);
		
		// Options are applied after the config exists, because each setter acts on
		// newInterface.getConfig().
		setOptionalArguments(newInterface, optArgs);
		
		interfaceList.add(newInterface);
		// The audit entry is written before the main file is overwritten.
		auditLogEntry(dirName, getToolName(), "New interface added to adapters.nst -> " + newInterface.toString(), 6, 6);
		// Overwrites adapters.nst with the original entries plus the new one at the end.
		saveAdaptersFile(dirName, "adapters.nst", interfaceList);

		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new AddInterfaceOffline(), args, false);
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception
	{
		this.logger = logger;
		String args = optArgs.toString();
		// Uses a literal key rather than a constant, and the same literal appears in the argument
		// lists and descriptions.
		dirName = optArgs.remove("dirname");

		String protocolName = optArgs.remove(PROTOCOL);
		if (protocolName.equals(PROTOCOL_SOCKET)) {
			this.protocol = InterfacesCommon.InterfaceType.SOCKET;
		} else if (protocolName.equals(PROTOCOL_SSL)) {	
			this.protocol = InterfacesCommon.InterfaceType.SSL;	
		} else if (protocolName.equals(PROTOCOL_HTTP)) {
			this.protocol = InterfacesCommon.InterfaceType.HTTP;
		} else if (protocolName.equals(PROTOCOL_HTTPS)) {
			this.protocol = InterfacesCommon.InterfaceType.HTTPS;			
		} else {
			logger.severe(ErrorCodes.getDescription(ErrorCodes.IllegalArgument));
			UMToolCommon.exit(ErrorCodes.IllegalArgument);		
		}
		
		// Null when -interface is not given, which makes execute derive a default name.
		interfaceName = optArgs.remove("interface");
		adapter = optArgs.remove(ADAPTER);
		// A non-numeric port throws NumberFormatException here, and it is not caught in this
		// method.
		port = Integer.parseInt(optArgs.remove(PORT));
	
		this.optArgs = optArgs;

		this.logger.fine("We have initialised " + getToolName() + " with: " + args);		
	}

	public void close() throws Exception 
	{
	}

	public String getToolName()
	{
		return "AddInterfaceOffline";
	}

	public String getToolDescription()
	{
		return getToolName() + " adds a new interface to an offline realm.";
	}

	public String[] getToolExamples()
	{
		return new String[] {getToolName() + " -dirname=~/realmDirectories/realm0/data/ -" + PROTOCOL + "=socket -" + ADAPTER + "=0.0.0.0 -" + PORT + "=11000"};
	}

	public String getToolCategory()
	{
		return "9. Recovery";
	}

	public String[] getToolArgumentsRequired()
	{
		return new String[] {"dirname", PROTOCOL, ADAPTER, PORT};
	}

	public String[] getToolArgumentsOptional()
	{
		return new String[] {"interface", AUTOSTART, CAN_ADVERTISE, AUTH_TIMEOUT, ALLOW_INTER_REALM, ALLOW_CLIENT_CONNECTIONS};
	}

	public String getParameterDescription(String param)
	{
		if (param.equals("dirname"))
			return "Data directory of the realm to add interface to.";
		if (param.equals("interface"))
			return "Name of the interface to be created.";
		if (param.equals(PROTOCOL))
			return "Protocol for the interface to use.";
		if (param.equals(ADAPTER))
			return "Adapter the interface wants setting to.";
		if (param.equals(PORT))
			return "Port that the interface will listen on.";
		if (param.equals(AUTOSTART))
			return "Whether or not the interface should be autostarted when the realm starts.";
		if (param.equals(CAN_ADVERTISE))
			return "Whether or not the interface will be advertised.";
		if (param.equals(AUTH_TIMEOUT))
			return "Number of milliseconds for authorisation timeout.";
		if (param.equals(ALLOW_INTER_REALM))
			return "Whether or not this interface should be used for inter-realm communication.";		
		if (param.equals(ALLOW_CLIENT_CONNECTIONS))
			return "Whether or not this interface should be used for client connections.";		

		return "Unknown Parameter";
	}

	/**
	 * Returns the canonical spelling for keys that match while ignoring case, and returns any
	 * other text unchanged.
	 */
	public String getNormalisedParameter(String param)
	{
		if (param.equalsIgnoreCase("dirname"))
			return "dirname";
		if (param.equalsIgnoreCase("interface"))
			return "interface";
		if (param.equalsIgnoreCase(ADAPTER))
			return ADAPTER;
		if (param.equalsIgnoreCase(PORT))
			return PORT;
		if (param.equalsIgnoreCase(AUTOSTART))
			return AUTOSTART;
		if (param.equalsIgnoreCase(CAN_ADVERTISE))
			return CAN_ADVERTISE;		
		if (param.equalsIgnoreCase(AUTH_TIMEOUT))
			return AUTH_TIMEOUT;		
		if (param.equalsIgnoreCase(ALLOW_INTER_REALM))
			return ALLOW_INTER_REALM;		
		if (param.equalsIgnoreCase(ALLOW_CLIENT_CONNECTIONS))
			return ALLOW_CLIENT_CONNECTIONS;		

		return param;
	}

	/**
	 * Applies the remaining optional arguments to the configuration of the new interface.
	 */
	private void setOptionalArguments(nDriverStatus newInterface, Map<String,String> args) throws nUMToolMustTerminateException
	{
		// Keys are compared with exact case here, so any key not already normalised falls to the
		// invalid-keyword branch.
		for (Map.Entry<String, String> arg : args.entrySet()) {
			String k = arg.getKey();
			String v = arg.getValue();
			try {
				if (k.equals(AUTOSTART)) {
					// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1"
					// sets false.
					newInterface.getConfig().setAutoStart(Boolean.parseBoolean(v));
				} else if (k.equals(CAN_ADVERTISE)) {
					newInterface.getConfig().setAdvertise(Boolean.parseBoolean(v));
				} else if (k.equals(AUTH_TIMEOUT)) {
					newInterface.getConfig().setAuthTimeOut(Integer.parseInt(v));
				} else if (k.equals(ALLOW_INTER_REALM)) {
					newInterface.getConfig().setAllowInterRealm(Boolean.parseBoolean(v));
				} else if (k.equals(ALLOW_CLIENT_CONNECTIONS)) {
					newInterface.getConfig().setAllowClientConnections(Boolean.parseBoolean(v));
				} else {
					logger.severe(ErrorCodes.getDescription(ErrorCodes.InvalidArgumentKeyword));
					UMToolCommon.exit(ErrorCodes.InvalidArgumentKeyword);
				}
			} catch (NumberFormatException  e) {
				logger.severe(ErrorCodes.getDescription(ErrorCodes.IllegalArgumentType));
				UMToolCommon.exit(ErrorCodes.IllegalArgumentType);
			}
		}		
	}


}
