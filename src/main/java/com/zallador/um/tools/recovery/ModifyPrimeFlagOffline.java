/*
 * Edits the prime-site flag of the members in a realm's RealmSpecific/cluster.nst, or only prints
 * the current flag for each site. initialise keeps the data directory and copies the other
 * arguments (site name to true/false, plus an optional force flag) into a case-insensitive map,
 * and rejects more than one true site. execute then loads the file into members. It either dumps
 * one line per site or, after a y/n confirmation or force, writes a timestamped backup of the
 * unmodified data, applies the flags and rewrites cluster.nst. loadClusterFile and saveClusterFile
 * share one layout: cluster name, member count, then each member's external form.
 */
package com.zallador.um.tools.recovery;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * Reads the cluster.nst file, modifies the prime flag if needed for Site(s) and
 * stores the file in a backup file for recovery purposes.
 * 
 */
public class ModifyPrimeFlagOffline implements UMToolInterface {

	static final String DATA_DIR = "datadirectory";
	static final String FORCE = "force";
	private String dataDir; // realm data directory
	private String clusterName; // name of the cluster
	/**
	 * Ordered with String.CASE_INSENSITIVE_ORDER, so "-site1=true" finds a member whose site is
	 * "Site1", and a key such as "Force" still matches FORCE.
	 */
	private Map<String, String> mapAttributes = new TreeMap<String, String>(
			String.CASE_INSENSITIVE_ORDER);
	/**
	 * Set by initialise when nothing but the data directory was given, which switches execute to
	 * read-only reporting.
	 */
	private boolean showSiteConfiguration = false;
	/**
	 * Filled by loadClusterFile and written back by saveClusterFile in the vector's element order.
	 * Both modifyPrimeFlag and showSiteConfiguration walk it directly.
	 */
	private SortedVector members = new SortedVector(); // list of all the members of the cluster
	private Logger logger;
	// logging and error messages:
	static final String CONFIRM_STRING = "Do you want to continue with the modification ? (y/n)";
	static final String CONFIRM_REFUSED = "Prime flag modification is not confirmed from customer. Exiting.";
	static final String SUCCESS = "Prime flag modified successfully";

	// name of the cluster configuration file
	private final static String CLUSTER_FILE = "cluster.nst";

	/**
	 * @throws Exception
	 * @see com.zallador.um.tools.UMToolInterface#execute()
	 */
	@Override
	public void execute() throws Exception {
		// Load data
		loadClusterFile(new File(dataDir + "/RealmSpecific" + File.separator
				+ CLUSTER_FILE));
		// The file is loaded before both branches, so the lock check and the missing-file exit
		// apply even to the read-only dump.
		if (showSiteConfiguration) {
			// Show configuration and exit
			showSiteConfiguration();
		} else {
			// Ask the customer to confirm the action that will be performed
			boolean receivedConfirmation = false;
			// parseBoolean returns false for a missing value, so confirmation is asked unless
			// force is explicitly true.
			if (Boolean.parseBoolean(mapAttributes.get(FORCE)) == true) {
				// Do not ask for confirmation if tool was started with "force" argument
				receivedConfirmation = true;
				logger.fine("Tool is started with \"" + FORCE
						+ "\" argument -> skipping confirmation step.");
			} else {
				receivedConfirmation = receiveConfirmation();
			}
			// Remove force argument to avoid unnecessary error messages from other methods
			if (mapAttributes.containsKey(FORCE)) {
				// Needed before modifyPrimeFlag, which requires the map size to equal the number
				// of sites and treats every key as a site name. A leftover force entry would make
				// it exit with code 32.
				mapAttributes.remove(FORCE);
			}
			if (receivedConfirmation) {
				// Store the old cluster configuration with the specified name
				DateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss");
				// Written before modifyPrimeFlag changes the members in memory, so the backup
				// holds the configuration as it was loaded. The suffix is a timestamp to the
				// second, so repeated runs do not overwrite earlier backups.
				saveClusterFile(CLUSTER_FILE + "_BACKUP_BEFORE_MODIFICATION_"
						+ dateFormat.format(new Date()));
				// Change the prime flag according to customer's input
				modifyPrimeFlag(mapAttributes);
				// Store the new configuration in memory back to file
				saveClusterFile(CLUSTER_FILE);
				logger.fine(SUCCESS);
			} else {
				logger.fine(CONFIRM_REFUSED);
			}
		}
	}

	public static void main(String[] args) {
		ModifyPrimeFlagOffline tool = new ModifyPrimeFlagOffline();
		UMToolCommon.executeTool(tool, args, false);
	}

	/**
	 * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
	 */
	@Override
	public void initialise(Map<String, String> inputMap, Logger logger)
			throws Exception {
		this.logger = logger;
		// Captured before the data directory is removed, so the log at the end still shows every
		// argument given.
		String startedString = inputMap.toString();
		boolean alreadyFoundPrimeFlagTrue = false;
		// Load data
		dataDir = inputMap.remove(DATA_DIR);
		// The map is empty here when only the data directory was supplied, for example
		// "-datadirectory=dir" alone.
		if (inputMap.size() == 0) {
			showSiteConfiguration = true;
		} else {
			mapAttributes.putAll(inputMap);
			// Check the input parameters
			if (!mapAttributes.isEmpty()) {
				for (Map.Entry<String, String> argument : mapAttributes
						.entrySet()) {
					// skip the force and non-true args
					if (argument.getKey().equalsIgnoreCase(FORCE)
							|| !Boolean.parseBoolean(argument.getValue())) {
						continue;
					} else if (alreadyFoundPrimeFlagTrue == false) {
						alreadyFoundPrimeFlagTrue = true;
					} else {
						// Prime flag set to true to more than one site -> error
						logger.severe("Prime flag can be set to true only to one site in a cluster.");
						UMToolCommon.exit(38);
					}
				}
			}
		}
		this.logger.fine("We have initialised " + getToolName() + " with: "
				+ startedString);
	}

	@Override
	public void close() throws Exception {
		// nothing to do here
	}

	@Override
	public String getToolName() {
		return "ModifyPrimeFlagOffline";
	}

	@Override
	public String getToolDescription() {
		return getToolName()
				+ " modifies the prime flag of a site while realm is offline";
	}

	@Override
	public String[] getToolExamples() {
		return new String[] {
				"ModifyPrimeFlagOffline -" + DATA_DIR
						+ "=~/realmDirectories/realm0/data/ \n\t"
						+ "will show current state of prime flag per cluster sites\n",
				"ModifyPrimeFlagOffline"
						+ " -"
						+ DATA_DIR
						+ "=~/realmDirectories/realm0/data/ "
						+ "-Site1=true -Site2=false \n\t"
						+ "will set prime flag to true on site1 and to false on site 2 in directory ~/realmDirectories/realm0/data/\n" };
	}

	@Override
	public String getToolCategory() {
		return "9. Recovery";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] { DATA_DIR };
	}

	/**
	 * Load the cluster.nst file in memory
	 * 
	 * @throws Exception
	 */
	private void loadClusterFile(File clusterFile) throws Exception {
		// If the lock file from nConstants.getNewLockFileRef exists, checkRealmLock ends the run
		// with code 46 before the file is opened.
		checkRealmLock(dataDir);
		if (!clusterFile.exists()) {
			logger.severe("Clusters configuration file does not exist.");
			int errorCodes = ErrorCodes.FileNotFound;
			logger.severe(ErrorCodes.getDescription(errorCodes));
			UMToolCommon.exit(errorCodes);
		}
		logger.info("Loading file " + clusterFile.getAbsolutePath());
		FileInputStream fileIS = fFile.openFileInputStream(clusterFile);
		try (fEventInputStream dataInput = fStreamFactory
				.createInputStream(fileIS)) {
			// The read order must match the write order in saveClusterFile: the name string, an
			// int count, then that many nClusterMember records.
			clusterName = dataInput.readString();
			int iLen = dataInput.readInt();
			for (int i = 0; i < iLen; i++) {
				nClusterMember cMember = new nClusterMember();
				cMember.readExternal(dataInput);
				members.add(cMember);
			}
		}
		fileIS.close();
	}

	@Override
	public String[] getToolArgumentsOptional() {
		// The second entry is help text listed as an optional argument. getParameterDescription
		// recognises it by its "! " prefix and returns the example that completes its last
		// sentence.
		return new String[] {
				FORCE,
				"! if you want to edit prime flag for sites inside cluster you need to specify it like an optional parameter : -<site_name>=<new_value>.\n\t\t "
						+ "You need to specify the value of the flag for all sites inside the cluster\n\t\t "
						+ "e.g. if you want to set the prime flag to true on Site1 and you have another site called Site2 the optional parameter will look like " };
	}

	@Override
	public String getNormalisedParameter(String aParameter) {
		// Only the two fixed argument names are folded to canonical case. Site names pass through
		// unchanged and are matched case-insensitively later through mapAttributes.
		if (aParameter.equalsIgnoreCase(DATA_DIR)) {
			return DATA_DIR;
		} else if (aParameter.equalsIgnoreCase(FORCE)) {
			return FORCE;
		} else {
			return aParameter;
		}
	}

	@Override
	public String getParameterDescription(String aParametersName) {
		if (aParametersName.equals(DATA_DIR)) {
			return "Data directory of the realm to be modified.";
		} else if (aParametersName.startsWith("! ")) {
			return "\n-Site1=true -Site2=false\n";
		} else if (aParametersName.equals(FORCE)) {
			return "Skip confirmation step before modifying cluster sites.";
		} else {
			return "Unknown Parameter";
		}
	}

	/**
	 * Save current configuration (cluster.nst)
	 * 
	 * @param fileName
	 */
	private void saveClusterFile(String fileName) {
		FileOutputStream fileOS = null;
		fEventOutputStream dataOuput = null;
		try {
			fileOS = fFile.openFileOutputStream(new File(dataDir + "/RealmSpecific"
					+ File.separator + fileName));
			dataOuput = new fEventOutputStream(fileOS);
			// Writes the same layout loadClusterFile reads, so the backup and the rewritten
			// cluster.nst can both be loaded again by this tool.
			dataOuput.writeString(clusterName);
			dataOuput.writeInt(members.size());
			for (int i = 0; i < members.size(); i++) {
				((nClusterMember) members.elementAt(i))
						.writeExternal(dataOuput);
			}
			dataOuput.flush();
		} catch (IOException e) {
			// An IOException is logged and rethrown, so execute stops before modifying or
			// logging SUCCESS.
			logger.severe("Error while saving new cluster configuration to file : "
					+ e.getMessage());
			throw new IllegalStateException(
					"Error while saving new cluster configuration to file : "
							+ e.getMessage(), e);
		} finally {
			try {
				if (dataOuput != null) {
					dataOuput.close();
				}
				if (fileOS != null) {
					fileOS.close();
				}
			} catch (IOException e) {
				logger.fine("Error while closing output streams : "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Modify the prime flag for all the members of the cluster according to the
	 * mapArgument values
	 * 
	 * @param mapArgument
	 * @throws nUMToolMustTerminateException
	 */
	private void modifyPrimeFlag(Map<String, String> mapArgument)
			throws nUMToolMustTerminateException {
		boolean primeValue;
		// Example: members on sites A and B with arguments {A=true, B=false}. The sizes match at
		// 2, every member of A gets prime true and every member of B gets prime false.
		Set<String> siteNames = getSiteNames();
		logger.info("[Additional logging] Number of sites inside cluster : "
				+ siteNames.size());
		if (siteNames.size() != 0) {
			// The number of distinct site names must equal the number of arguments, so a flag has
			// to be given for every site, not just the one being changed.
			if (siteNames.size() == mapArgument.size() ) {
				//check if each site has a new value
				AuditLoggingOfflineTools auditTools = new AuditLoggingOfflineTools(this.dataDir+ "/RealmSpecific/NirvanaAudit");
				for (int i = 0; i < members.size(); i++) {
					nClusterMember currentMember = (nClusterMember) members
							.elementAt(i);
					// Check if this member belongs to a site which we want to modify
					if (currentMember.getSiteName() == null) {
						// member does not belong to a site
						continue;
					} else if (mapArgument.containsKey(currentMember
									.getSiteName())) {
						primeValue = Boolean.parseBoolean(mapArgument
								.get(currentMember.getSiteName()));
						currentMember.setPrimeSite(primeValue);
						auditTools.log(getToolName(), "Prime flag set to : " + primeValue + " on "+ currentMember.getName(), 2, 2);
					} else {
						logger.severe("Invalid argument supplied - one or more of the sites inserted is not part of the cluster");
						UMToolCommon.exit(ErrorCodes.InvalidArgumentKeyword);
					}
					logger.fine("Prime flag modified successfully on "
							+ currentMember.getName() + "/"
							+ currentMember.getSiteName() + " to "
							+ mapArgument.get(currentMember.getSiteName()));
				}
			} else {
				logger.severe("Wrong number of arguments supplied. You should specify prime flag for each site in the cluster");
				UMToolCommon.exit(32);
			}
		} else {
			logger.severe("Current cluster configuration does not contain Sites");
			UMToolCommon.exit(32);
		}
	}

	/**
	 * Get all site names from current configuration
	 * 
	 * @return
	 */
	private Set<String> getSiteNames() {
		// Members without a site name are skipped; the set holds each distinct site name once.
		Set<String> siteNames = new HashSet<String>();
		nClusterMember currentMember;
		for (int i = 0; i < members.size(); i++) {
			currentMember = (nClusterMember) members.elementAt(i);
			// Check if we have a site name set
			if (currentMember.getSiteName() != null
			// Check that we have not already added this site in our list
					&& !siteNames.contains(currentMember.getSiteName())) {
				siteNames.add(currentMember.getSiteName());
			}
		}
		return siteNames;
	}

	/**
	 * Check if realm lock file exists
	 * 
	 * @param dir
	 * @throws nUMToolMustTerminateException
	 */
	private void checkRealmLock(String dir)
			throws nUMToolMustTerminateException {
		File lockFile = nConstants.getNewLockFileRef(dir);
		if (lockFile.exists()) {
			int errorCode = ErrorCodes.RealmLockDetected;
			logger.severe(ErrorCodes.getDescription(errorCode));
			UMToolCommon.exit(errorCode);
		}
	}

	/**
	 * Dump current configuration in a meaningful way
	 */
	private void showSiteConfiguration() {
		StringBuilder siteConfiguration = new StringBuilder(
				"Prime flag configuration : \n");
		Set<String> siteNames = getSiteNames();
		Set<String> dumpedSites = new HashSet<String>();
		nClusterMember currentMember;
		for (int i = 0; i < members.size(); i++) {
			currentMember = (nClusterMember) members.elementAt(i);
			// dumpedSites.add returns false for a site already printed, so each site appears once
			// as "name=flag", using the first member found for it.
			if (currentMember.getSiteName() == null
					|| !dumpedSites.add(currentMember.getSiteName())) {
				// member does not belong to a site or the site of this member has already been
				// dumped
				continue;
			}
			siteConfiguration.append(currentMember.getSiteName()).append("=")
					.append(currentMember.isPrimeSite()).append("\n");
		}
		if (siteNames.size() != 0) {
			logger.info(siteConfiguration.toString());
		} else {
			logger.info("Current cluster configuration does not contain Sites");
		}
	}

	/**
	 * Receive confirmation from customer before performing modification
	 * 
	 * @return
	 */
	private boolean receiveConfirmation() {
		logger.warning("\nWARNING !!! If you don't apply this change consistently throughout "
				+ "the cluster you may end up with a \"split brain\"\n");
		logger.warning(CONFIRM_STRING);
		// Flush all the used handlers before waiting for input from customer
		for (Handler handler : logger.getHandlers()) {
			handler.flush();
		}
		Scanner scanner = new Scanner(System.in);
		// Repeats until a whitespace-delimited token equals y or n, ignoring case. Any other token
		// logs the hint and prompts again.
		while (true) {
			logger.warning(CONFIRM_STRING);
			String input = scanner.next();
			if (input.equalsIgnoreCase("y")) {
				return true;
			} else if (input.equalsIgnoreCase("n")) {
				return false;
			} else {
				logger.warning("Invalid option selected. Valid options are y/n.");
			}
		}
	}
}
