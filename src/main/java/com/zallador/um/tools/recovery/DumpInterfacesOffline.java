/*
 * Lists the interfaces stored in the adapters.nst file of an offline realm without changing it.
 * initialise takes only the data directory and rejects any other key. execute loads the list
 * through the InterfaceRecoveryTool helper and logs each entry's name, adapter, port and protocol
 * at info level.
 */
package com.zallador.um.tools.recovery;

import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DumpInterfacesOffline extends InterfaceRecoveryTool implements UMToolInterface
{
	private String dirName;
	Logger logger;

	@Override
	public void execute() throws Exception	
	{
		// Read only: unlike the add and delete tools, this writes no backup and no audit entry.
		List<nDriverStatus> interfaceList = loadAdaptersFile(dirName, "adapters.nst");

		// Each entry is preceded by a dashed separator line, and an empty list logs only the final
		// message.
		for (nDriverStatus i : interfaceList) {
			logger.info("----------------------------------------------------");
			logger.info("Interface Name: "  + i.getConfig().getName());
			logger.info("Interface Adapter: "  + i.getConfig().getAdapter());
			logger.info("Interface Port: "  + i.getConfig().getPort());
			logger.info("Interface Protocol: "  + i.getConfig().getProtocolIdentifier());
		}

		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new DumpInterfacesOffline(), args, false);
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception
	{
		this.logger = logger;
		String args = optArgs.toString();
		dirName = optArgs.remove("dirname");
		// dirname is the only accepted key, so anything left after its removal is rejected as an
		// invalid keyword.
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
		return "DumpInterfacesOffline";
	}

	public String getToolDescription()
	{
		return getToolName() + " dumps the list of interfaces for a specified offline realm";
	}

	public String[] getToolExamples()
	{
		return new String[] {getToolName() + " -dirname=~/realmDirectories/realm0/data/"};
	}

	public String getToolCategory()
	{
		return "9. Recovery";
	}

	public String[] getToolArgumentsRequired()
	{
		return new String[] {"dirname"};
	}

	public String[] getToolArgumentsOptional()
	{
		return new String[] {};
	}

	public String getParameterDescription(String param)
	{
		if (param.equals("dirname"))
			return "Data directory of the realm to dump interfaces for.";

		return "Unknown Parameter";
	}

	public String getNormalisedParameter(String param)
	{
		if (param.equalsIgnoreCase("dirname"))
			return "dirname";
		return param;
	}
}
