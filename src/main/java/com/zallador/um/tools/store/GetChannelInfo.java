package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import org.json.JSONException;

/**
 * This tool will output the attributes and storage properties of a channel
 * in the realm specified in the rname parameter.
 */
public class GetChannelInfo implements UMToolInterface 
{
	/** The realm to send the GetChannelInfo request to */
	public static final String RNAME = "rname";
	
	/** The channel to send the GetChannelInfo request to */
	public static final String CNAME = "cname";
	
	/** The format of the output (plaintext/json/xml)*/
	public static final String FORMAT = "format";
	
	Logger logger;
	nSession session;
	String channelName;
	OutputFormat outputFormat;
	
	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#execute()
	 */
	@Override
	public void execute() throws Exception 
	{		
		nChannel channel = session.findChannel(new nChannelAttributes(channelName));
		
		ToolOutputBuilder stringBuilder = new ToolOutputBuilder(
			new GetChannelInfoOutput(channel.getChannelAttributes())
		);
		
		try
		{
			logger.info(stringBuilder.buildOutputString(outputFormat));
		}
		catch (JAXBException | JSONException e)
		{
			int errorCode = ErrorCodes.getErrorType(e);
			logger.severe(ErrorCodes.getDescription(errorCode));
			UMToolCommon.exit(errorCode);
		}
	}
	
	/**
	 * Execute the Get Channel Info tool.
	 * 
	 * @param args The arguments passed.
	 */
	public static void main(String[] args) 
	{
		GetChannelInfo tool = new GetChannelInfo();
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

		// Create the session
		session = UMToolCommon.createSession(commandLineParameters.remove(RNAME));
		
		// Get the channel name
		this.channelName = commandLineParameters.remove(CNAME);
		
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
				logger.severe(ErrorCodes.getErrorContext(errCode, FORMAT));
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
		nSessionFactory.close(session); 
	}

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolName()
	 */
	@Override
	public String getToolName()
	{
		return "GetChannelInfo";
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
	 */
	@Override
	public String getToolDescription()
	{
		String description =
			"Gets the attributes and storage properties of a specified channel in a specified realm";
		return description;
	}

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
	 */
	@Override
	public String[] getToolExamples() 
	{
		String [] examples = {
			this.getToolName() + " -rname=nsp://localhost:9000 -cname=channel0 -format=plaintext"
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
		String[] parameters = {RNAME, CNAME};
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
		else if (parameter.equalsIgnoreCase(CNAME))
		{
			return CNAME;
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
			return "URL of the session to which the channel will be connected";
		if (parameter.equals(CNAME))
			return "Name of the channel to return info for";
		if (parameter.equals(FORMAT))
			return "Format to print output in (plaintext/xml/json)";
		return "Unknown Parameter";
	}

}
