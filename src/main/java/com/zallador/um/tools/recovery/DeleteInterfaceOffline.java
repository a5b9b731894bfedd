/*
 * Removes one named interface from the adapters.nst file of an offline realm. initialise takes the
 * data directory and interface name and rejects any other argument. execute loads the list, saves
 * a timestamped backup of it unchanged, looks up the named entry, removes it, logs an audit entry,
 * and writes the shortened list back over adapters.nst.
 */
package com.zallador.um.tools.recovery;

import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DeleteInterfaceOffline extends InterfaceRecoveryTool implements UMToolInterface
{
	private String dirName;
	private String interfaceName;
	Logger logger;

	@Override
	public void execute() throws Exception	
	{
		List<nDriverStatus> interfaceList = loadAdaptersFile(dirName, "adapters.nst");

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		// The backup is written before removal, so the pre-change list is kept alongside the
		// edited file.
		saveAdaptersFile(dirName, "adapters.nst" + "_BACKUP_BEFORE_MODIFICATION_" + df.format(new Date()), interfaceList);
		
		// Lookup is delegated to InterfaceRecoveryTool.findInterface.
		nDriverStatus interfaceToRemove = findInterface(interfaceList, interfaceName);
		// List.remove(Object) drops the first element equal to the entry found.
		interfaceList.remove(interfaceToRemove);
		auditLogEntry(dirName, getToolName(), "Interface removed from adapters.nst -> " + interfaceToRemove.toString(), 6, 6);
		// The audit entry above is written before adapters.nst is overwritten.
		saveAdaptersFile(dirName, "adapters.nst", interfaceList);

		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new DeleteInterfaceOffline(), args, false);
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception
	{
		this.logger = logger;
		String args = optArgs.toString();
		dirName = optArgs.remove("dirname");
		interfaceName = optArgs.remove("interface");

		// Both known keys have already been removed, so any key left in the map is unrecognised.
		if (!optArgs.isEmpty()) {
			logger.severe(ErrorCodes.getDescription(ErrorCodes.InvalidArgumentKeyword));
			UMToolCommon.exit(ErrorCodes.InvalidArgumentKeyword);
		}

		this.logger.fine("We have initialised " + getToolName() + " with: " + args);		
	}

	public void close() throws Exception 
	{
	}

	public String getToolName()
	{
		return "DeleteInterfaceOffline";
	}

	public String getToolDescription()
	{
		return getToolName() + " removes an interface from an offline realm using config data";
	}

	public String[] getToolExamples()
	{
		return new String[] {getToolName() + " -dirname=~/realmDirectories/realm0/data/ -interface=nhp0"};
	}

	public String getToolCategory()
	{
		return "9. Recovery";
	}

	public String[] getToolArgumentsRequired()
	{
		return new String[] {"dirname", "interface"};
	}

	public String[] getToolArgumentsOptional()
	{
		return new String[] {};
	}

	public String getParameterDescription(String param)
	{
		if (param.equals("dirname"))
			return "Data directory of the realm to dump interfaces for.";
		if (param.equals("interface"))
			return "Name of the interface to be removed.";

		return "Unknown Parameter";
	}

	public String getNormalisedParameter(String param)
	{
		if (param.equalsIgnoreCase("dirname"))
			return "dirname";
		if (param.equalsIgnoreCase("interface"))
			return "interface";

		return param;
	}
}
