/*
 * Adds a health monitor plugin to an HTTP or HTTPS interface of a realm server. It works either
 * online, through an admin realm node when rname is given, or offline, by editing the adapters.nst
 * file under a data directory. initialise takes the required protocol, adapter, port and mount
 * path out of the argument map and keeps the rest. execute then parses the remaining optional
 * arguments, and this choice decides the mode. In both modes the interface on the given port is
 * looked up, a duplicate mount point is rejected, and the existing plugin list is copied with the
 * new plugin appended; if no interface exists on the port, a new one is built. Errors are reported
 * through UMToolCommon.exit with an ErrorCodes value.
 */
package com.zallador.um.tools.misc;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nAdminSecurityException;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.recovery.InterfaceRecoveryTool;
import com.zallador.um.tools.utils.InterfacesCommon;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loading, saving, default naming and audit logging of adapters.nst entries are inherited helpers
 * called through this.
 */
public class AddHealthMonitorPlugin extends InterfaceRecoveryTool implements UMToolInterface {
	/**
	 * Command-line keys; the data directory key is written as the literal "dirname" wherever it is
	 * used.
	 */
	public static final String PROTOCOL = "protocol";
	public static final String ADAPTER = "adapter";
	public static final String PORT = "port";
	public static final String AUTOSTART = "autostart";
	public static final String RNAME = "rname";
	public static final String PROTOCOL_HTTP  = "http";
	public static final String PROTOCOL_HTTPS = "https";
	public static final String MOUNTPATH = "mountpath";
	
	/**
	 * Set by initialise and used by every path, so initialise must run before execute.
	 */
	Logger logger;
	private String dirName;
	private InterfacesCommon.InterfaceType protocol;
	private String adapter;
	private String mountPath;
	/**
	 * Only consulted offline, and only when a new interface entry has to be created.
	 */
	private boolean autostart = true;
	private int port;
	private String rname;
	/**
	 * Non-null only when rname was passed; it selects online mode in execute and is closed in
	 * close.
	 */
	private nRealmNode realmNode;
	/**
	 * The caller's argument map itself, left with only the non-required keys; addOptionalArguments
	 * removes entries from it as it reads them.
	 */
	private Map<String,String> optArgs;

	/**
	 * Hands the raw arguments and this instance to the shared UMToolCommon launcher.
	 */
	public static void main(String[] args) {
		AddHealthMonitorPlugin addPluginTool = new AddHealthMonitorPlugin();
		UMToolCommon.executeTool(addPluginTool, args, false);
	}
	
	@Override
	public void execute() throws Exception {
		// Optional arguments are parsed here rather than in initialise, so the realm connection
		// for rname is opened only when the tool executes.
		addOptionalArguments(this.optArgs);
		// If both rname and dirname are given, online mode wins and dirname is ignored.
		if(this.realmNode!=null) {
			addHealthMonitorPluginOnline(this.realmNode, this.protocol, this.adapter, this.port, this.mountPath);
		} else {
			// An existing lock file in the data directory is taken to mean a running server, so
			// the offline edit of adapters.nst is refused with RealmLockDetected.
			if(!nConstants.getNewLockFileRef(dirName).exists()) {
				addHealthMonitorPluginOffline(this.dirName, this.protocol, this.port, this.autostart, this.mountPath, this.adapter);
			} else {
				this.logger.fine("server is running, can not use offline tool when the server is up");
				int errorCode = ErrorCodes.RealmLockDetected;
				this.logger.severe(ErrorCodes.getDescription(errorCode));
				UMToolCommon.exit(errorCode);
			}
		}
	}
	
	/**
	 * Only the port identifies the target interface, and the protocol argument is ignored when one
	 * exists. For example, protocol=https with port 11000 adds the plugin to an HTTP interface
	 * already on 11000.
	 */
	private void addHealthMonitorPluginOnline(nRealmNode realm, InterfacesCommon.InterfaceType protocol, String adapter, int port, String mountPoint) throws nUMToolMustTerminateException, nAdminIllegalArgumentException, nRequestTimedOutException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nAdminSecurityException {
		nInterfaceStatus ifstatus = this.getInterfaceFromServer(realm, port);
		nHTTPInterface httpif = null;
		if(ifstatus!=null) {
			if(ifstatus.getInterface() instanceof nHTTPInterface) {
				httpif = (nHTTPInterface) ifstatus.getInterface();
				if (!httpif.getPlugin().isEmpty()) {
					// The double cast through a raw Vector lets the plugin list be iterated as
					// nPluginConfiguration. Mount points are compared with equals, so "monitor"
					// and "/monitor" count as different mounts.
					for (nPluginConfiguration activePlugin : (Vector<nPluginConfiguration>) (Vector) httpif.getPlugin()) {
						if (activePlugin.getMountPoint().equals(mountPoint)) {
							this.logger.fine("plugin is already present on the interface with same mount");
							int errorCode = ErrorCodes.PluginAlreadyPresent;
							this.logger.severe(ErrorCodes.getDescription(errorCode));
							UMToolCommon.exit(errorCode);
						}
					}
				}
				// The new list holds the existing plugins in their original order followed by the
				// new one; setPlugin then replaces the interface's list and modInterface sends the
				// changed interface to the server.
				com.zalvavio.foundation.collections.Vector<nPluginConfiguration> plugins = new com.zalvavio.foundation.collections.Vector<>();
				for (nPluginConfiguration activePlugin : (Vector<nPluginConfiguration>) (Vector) httpif.getPlugin()) {
					plugins.add(activePlugin);
				}
				plugins.add(new nHealthMonitorPluginConfig(mountPoint));
				httpif.setPlugin(plugins);
				realm.getInterfaceManager().modInterface(httpif);
			} else {
				int errorCode = ErrorCodes.InvalidInterfaceOptions;
				this.logger.severe(ErrorCodes.getDescription(errorCode));
				UMToolCommon.exit(errorCode);
			}
		} else {
			//When there is no interface in the list
			// let's make a http type interface to do a default setup.
			httpif = this.addNewHTTPTypeInterfaceOnline(protocol, port, adapter);
			// The helper returns null when the protocol is neither HTTP nor HTTPS.
			if(httpif!=null) {
				httpif.setPlugin(this.getHealthMonitorPluginConfig(mountPoint));
				realm.getInterfaceManager().addInterface(httpif);
			} else {
				int errorCode = ErrorCodes.InvalidInterfaceOptions;
				this.logger.severe(ErrorCodes.getDescription(errorCode));
				UMToolCommon.exit(errorCode);
			}
		}
	}
	
	/**
	 * Builds a one-element plugin list for a newly created online interface.
	 */
	private com.zalvavio.foundation.collections.Vector<nPluginConfiguration> getHealthMonitorPluginConfig(String mountPoint) {
		com.zalvavio.foundation.collections.Vector<nPluginConfiguration> config = new com.zalvavio.foundation.collections.Vector<>();
		config.add(new nHealthMonitorPluginConfig(mountPoint));
		return config;
	}

	/**
	 * Any protocol other than HTTP or HTTPS leaves httpif null, and casting null returns null
	 * rather than failing.
	 */
	private nHTTPInterface addNewHTTPTypeInterfaceOnline(InterfacesCommon.InterfaceType protocol, int port, String adapter) throws nAdminIllegalArgumentException, nUMToolMustTerminateException {
		nInterface httpif = null;
		if(protocol==InterfacesCommon.InterfaceType.HTTP) {
			httpif = new nHTTPInterface(adapter, port);
		} else if(protocol==InterfacesCommon.InterfaceType.HTTPS) {
			httpif = new nHTTPSInterface(adapter, port);
		}
		return (nHTTPInterface) httpif;
	}

	private nInterfaceStatus getInterfaceFromServer(nRealmNode realm, int port) {
		nInterfaceStatus ifstatus = null;
		for(Object _ifstatus: realm.getInterfaceManager().getInterfaces()) {
			if(((nInterfaceStatus)_ifstatus).getInterface().getPort() == port) {
				ifstatus = (nInterfaceStatus)_ifstatus;
			}
		}
		return ifstatus;
	}
	
	private void addHealthMonitorPluginOffline(String dirName, InterfacesCommon.InterfaceType protocol, int port, boolean autostart, String mountPoint, String adapter) throws nUMToolMustTerminateException {
		// Loading also creates the file if absent and writes a timestamped backup, so the backup
		// holds the content from before any change.
		List<nDriverStatus> adaptersList = this.getDriverStatusListFromAdaptersFile(dirName);
		// The default name is computed from the list before any new entry is appended, and is only
		// used if a new entry is made.
		String iFaceName = this.createDefaultInterfaceName(adaptersList, protocol);
		nDriverStatus httpInterface = this.getHTTPInterfaceIfAlreadyPresent(adaptersList, port);
		if(httpInterface == null) {
			httpInterface = this.createNewInterfaceEntry(protocol, iFaceName, adapter, port, autostart);
			adaptersList.add(httpInterface);
		}
		
		// The entry is modified in place, so the list saved below already contains the plugin
		// whether the entry was found or newly added.
		this.configureHealthMonitorPlugin(httpInterface, mountPoint);

		this.logger.fine("New interface added to adapters.nst -> " + httpInterface.toString());
		this.auditLogEntry(dirName, this.getToolName(), "New interface added to adapters.nst -> " + httpInterface.toString(), 6, 6);
		// The whole list is written back over adapters.nst.
		this.saveAdaptersFile(dirName, "adapters.nst", adaptersList);
		this.logger.fine(this.getToolName() + " has now executed");
	}

	/**
	 * Builds an fHTTPConfig or fHTTPSConfig entry wrapped in an nDriverStatus, applying autostart
	 * only to this new entry; any other protocol is reported as IllegalArgument.
	 */
	private nDriverStatus createNewInterfaceEntry(InterfacesCommon.InterfaceType protocol, String iFaceName, String adapter, int port, boolean autostart) throws nUMToolMustTerminateException {
		fDriverConfig httpInterface = null;
		if(protocol==InterfacesCommon.InterfaceType.HTTP) {
			httpInterface = new fHTTPConfig(iFaceName, adapter, port);
		} else if(protocol==InterfacesCommon.InterfaceType.HTTPS) {
			httpInterface = new fHTTPSConfig(iFaceName, adapter, port);
		}

		if(httpInterface!=null) {
			httpInterface.setAutoStart(autostart);
		} else {
			int errorCode = ErrorCodes.IllegalArgument;
			this.logger.severe(ErrorCodes.getDescription(errorCode));
			UMToolCommon.exit(errorCode);
		}
		return new nDriverStatus(httpInterface);
	}

	/**
	 * An entry on the port that is not HTTP or HTTPS is an error, since plugins apply only to
	 * HTTP-based interfaces. Among several HTTP entries on the port the last one wins, and the
	 * result is null if none is on the port.
	 */
	private nDriverStatus getHTTPInterfaceIfAlreadyPresent(List<?> adaptersList, int port) throws nUMToolMustTerminateException {
		nDriverStatus httpInterface = null;
		for(Object adapter: adaptersList) {
			if(((nDriverStatus)adapter).getConfig().getPort() == port) {
				if(((nDriverStatus)adapter).getConfig() instanceof fHTTPConfig || ((nDriverStatus)adapter).getConfig() instanceof fHTTPSConfig) {
					httpInterface = (nDriverStatus)adapter;
				} else {
					this.logger.fine("interface is already present as a non-http type, plugin is not supported on this type");
					int errorCode = ErrorCodes.InvalidInterfaceOptions;
					this.logger.severe(ErrorCodes.getDescription(errorCode));
					UMToolCommon.exit(errorCode);
				}
			}
		}
		return httpInterface;
	}
	
	@SuppressWarnings("unchecked")
	private List<nDriverStatus> getDriverStatusListFromAdaptersFile(String dirName) throws nUMToolMustTerminateException {
		this.createAdaptersfileIfDoesNotExist(dirName, "adapters.nst");
		List<nDriverStatus> adaptersList = this.loadAdaptersFile(dirName, "adapters.nst");
		this.logger.fine(adaptersList.size() + " adpaters were present already");
		
		// The backup name carries the current time to the second in the pattern
		// yyyy-MM-dd-HH-mm-ss, so two runs within the same second write the same backup file name.
		DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); 
		this.saveAdaptersFile(dirName, "adapters.nst_BACKUP_BEFORE_MODIFICATION_"+dateFormat.format(new Date()), adaptersList);
		return adaptersList;
	}
	
	/**
	 * Mirrors the online duplicate check on the file-based config: the same exact equals match on
	 * the mount, then a rebuilt list with existing plugins first and the new one last.
	 */
	private void configureHealthMonitorPlugin(nDriverStatus httpInterface, String mountPoint) throws nUMToolMustTerminateException {
		
		if (!((fHTTPConfig) httpInterface.getConfig()).getPlugin().isEmpty()) {
			for (fPluginConfig activePlugin : (Vector<fPluginConfig>) (Vector) ((fHTTPConfig)httpInterface.getConfig()).getPlugin()) {
				if (activePlugin.getMount().equals(mountPoint)) {
					this.logger.fine("plugin is already present on the interface with same mount");
					int errorCode = ErrorCodes.PluginAlreadyPresent;
					this.logger.severe(ErrorCodes.getDescription(errorCode));
					UMToolCommon.exit(errorCode);
				}
			}
		}
		
		// The plugin entry is named "Health Monitor Plugin", matching the name used online, and
		// has an empty property table.
		fPluginConfig pluginConfig = new fPluginConfig("Health Monitor Plugin", mountPoint, new Hashtable());
		com.zalvavio.foundation.collections.Vector<fPluginConfig> plugin = new com.zalvavio.foundation.collections.Vector<>();
		for (fPluginConfig activePlugin : (Vector<fPluginConfig>) (Vector) ((fHTTPConfig)httpInterface.getConfig()).getPlugin()) {
			plugin.add(activePlugin);
		}
		plugin.add(pluginConfig);
		
		((fHTTPConfig)httpInterface.getConfig()).setPlugin(plugin);
	}

	private void createAdaptersfileIfDoesNotExist(String dirName, String adapterFileName) throws nUMToolMustTerminateException {
		// Both the directory and the file live under RealmSpecific inside the data directory; the
		// directory is created first so createNewFile has a parent.
		File dirFile = new File(dirName+"/RealmSpecific");
		File adapterFile = new File(dirName+"/RealmSpecific" + File.separator + adapterFileName);
		if(!adapterFile.exists()) {
			try {
				if(!dirFile.exists()) {
					dirFile.mkdirs();
				}
				this.logger.fine("'adapter.nst' file does not exist, creating a 'adapters.nst' file here : " + dirName + "/RealmSpecific" + File.separator + adapterFileName);
				// createNewFile returns false if the file already exists. Throwing
				// NoSuchFileException, an IOException, sends that case into the same catch and
				// error code as a real I/O failure.
				if(!adapterFile.createNewFile()) {
					throw new NoSuchFileException("'adapter.nst' File creation failed");
				}
			} catch (IOException e) {
				this.logger.fine("Error while creating 'adapters.nst' file : " + e.getMessage());
				int errorCode = 45;
				this.logger.severe(ErrorCodes.getDescription(errorCode));
				UMToolCommon.exit(errorCode);
			}
		}
	}

	@Override
	public void initialise(Map<String,String> namedArguments, Logger logger) throws Exception {
		this.logger = logger;
		// The argument text is captured before the removals below, so the log line shows every
		// argument as passed.
		String namedargsText = namedArguments.toString();
		
		//Take the required arguments out of the map
		this.protocol  = this.getInterfaceFormat(namedArguments.remove(PROTOCOL));
		this.adapter   = namedArguments.remove(ADAPTER);
		// A missing or non-numeric port makes Integer.parseInt throw NumberFormatException.
		this.port      = Integer.parseInt(namedArguments.remove(PORT));
		this.mountPath = namedArguments.remove(MOUNTPATH);
		
		// Whatever is left, the optional or unknown keys, is kept for execute to validate.
		this.optArgs = namedArguments;
		this.logger.fine("We have initialised " + this.getToolName() + " with: " + namedargsText);
	}

	/**
	 * Matching is exact and case-sensitive: "http" and "https" are accepted, while "HTTP" is
	 * reported as IllegalArgument.
	 */
	private InterfacesCommon.InterfaceType getInterfaceFormat(String _protocol) throws nUMToolMustTerminateException {
		InterfacesCommon.InterfaceType protocol = null;
		if(_protocol.equals(PROTOCOL_HTTP)) {
			protocol = InterfacesCommon.InterfaceType.HTTP;
		} else if(_protocol.equals(PROTOCOL_HTTPS)) {
			protocol = InterfacesCommon.InterfaceType.HTTPS;
		} else {
			this.logger.fine("protocol provided '"+ _protocol +"' is not supported for plugins. only HTTP based interfaces are supported");
			int errorCode = ErrorCodes.IllegalArgument;
			this.logger.severe(ErrorCodes.getDescription(errorCode));
			UMToolCommon.exit(errorCode);
		}
		return protocol;
	}

	private void addOptionalArguments(Map<String,String> optionalNamedArguments) throws nUMToolMustTerminateException, nIllegalArgumentException {
		// Each recognised key is removed as it is read, so anything left afterwards is unknown.
		// The realm node is created as soon as rname is seen.
		if(optionalNamedArguments.containsKey(RNAME)){
			this.rname = optionalNamedArguments.remove(RNAME);
			this.realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(this.rname));
		}

		if(optionalNamedArguments.containsKey(AUTOSTART)){
			this.autostart = Boolean.parseBoolean(optionalNamedArguments.remove(AUTOSTART));
		}
		
		if(optionalNamedArguments.containsKey("dirname")){
			this.dirName = optionalNamedArguments.remove("dirname");
		}

		// Only the first leftover key is reported; for example, a mistyped "-dirnam=/data" leaves
		// "dirnam" and yields InvalidArgumentKeyword for it.
		if(!optionalNamedArguments.isEmpty()){
			int errorCode = ErrorCodes.InvalidArgumentKeyword;
			Map.Entry<String, String> tmp = optionalNamedArguments.entrySet().iterator().next();
			this.logger.severe(ErrorCodes.getErrorContext(errorCode, tmp.getKey()));
			UMToolCommon.exit(errorCode);
		}
		
		// At least one of rname or dirname is required, since one selects online and the other
		// offline mode.
		if(this.rname == null && this.dirName == null) {
			this.logger.log(Level.SEVERE, "Either 'rname' or 'dirname' argument has to be passed");
			UMToolCommon.exit(ErrorCodes.InsufficientCommandLineArguments);
		}
	}

	@Override
	public void close() throws Exception {
		// Only online mode opens a realm node, so there is nothing to close offline.
		if (this.realmNode != null) {
			this.realmNode.close();
		}
	}

	@Override
	public String getToolName() {
		return "AddHealthMonitorPlugin";
	}

	@Override
	public String getToolDescription() {
 		return this                        .getToolName() + " Adds the health monitor plugin to an interface on a realm server. \n" +
				"  There are two modes available: Offline and Online. \n" +
				"  - Online mode adds the plugin on a running server,\n" +
				"  - Offline mode can be used to add the plugin on an offline server.";
	}

	@Override
	public String[] getToolExamples() {
 		String [] eg = {
                this.getToolName() + " -rname=nsp://0.0.0.0:9000 -protocol=http -adapter=0.0.0.0 -port=11000 -mountpath=monitor"};
		return eg;
	}

	@Override
	public String getToolCategory() {
		return "11. Misc";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		// These keys match those initialise removes, and the optional list matches those
		// addOptionalArguments accepts.
		String [] requiredArgs = { PROTOCOL, ADAPTER, PORT, MOUNTPATH};
		return requiredArgs;
	}

	@Override
	public String[] getToolArgumentsOptional() {
		String [] optionalArgs = { RNAME, "dirname", AUTOSTART };
		return optionalArgs;
	}

	@Override
	public String getParameterDescription(String param) {
		// Any key not listed below yields "Unknown Parameter".
		String desc = "";
		
		switch(param) {
			case AUTOSTART:
				desc = "boolean value to set the interface to autostart. applicable only if the interface is not present already.";
				break;
			
			case PROTOCOL:
				desc = "Protocol for the interface to use/add.";
				break;

			case RNAME: 
				desc = "URL of the session to which the realm server, on which the plugin will be created,\n" +
					   "         is connected. This is applicable only for online mode; \n" +
					   "         for offline mode, the 'dirname' parameter needs to be set.";
				break;

			case ADAPTER: 
				desc = "Adapter that the interface will be set to.";
				break;

			case PORT: 
				desc = "Port that the plugin will be added on.";
				break;
			case MOUNTPATH: 
				desc = "Path that the plugin will be mounted to.";
				break;

			case "dirname": 
				desc = "Data directory of the realm server where the plugin will be added.";
				break;

			default:
				desc = "Unknown Parameter";
		}
		return desc;
	}

	@Override
	public String getNormalisedParameter(String param) {
		String normParam = "";
		switch(param) {
			case AUTOSTART: 
				normParam = AUTOSTART;
				break;

			case RNAME: 
				normParam = RNAME;
				break;
				
			case PROTOCOL: 
				normParam = PROTOCOL;
				break;

			case ADAPTER: 
				normParam = ADAPTER;
				break;

			case PORT: 
				normParam = PORT;
				break;

			case MOUNTPATH: 
				normParam = MOUNTPATH;
				break;

			case "dirname": 
				normParam = "dirname";
				break;

			default:
				normParam = param;
		}
		return normParam;
	}

	/**
	 * Online counterpart of the offline fPluginConfig entry, with the same fixed plugin name and
	 * the given mount point.
	 */
	private static class nHealthMonitorPluginConfig extends nPluginConfiguration {

		/**
		 * Creates a new plugin configuration
		 *
		 * @param mountPoint Mount point url for this plugin
		 */
		nHealthMonitorPluginConfig(String mountPoint) {
			super("Health Monitor Plugin", mountPoint);
		}

	}

	
}
