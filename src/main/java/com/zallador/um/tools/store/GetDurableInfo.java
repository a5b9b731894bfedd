package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This tool will output the attributes of a durable on a channel in a realm.
 */
public class GetDurableInfo implements UMToolInterface 
{
	/** The realm to send the GetDurableInfo request to */
	public static final String RNAME = "rname";
	
	/** Channel containing the Durable */
	public static final String CHANNEL_NAME = "channelname";

	/** Name of the Durable to return info for */
	public static final String DURABLE_NAME = "durablename";
	
	/** The format of the output (plaintext/json/xml)*/
	public static final String FORMAT = "format";
	
	private Logger logger;
	private String channelName;
	private String durableName;
	private OutputFormat outputFormat;
	private nRealmNode realmNode;
	
	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#execute()
	 */
	@Override
	public void execute() throws Exception 
	{		
		nTopicNode topicNode = (nTopicNode) realmNode.findNode(channelName);
		nDurableNode durableNode = topicNode.getDurable(durableName);
		// Wait for the realm node to pick up an update before reading the durable
		Thread.sleep(realmNode.getUpdateInterval() + 1000L);
		
		ToolOutputBuilder stringBuilder = new ToolOutputBuilder(
			new GetDurableInfoOutput(durableNode)
		);
		
		String toolOutput = stringBuilder.buildOutputString(outputFormat);
		this.logger.info(toolOutput);
	}

	/**
	 * Execute the Get Durable Info tool.
	 * 
	 * @param args The arguments passed.
	 */
	public static void main(String[] args) 
	{
		GetDurableInfo tool = new GetDurableInfo();
		UMToolCommon.executeTool(tool, args, false);
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
	 */
	@Override
	public void initialise(Map<String, String> commandLineParameters, Logger logger) throws Exception 
	{		
		//Initialize the logger
		this.logger = logger;
		
		// Keep the arguments for logging
		String parameters = commandLineParameters.toString();
		
		// Create the realm node
		this.realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(commandLineParameters.remove(RNAME)));

		// Get the channel name
		this.channelName = commandLineParameters.remove(CHANNEL_NAME);
		
		// Get the durable name
		this.durableName = commandLineParameters.remove(GetDurableInfo.DURABLE_NAME);
		
		//Check if a format was supplied
		String toolFormat = commandLineParameters.remove(FORMAT);
		if (toolFormat != null)
		{
			try 
			{								
				this.outputFormat = OutputFormat.valueOf(toolFormat.toUpperCase());
			}
			//Exit if an illegal format was supplied
			catch (IllegalArgumentException iae)
			{
				int errCode = ErrorCodes.IllegalArgument;
				logger.log(Level.SEVERE, ErrorCodes.getErrorContext(errCode, FORMAT), iae);
				UMToolCommon.exit(errCode);
			}
		}
		else		
		{
			//Default is plain text
			this.outputFormat = OutputFormat.PLAINTEXT;
		}
				
		// Exit if more parameters than we expected.
		if (!commandLineParameters.isEmpty())
		{
			int errCode = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getDescription(errCode));
			UMToolCommon.exit(errCode);
		}
		
		// Log the parameters used.
		this.logger.fine("We have initialised " + this.getToolName() + " with: " + parameters);
	}

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#close()
	 */
	@Override
	public void close() throws Exception 
	{
		this.realmNode.close();
	}

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolName()
	 */
	@Override
	public String getToolName()
	{
		return "GetDurableInfo";
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
	 */
	@Override
	public String getToolDescription()
	{
		return (this.getToolName() + " Gets the attributes of a specific Durable in a specific channel.");
	}

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
	 */
	@Override
	public String[] getToolExamples() 
	{
		String [] examples = {
			this.getToolName() + " -rname=nsp://localhost:9000 -channelname=channel0 -durablename=durable0 -format=plaintext"
		};
		return examples;
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolCategory()
	 */
	@Override
	public String getToolCategory() 
	{
		String storeTools = "1. Store tools";
		return storeTools;
	}

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
	 */
	@Override
	public String[] getToolArgumentsRequired() 
	{
		String[] parameters = {RNAME, CHANNEL_NAME, DURABLE_NAME};
		return parameters;
	}
	
	@Override
	public String[] getToolArgumentsOptional() 
	{
		String[] parameters = {FORMAT};
		return parameters;
	}

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
	 */
	@Override
	public String getNormalisedParameter(String parameter)
	{
		if (parameter.equalsIgnoreCase(RNAME))
		{
			return RNAME;
		}
		else if (parameter.equalsIgnoreCase(CHANNEL_NAME))
		{
			return CHANNEL_NAME;
		}
		else if (parameter.equalsIgnoreCase(DURABLE_NAME))
		{
			return DURABLE_NAME;
		}
		else if (parameter.equalsIgnoreCase(FORMAT))
		{
			return FORMAT;
		}
		else
		{
			return parameter;
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
	 */
	@Override
	public String getParameterDescription(String parameter) 
	{
		if (parameter.equals(RNAME))
			return "URL of the session to list the details of all the channels within.";
		if (parameter.equals(CHANNEL_NAME))
			return "Name of the channel from where to get the Durable.";
		if (parameter.equals(DURABLE_NAME))
			return "Name of the Durable to return info for.";
		if (parameter.equals(FORMAT))
			return "Format to print output in (plaintext/xml/json)";
		return "Unknown Parameter";
	}
}
