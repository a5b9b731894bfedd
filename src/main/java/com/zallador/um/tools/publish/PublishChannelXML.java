package com.zallador.um.tools.publish;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/***
 * Publish an xml document to a Universal Messaging channel.
 */
@Deprecated
public class PublishChannelXML implements UMToolInterface
{
	/** Realm name param */
	public static final String RNAME = "rname";

	/** Channel name param */
	public static final String	CHANNEL_NAME = "channelname";
	
	/** File path param */
	public static final String FILE = "file";

	// Logger instance
	private Logger logger;
	
	// The session we will use
	private nSession session;
	
	// The channel to publish to
	private nChannel channel;

	// The document to publish
	private Document doc;

	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#execute()
	 */
	@Override
	public void execute() throws Exception
	{
		// Publish the event
		nConsumeEvent ce = new nConsumeEvent("XMLDOC", doc);
		channel.publish(ce);
			
		logger.fine(this.getToolName() + " has now executed");
		
	}//execute()
	
	
	/**
	 * main
	 * @param args
	 */
	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new PublishChannelXML(), args, false);
	}//main()


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
	 */
	@Override
	public void initialise(Map<String, String> arguments, Logger logger) throws Exception
	{
		this.logger = logger;
		String toolParam = arguments.toString();
		
		// Must remove the rname and create a session
		this.session = UMToolCommon.createSession(arguments.remove(RNAME));
		
		// Get the name of the channel
		String channelName = arguments.remove(CHANNEL_NAME);
		nChannelAttributes cattr = new nChannelAttributes(channelName);
		channel = session.findChannel(cattr);
		
		String filename = arguments.remove(FILE);
		
		// If we have anything left over it may be due to a typo, and we do not want to publish the wrong message!
		if(arguments.isEmpty() == false)
		{
			int errorCode = ErrorCodes.InvalidArgumentKeyword;
			
			for(Map.Entry<String, String> argument:arguments.entrySet())
			{
				logger.fine(ErrorCodes.getErrorContext(errorCode, argument.getKey()));
			}
			
			UMToolCommon.exit(errorCode);
		}

		// Create a FileInputStream to read from file
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(filename);
		}
		catch(FileNotFoundException fnfe)
		{
			logger.severe("Document \"" + filename + "\" does not exist.");
			UMToolCommon.exit(ErrorCodes.FileNotFound);
		}

		// Parse document from file
		DOMParser parser = new DOMParser();

		// Do not resolve external entities or external DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		try
		{
			parser.parse(new InputSource(fis));
		}
		catch(Exception exp)
		{
			logger.severe("Failed to parse document - " + exp.toString());
			UMToolCommon.exit(255);
		}
		
		// Get the document
		doc = parser.getDocument();
	
		this.logger.fine("We have initialised " + this.getToolName() + " with: " + toolParam);

	}//initialise()


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#close()
	 */
	@Override
	public void close() throws Exception
	{
		// Close our session
		nSessionFactory.close(session);

	}//close()


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolName()
	 */
	@Override
	public String getToolName()
	{
		return "PublishChannelXML";
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
	 */
	@Override
	public String getToolDescription()
	{
		return this.getToolName() + " publishes an xml document to a Universal Messaging channel.";
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
	 */
	@Override
	public String[] getToolExamples()
	{
		String[] examples = { this.getToolName() + " -rname=nsp://localhost:9000 -channelname=mychannel -file=C:\\myDoc.xml" };
		
		return examples;
	}//getToolExamples()


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolCategory()
	 */
	@Override
	public String getToolCategory()
	{
		return "4. Publish tools";
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
	 */
	@Override
	public String[] getToolArgumentsRequired()
	{
		String[] params = { RNAME, CHANNEL_NAME, FILE };
		
		return params;
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
	 */
	@Override
	public String[] getToolArgumentsOptional()
	{
		// Optional parameters
		String[] params = { };
				
		return params;
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
	 */
	@Override
	public String getParameterDescription(String parameterName)
	{
		if(parameterName.equals(RNAME))
		{
			return "Connection URL to the realm where the channel exists";
		}
		else if(parameterName.equals(CHANNEL_NAME))
		{
			return "Name of the channel on the Universal Messaging Realm";
		}
		else if(parameterName.equals(FILE))
		{
			return "File path of the XML document to send";
		}
		else
		{
			return "Unknown Parameter";
		}
		
	}//getParameterDescription()


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
	 */
	@Override
	public String getNormalisedParameter(String parameterName)
	{
		if(parameterName.equalsIgnoreCase(RNAME))
		{
			return RNAME;
		}
		else if(parameterName.equalsIgnoreCase(CHANNEL_NAME))
		{
			return CHANNEL_NAME;
		}
		else if(parameterName.equalsIgnoreCase(FILE))
		{
			return FILE;
		}
		else
		{
			return parameterName;
		}
	}

}//PublishChannelXML
