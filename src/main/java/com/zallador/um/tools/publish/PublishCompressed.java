package com.zallador.um.tools.publish;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nConsumeEventCompressWriter;
import com.zalvavio.nirvana.client.nConsumeEventFragmentWriter;
import com.zalvavio.nirvana.client.nFindResult;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

/***
 * Publish events to a store, using compression.
 */
@Deprecated
public class PublishCompressed implements UMToolInterface
{
	/** Realm name param */
	public static final String RNAME = "rname";

	/** Store name param */
	public static final String	STORE_NAME = "storename";

	/** The message param */
	public static final String MESSAGE = "message";
	
	/** How many messages to send */
	public static final String COUNT = "count";
	
	/** The size of message to generate param */
	public static final String SIZE = "size";
	
	/** The default amount of messages to publish */
	private final int DEFAULT_MESSAGE_COUNT = 1;
	
	/** The max size of a fragment */
	private final int MAX_FRAGMENT_SIZE = 200;
	
	// Logger instance
	private Logger logger;
	
	// The session we will use
	private nSession session;
	
	// The store to publish to
	private nAbstractChannel store;
	
	// How many messages to send + default value
	private int messageCount = DEFAULT_MESSAGE_COUNT;
	
	// Message to send, or null if message has to be generated
	private String message = null;
	
	// The size of the message
	private int messageSize = -1;
	
	// The start time
	private long start;
	
	
	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#execute()
	 */
	@Override
	public void execute() throws Exception
	{
		nConsumeEventFragmentWriter fragmentWriter = new nConsumeEventFragmentWriter(store, MAX_FRAGMENT_SIZE);
		nConsumeEventCompressWriter writer = new nConsumeEventCompressWriter(fragmentWriter);
		
		for(int i = 1; i <= messageCount; i++)
		{
			writer.publish(new nConsumeEvent("PublishCompressed" + i, message.getBytes()));
		}

		logger.fine(this.getToolName() + " has now executed");
		
	}//execute()
	
	
	/**
	 * main
	 * @param args
	 */
	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new PublishCompressed(), args, false);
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
		
		// Get the name of the store
		String storeName = arguments.remove(STORE_NAME);
		addOptionalArguments(arguments);
		
		nChannelAttributes cattr = new nChannelAttributes(storeName);
		
		// Find the channel or queue
		nFindResult[] results = session.find(new nChannelAttributes[]{ cattr });
		
		if(results[0].wasSuccessful())
		{
			store = results[0].isChannel() ? results[0].getChannel() : results[0].getQueue();
		}
		else
		{
			logger.severe("Failed to find channel or queue named " + storeName);
			throw results[0].getException();
		}
		
		// Get the message, or generate it
		message = (message == null ? UMToolCommon.generateMessage(messageSize) : message);
		
		// Start the clock
		start = System.currentTimeMillis();

		this.logger.fine("We have initialised " + this.getToolName() + " with: " + toolParam);

	}//initialise()


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#close()
	 */
	@Override
	public void close() throws Exception
	{
		// Print statistics
		UMToolCommon.printStatistics(messageCount, messageCount * messageSize, System.currentTimeMillis() - start, session);
		
		// Close our session
		nSessionFactory.close(session);

	}//close()


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolName()
	 */
	@Override
	public String getToolName()
	{
		return "PublishCompressed";
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
	 */
	@Override
	public String getToolDescription()
	{
		return this.getToolName() + " publishes events to a store, using compression.";
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
	 */
	@Override
	public String[] getToolExamples()
	{
		String[] examples = { this.getToolName() + " -rname=nsp://localhost:9000 -storename=mychannel -message=\"hello world\"" };
		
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
		String[] params = { RNAME, STORE_NAME };
		
		return params;
	}


	/* (non-Javadoc)
	 * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
	 */
	@Override
	public String[] getToolArgumentsOptional()
	{
		// Optional parameters
		String[] params = { MESSAGE, COUNT, SIZE };
				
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
			return "Connection URL to the realm where the store exists";
		}
		else if(parameterName.equals(STORE_NAME))
		{
			return "Name of the store or queue on the Universal Messaging Realm";
		}
		else if(parameterName.equals(MESSAGE))
		{
			return "Message to send. Put the message in quotes if it contains spaces. You can't use -" + SIZE + " along with -" + MESSAGE;
		}
		else if(parameterName.equals(SIZE))
		{
			return "Size in bytes of the message to send. Message will be generated. You can't use -" + MESSAGE + " along with -" + SIZE;
		}
		else if(parameterName.equals(COUNT))
		{
			return "How many times to send the event. Default " + Integer.toString(DEFAULT_MESSAGE_COUNT);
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
		else if(parameterName.equalsIgnoreCase(STORE_NAME))
		{
			return STORE_NAME;
		}
		else if(parameterName.equalsIgnoreCase(MESSAGE))
		{
			return MESSAGE;
		}
		else if(parameterName.equalsIgnoreCase(SIZE))
		{
			return SIZE;
		}
		else if(parameterName.equalsIgnoreCase(COUNT))
		{
			return COUNT;
		}
		else
		{
			return parameterName;
		}
	}
	
	
	/***
	 * Parse the optional arguments and validate.
	 * @param arguments
	 * @throws NumberFormatException
	 * @throws nUMToolMustTerminateException Invalid parameter
	 */
	private void addOptionalArguments(Map<String, String> arguments) throws nUMToolMustTerminateException
	{
		// Some validation
		if(arguments.containsKey(MESSAGE) && arguments.containsKey(SIZE))
		{
			logger.fine("Both -" + MESSAGE + " and -" + SIZE + " given, please use only one.");
			UMToolCommon.exit(32);
		}
		else if(arguments.containsKey(MESSAGE) == false && arguments.containsKey(SIZE) == false)
		{
			logger.fine("Please specify either -" + MESSAGE + " or -" + SIZE);
			UMToolCommon.exit(ErrorCodes.NotEnoughParametersSupplied);
		}
		
		// Otherwise, apply the optional parameters to the member attributes
		for(Map.Entry<String, String> argument:arguments.entrySet())
		{
			String key = argument.getKey();
			
			if(key.equalsIgnoreCase(COUNT))
			{
				messageCount = Integer.parseInt(argument.getValue());
				
				if(messageCount < 1)
				{
					logger.severe("Amount of messages to send should be at least 1");
					UMToolCommon.exit(ErrorCodes.IllegalArgument);
				}
			}
			else if(key.equalsIgnoreCase(MESSAGE))
			{
				message = argument.getValue();
				messageSize = message.getBytes().length;
			}
			else if(key.equalsIgnoreCase(SIZE))
			{
				messageSize = Integer.parseInt(argument.getValue());
				
				if(messageSize < 1)
				{
					logger.severe("Size of message should be at least 1");
					UMToolCommon.exit(ErrorCodes.IllegalArgument);
				}
			}
			else
			{
				// Invalid parameter
				int errorCode = ErrorCodes.InvalidArgumentKeyword;
				logger.severe(ErrorCodes.getErrorContext(errorCode, key));
				UMToolCommon.exit(errorCode);
			}
			
		}//for
	}//addOptionalArguments()
	

}//PublishCompressed
