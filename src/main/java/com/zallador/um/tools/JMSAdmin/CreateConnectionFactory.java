/*
 * Command-line tool that creates a JMS connection factory and binds it under a chosen name in a
 * JNDI context reached through a realm URL. main hands a new instance to UMToolCommon.executeTool.
 * initialise takes the realm URL and factory name out of the argument map and keeps the rest.
 * execute then checks the name, opens an initial context, builds a factory of the requested type,
 * turns each remaining argument into a factory setting, binds the factory and closes the context.
 * The argument map is shared state consumed in order: getConnectionUrl removes the connection URL
 * before setOptionalModifications walks the map, which rejects any key it does not recognise. The
 * remaining methods answer the UMToolInterface queries for help text, examples and canonical
 * parameter spellings.
 */
package com.zallador.um.tools.JMSAdmin;

import static com.zallador.um.tools.JMSAdmin.enums.ConnectionFactoryFields.*;
import static com.zallador.um.tools.JMSAdmin.enums.FactoryType.FACTORY_TYPE_DEFAULT;
import static com.zallador.um.tools.JMSAdmin.enums.FactoryType.FACTORY_TYPE_QUEUE;
import static com.zallador.um.tools.JMSAdmin.enums.FactoryType.FACTORY_TYPE_TOPIC;
import static com.zallador.um.tools.JMSAdmin.enums.FactoryType.FACTORY_TYPE_XA;

import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.QueueConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.TopicConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.XAConnectionFactoryImpl;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.JMSAdmin.enums.ConnectionFactoryFields;
import com.zallador.um.tools.JMSAdmin.enums.FactoryType;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.JMSAdminCommon;

import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;

/**
 * This tool is used to create JMS connection factories.
 */
public class CreateConnectionFactory implements UMToolInterface
{
	/**
	 * Shared "UMTool" logger; all diagnostics here, including the error context before each exit,
	 * go out at FINE level, so they only show when that level is enabled.
	 */
	private final static Logger logger = Logger.getLogger("UMTool");

	/**
	 * Stays null until initialise runs; nonEmptyFactoryNameArgsParsed treats null, an empty string
	 * and the literal text "null" alike as missing.
	 */
	private String factoryName = null;
	/**
	 * Value of the rname argument, used both to open the JNDI context and as the factory's
	 * connection URL when no connectionurl argument is given.
	 */
	private String realmUrl;
	/**
	 * The caller's argument map after rname and factoryname are removed; getConnectionUrl later
	 * removes the connection URL too, so by the time setOptionalModifications runs it holds only
	 * settings and the factory type.
	 */
	private Map<String, String> optArgs;
	/**
	 * Set only in execute; close checks it for null because it stays unset when execute is never
	 * reached or stops before the context is created.
	 */
	private Context context;

    /**
     * Create JMS connection factory with the specified parameters.
     * @param args
     */
	public static void main(String[] args)
	{
		// The third argument is passed through as false; its meaning lies with
		// UMToolCommon.executeTool.
		UMToolCommon.executeTool(new CreateConnectionFactory(), args, false);
	}

	/**
	 * Order matters: getFactoryType must run before setOptionalModifications, because it removes
	 * the connection URL from optArgs, and a connectionurl key left in the map would fall into the
	 * unknown-keyword branch and terminate the tool.
	 */
	public void execute() throws Exception
	{
		// Reaches the body only when a usable factory name was supplied; the check's failure path
		// goes through UMToolCommon.exit instead of returning false.
		if(nonEmptyFactoryNameArgsParsed())
		{
			// Uses the realm URL and the full remaining argument map, so the context is opened
			// before any argument is removed or applied to the factory.
			context = JMSAdminCommon.createInitialContext(realmUrl, optArgs);
			// Despite the variable name this holds the factory instance itself, already
			// constructed with its connection URL and of the class chosen by the factory type
			// argument.
			ConnectionFactoryImpl factoryType = getFactoryType();
			// Every setting is applied to the factory before binding, so the object stored under
			// the name already carries all the requested options.
			setOptionalModifications(factoryType, optArgs);
			// Binds under the supplied factory name in the context opened above; any naming error
			// thrown here propagates out of execute, and the context is not closed on that path.
			context.bind(factoryName, factoryType);
			// Closed here on success; close may later be called on the same context, since the
			// field is not cleared.
			context.close();
			logger.fine(getToolName() + " has now executed");
			
		}
	}

	/**
	 * A factoryName is mandatory when trying to create a factory
	 * @return
	 * @throws nUMToolMustTerminateException 
	 */
	private boolean nonEmptyFactoryNameArgsParsed() throws nUMToolMustTerminateException
	{
		// The text "null" is rejected as well, which covers a value that has become that string by
		// being printed or concatenated on its way into the argument map.
		if(factoryName == null || factoryName.equals("") || factoryName.equals("null"))
		{
			int errorCode = ErrorCodes.IllegalArgument;
			String message = ErrorCodes.getErrorContext(errorCode, FACTORY_NAME.toString());
			logger.fine(message + ". A factory name must be supplied if parsing the command argument.");
			// Reports IllegalArgument with the canonical factory-name key as context; the return
			// below is reached only if exit hands control back.
			UMToolCommon.exit(errorCode);
		}
		// The only value this method ever returns, so callers learn of a bad name through exit
		// rather than through false.
		return true;
	}

	/**
	 * The logger parameter shadows the static field, which is why the log line below names the
	 * class explicitly to reach the shared logger.
	 */
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception
	{
		// remove takes the entry out of the caller's own map, so the map stored below no longer
		// contains it and setOptionalModifications never sees it as an unknown key.
		realmUrl = optArgs.remove(RNAME.toString());
		// Removed for the same reason as the realm URL; when the key is absent this is null and
		// nonEmptyFactoryNameArgsParsed rejects it later.
		factoryName = optArgs.remove(FACTORY_NAME.toString());
		// Stores a reference, not a copy, so later removals in getConnectionUrl also change the
		// caller's map.
		this.optArgs = optArgs;
		CreateConnectionFactory.logger.fine("We have initialised " + getToolName() + " with: " + optArgs.toString());
	}

	public void close() throws Exception
	{
		// Guards the case where execute never created a context, for example when the factory name
		// was rejected.
		if(context != null)
		{
			context.close();
		}
	}

	public String getToolName()
	{
		return "CreateConnectionFactory";
	}

	public String getToolDescription()
	{
		return getToolName() + " creates a JMS connection factory with the specified server";
	}

	public String[] getToolExamples()
	{
		// Each entry pairs a command line with a tab-indented explanation on the following line:
		// the first uses rname alone, so the factory URL equals the server URL, while the second
		// overrides it with connectionurl.
		String[] examples = new String[] { 
				getToolName() + " -rname=" + "nsp://localhost:9000 -factoryname=factory0" + "\n\twill connect to Universal Messaging server at nsp://localhost:9000 " +
						"" + "and create a connection factory named 'factory0' which uses nsp://localhost:9000 connection url",
				getToolName() + " -rname=nsp://localhost:9000 -connectionurl=nsp://SomeFQDN:9000 -factoryname=factory0"
				+ "\n\twill connect to Universal Messaging server at nsp://localhost:9000 and create a connection factory named 'factory0' which uses " +
				"nsp://SomeFQDN:9000" + " connection url"
		};
		return examples;
	}

	public String getToolCategory()
	{
		return "8. JMS tools";
	}

	public String[] getToolArgumentsRequired()
	{
		// These two keys are the ones initialise removes from the map before the optional settings
		// are processed.
		return new String[] { RNAME.toString(), FACTORY_NAME.toString()};
	}

	public String[] getToolArgumentsOptional()
	{
		// Every key here except context factory, factory type and connection URL has a matching
		// setter branch in setOptionalModifications; factory type is only validated there, and the
		// connection URL is removed before it runs.
		return new String[] { FACTORY_TYPE.toString(), CONNECTION_URL.toString(), CONTEXT_FACTORY.toString(),
				AUTO_CREATE_RESOURCE.toString(), SYNC_TOPIC_ACKS.toString(),
				SYNC_QUEUE_ACKS.toString(), WRITE_HANDLER.toString(),
				ADAPTER_BUFFER.toString(), SYNC_NAMED_TOPIC_ACKS.toString(),
				PERMITTED_KEEP_ALIVES_MISSED.toString(), CONNECTION_TIMEOUT.toString(),
				USE_JMS_ENGINE.toString(), RECONNECT_INTERVAL.toString(),
				IMMEDIATE_RECONNECT.toString(), AUTO_RECONNECT_AFTER_ACL.toString(),
				THREAD_POOL_SIZE.toString(), REDELIVERED_SIZE.toString(),
				UN_ACKED_SIZE.toString(), USE_INFINITE_WINDOW_SIZE.toString(),
				WINDOW_SIZE.toString(), AUTO_ACK_COUNT.toString(),
				GLOBAL_STORE_CAPACITY.toString(), SYNC_TIME.toString(),
				SYNC_BATCH_SIZE.toString(), INITIAL_CONNECTION_RETRY_COUNT.toString(),
				SYNC_WRITES_TO_DISC.toString(), ENABLE_SINGLE_QUEUE_ACK.toString(),
				ENABLE_SINGLE_SHARED_DURABLE_ACK.toString(), ENABLE_SHARED_DURABLE.toString(),
				MAX_RECONNECT_ATTEMPTS.toString(), CONX_EXCEPTION_ON_RETRY_FAILURE.toString(),
				RETRY_COMMIT.toString(), RANDOM_RNAMES.toString(),
				ENABLE_MULTIPLEXED_CONNECTIONS.toString(),DTYPE.toString(), FOLLOW_THE_MASTER.toString()};
	}

	/**
	 * Matches the key with equalsConstant, whereas getNormalisedParameter and
	 * setOptionalModifications use the case-insensitive variant; a key matching no branch yields
	 * "Unknown Parameter".
	 */
	public String getParameterDescription(String key)
	{
		if(ConnectionFactoryFields.RNAME.equalsConstant(key))
		{
			return "The URL of the Universal Messaging server to create the connection factory on.\nThis will also be used as connection factory URL unless -connectionurl parameter is specified.";
		}
		else if(ConnectionFactoryFields.FACTORY_NAME.equalsConstant(key))
		{
			return "Name of the connection factory to create";
		}
		else if(ConnectionFactoryFields.FACTORY_TYPE.equalsConstant(key))
		{
			return "Connection factory type to be created. By default, it is ConnectionFactory if no parameter is passed.\n" +
					"Possible values are:\n" +
					"-factorytype=default (Creates a ConnectionFactory)\n" +
					"-factorytype=queue (Creates a QueueConnectionFactory)\n" +
					"-factorytype=topic (Creates a TopicConnectionFactory)\n" +
					"-factorytype=xa (Creates an XAConnectionFactory)\n";
		}
		else if(ConnectionFactoryFields.CONNECTION_URL.equalsConstant(key))
		{
			return "The URL the connection factory must use to connect to the JMS provider. \n" +
					"If not specified, the connection factory will use the URL specified via -rname parameter\n";
		}
		else if(ConnectionFactoryFields.CONTEXT_FACTORY.equalsConstant(key))
		{
			return "The name of the ContextFactory class to use (default: com.zalvavio.nirvana.nSpace.NirvanaContextFactory)";
		}
		else if(ConnectionFactoryFields.AUTO_CREATE_RESOURCE.equalsConstant(key))
		{
			return "If set will create resources on the server when performing a lookup on a queue or channel";
		}
		else if(ConnectionFactoryFields.SYNC_TOPIC_ACKS.equalsConstant(key))
		{
			return "Specifies for a specific connection whether the topic acknowledgements will be sent synchronously";
		}
		else if(ConnectionFactoryFields.SYNC_QUEUE_ACKS.equalsConstant(key))
		{
			return "Specifies for a specific connection whether the queue acknowledgements will be sent synchronously";
		}
		else if(ConnectionFactoryFields.WRITE_HANDLER.equalsConstant(key))
		{
			return "Specifies for a specific connection the write handler type to use. Ignored unless between 1-4";
		}
		else if(ConnectionFactoryFields.ADAPTER_BUFFER.equalsConstant(key))
		{
			return "Specifies for a specific connection the adapter send / receive buffer size. If the value is 0 or less it is ignored";
		}
		else if(ConnectionFactoryFields.SYNC_NAMED_TOPIC_ACKS.equalsConstant(key))
		{
			return "Specifies for a specific connection whether the durable topic acknowledgements will be sent synchronously";
		}
		else if(ConnectionFactoryFields.PERMITTED_KEEP_ALIVES_MISSED.equalsConstant(key))
		{
			return "Set the number of keep server keep alives the client is allowed to miss before detecting a network issue and terminating the connection";
		}
		else if(ConnectionFactoryFields.CONNECTION_TIMEOUT.equalsConstant(key))
		{
			return "Set the timeout used for connection / reconnection to realms. If the connection fails to establish within this time-frame it will fail";
		}
		else if(ConnectionFactoryFields.USE_JMS_ENGINE.equalsConstant(key))
		{
			return "JMS engine ensures no events are available for topic replay unless durable subscriptions are being used. Non JMS engine fanout enables events to be stored even after events are delivered. Default is true";
		}
		else if(ConnectionFactoryFields.RECONNECT_INTERVAL.equalsConstant(key))
		{
			return "If a client is disconnected, and Immediate Reconnect is set to true, this value represents the interval between reconnect attempts";
		}
		else if(ConnectionFactoryFields.IMMEDIATE_RECONNECT.equalsConstant(key))
		{
			return "If a client is disconnected, this flag will indicate whether the client will immediately reconnect and attempt to reconnect as fast as possible," +
					" rather than rely on a back off period";
		}
		else if(ConnectionFactoryFields.AUTO_RECONNECT_AFTER_ACL.equalsConstant(key))
		{
			return "If a client is disconnected because of a security change, this flag will indicate whether the automatic session reconnection logic wil kick in";
		}
		else if(ConnectionFactoryFields.THREAD_POOL_SIZE.equalsConstant(key))
		{
			return "Gets the maximum number of threads used by the client for delivery of all messages to listeners";
		}
		else if(ConnectionFactoryFields.REDELIVERED_SIZE.equalsConstant(key))
		{
			return "Specifies the maximum number of messages that the client will keep reference to if they are marked as redelivered";
		}
		else if(ConnectionFactoryFields.UN_ACKED_SIZE.equalsConstant(key))
		{
			return "The client will keep a list of messages that have not been acknowledged. This value sets the maximum size of this list";
		}
		else if(ConnectionFactoryFields.USE_INFINITE_WINDOW_SIZE.equalsConstant(key))
		{
			return "When set to true, the consumer can consume as many events as required before committing";
		}
		else if(ConnectionFactoryFields.WINDOW_SIZE.equalsConstant(key))
		{
			return "When asynchronously consuming messages from the server, they will be delivered in batches (windows). This property sets the size of that window";
		}
		else if(ConnectionFactoryFields.AUTO_ACK_COUNT.equalsConstant(key))
		{
			return "With AUTO acknowledgement mode, in order to improve performance, the acknowledgement of messages can be batched so that not every message consumed results in communication with the server. This value determines how many events can be consumed before an acknowledgement is sent to the server";
		}
		else if(ConnectionFactoryFields.GLOBAL_STORE_CAPACITY.equalsConstant(key))
		{
			return "Each topic or queue store can have a maximum number of messages that can exist before no more messages are allowed to be published";
		}
		else if(ConnectionFactoryFields.SYNC_TIME.equalsConstant(key))
		{
			return "When file sync is set, you can buffer the sync calls into batches in order to prevent the underlying system from being overloaded during busy periods. This value specifies the maximum time in milliseconds between sync calls. The smaller the value, the more frequent the sync will be called on the physical file system";
		}
		else if(ConnectionFactoryFields.SYNC_BATCH_SIZE.equalsConstant(key))
		{
			return "When file sync is set, you can buffer the sync calls into batches in order to prevent the underlying system from being overloaded during busy periods. This value specifies the number of messages in each batch. The smaller the value, the more frequent the sync will be called on the physical file system";
		}
		else if(ConnectionFactoryFields.INITIAL_CONNECTION_RETRY_COUNT.equalsConstant(key))
		{
			return "When a connection is first established, the default number of connection attempts is 2. This allows this value to be overridden";
		}
		else if(ConnectionFactoryFields.SYNC_WRITES_TO_DISC.equalsConstant(key))
		{
			return "For each persistent message written to the server, perform a file system sync to ensure the OS has written the data";
		}
		else if(ConnectionFactoryFields.ENABLE_SINGLE_QUEUE_ACK.equalsConstant(key))
		{
			return "If enabled, message acknowledgements on a queue consumer will only acknowledge that specific message rather than all messages consumed prior to that message, on that queue";
		}
		else if(ConnectionFactoryFields.ENABLE_SINGLE_SHARED_DURABLE_ACK.equalsConstant(key))
		{
			return "If enabled, message acknowledgements on a shared durable consumer will only acknowledge that specific message rather than all messages consumed prior to that message, on that shared durable";
		}
		else if(ConnectionFactoryFields.ENABLE_SHARED_DURABLE.equalsConstant(key))
		{
			return "If enabled, durable subscriptions of the same name can exist on the same topic, and events will be distributed in a round robin fashion to each subscriber using that name (ie once and once only per durable name)";
		}
		else if(ConnectionFactoryFields.MAX_RECONNECT_ATTEMPTS.equalsConstant(key))
		{
			return "When getConxExceptionOnFailure() is enabled, this value is used to prevent the disconnection exceptions being thrown via the ExceptionListener on the JMS Connection. The default value is -1, which represents infinite retries";
		}
		else if(ConnectionFactoryFields.CONX_EXCEPTION_ON_RETRY_FAILURE.equalsConstant(key))
		{
			return "When enabled, any disconnections from the JMS Connection will not result in an Exception being generated through the ExceptionListener. An exception will only be thrown to the ExceptionListener when the getMaxReconAttempts() value is reached";
		}
		else if(ConnectionFactoryFields.RETRY_COMMIT.equalsConstant(key))
		{
			return "Determines whether the commit call to a transacted session will retry if any exceptions are detected, rather than simply throw an exception";
		}
		else if(ConnectionFactoryFields.RANDOM_RNAMES.equalsConstant(key))
		{
			return "Allows the list of RNAME urls to be randomised to provide simple load balancing across a list of servers";
		}
		else if(ConnectionFactoryFields.ENABLE_MULTIPLEXED_CONNECTIONS.equalsConstant(key))
		{
			return "Support the use of a shared physical connection by multiple sessions when the same topic or queue is used by multiple receivers";
		}
		else if(ConnectionFactoryFields.DTYPE.equalsConstant(key))
		{
			// The three codes listed here are the exact strings accepted by getDurableType.
			return "Type of the new Durable\n" + "N - Named\n"
					+ "S - Shared\n" + "SE - Serial";
		}
		else if(ConnectionFactoryFields.FOLLOW_THE_MASTER.equalsConstant(key))
		{
			return "if set connection being made will be redirected to Master node of the cluster";
		}
		// Fallback for any key not matched above, including null.
		return "Unknown Parameter";
	}

	/**
	 * Get NSP durable type from String
	 * 
	 * @param durableType
	 *            Type of durable
	 * @return NSP durable type
	 */
	private nDurableType getDurableType(String durableType) throws nUMToolMustTerminateException
	{
		// A switch on a String compares with equals, so matching is case sensitive: "se" does not
		// match "SE" and goes to the default branch, and a null value throws NullPointerException
		// before any case is tried.
		switch (durableType)
		{
			case "N" :
			{
				return nDurableType.Named;
			}
			case "S" :
			{
				return nDurableType.Shared;
			}
			case "SE" :
			{
				return nDurableType.Serial;
			}
			default :
			{
				// Error code 32 is reported with the rejected text as context, for example "X",
				// before the code is handed to exit.
				String message = ErrorCodes.getErrorContext(32, durableType);
				logger.fine(message);
				UMToolCommon.exit(32);
				// Named is returned only so the method compiles and still yields a value if exit
				// hands control back.
				return nDurableType.Named;
			}
		}
	}

	/**
	 * Maps any case variant of a known key to its canonical spelling, for example an upper-case
	 * spelling of the factory name key becomes FACTORY_NAME.toString(), so that initialise and
	 * getConnectionUrl can find values with exact map lookups.
	 */
	public String getNormalisedParameter(String parameter)
	{
		// Context factory has no branch here, so it is returned in whatever case the user typed.
		if(ConnectionFactoryFields.RNAME.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.RNAME.toString();
		}
		else if(ConnectionFactoryFields.FACTORY_NAME.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.FACTORY_NAME.toString();
		}
		else if(ConnectionFactoryFields.FACTORY_TYPE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.FACTORY_TYPE.toString();
		}
		else if(ConnectionFactoryFields.CONNECTION_URL.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.CONNECTION_URL.toString();
		}
		else if(ConnectionFactoryFields.AUTO_CREATE_RESOURCE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.AUTO_CREATE_RESOURCE.toString();
		}
		else if(ConnectionFactoryFields.SYNC_TOPIC_ACKS.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.SYNC_TOPIC_ACKS.toString();
		}
		else if(ConnectionFactoryFields.SYNC_QUEUE_ACKS.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.SYNC_QUEUE_ACKS.toString();
		}
		else if(ConnectionFactoryFields.WRITE_HANDLER.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.WRITE_HANDLER.toString();
		}
		else if(ConnectionFactoryFields.ADAPTER_BUFFER.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.ADAPTER_BUFFER.toString();
		}
		else if(ConnectionFactoryFields.SYNC_NAMED_TOPIC_ACKS.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.SYNC_NAMED_TOPIC_ACKS.toString();
		}
		else if(ConnectionFactoryFields.PERMITTED_KEEP_ALIVES_MISSED.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.PERMITTED_KEEP_ALIVES_MISSED.toString();
		}
		else if(ConnectionFactoryFields.CONNECTION_TIMEOUT.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.CONNECTION_TIMEOUT.toString();
		}
		else if(ConnectionFactoryFields.USE_JMS_ENGINE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.USE_JMS_ENGINE.toString();
		}
		else if(ConnectionFactoryFields.RECONNECT_INTERVAL.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.RECONNECT_INTERVAL.toString();
		}
		else if(ConnectionFactoryFields.IMMEDIATE_RECONNECT.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.IMMEDIATE_RECONNECT.toString();
		}
		else if(ConnectionFactoryFields.AUTO_RECONNECT_AFTER_ACL.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.AUTO_RECONNECT_AFTER_ACL.toString();
		}
		else if(ConnectionFactoryFields.THREAD_POOL_SIZE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.THREAD_POOL_SIZE.toString();
		}
		else if(ConnectionFactoryFields.REDELIVERED_SIZE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.REDELIVERED_SIZE.toString();
		}
		else if(ConnectionFactoryFields.UN_ACKED_SIZE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.UN_ACKED_SIZE.toString();
		}
		else if(ConnectionFactoryFields.USE_INFINITE_WINDOW_SIZE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.USE_INFINITE_WINDOW_SIZE.toString();
		}
		else if(ConnectionFactoryFields.WINDOW_SIZE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.WINDOW_SIZE.toString();
		}
		else if(ConnectionFactoryFields.AUTO_ACK_COUNT.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.AUTO_ACK_COUNT.toString();
		}
		else if(ConnectionFactoryFields.GLOBAL_STORE_CAPACITY.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.GLOBAL_STORE_CAPACITY.toString();
		}
		else if(ConnectionFactoryFields.SYNC_TIME.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.SYNC_TIME.toString();
		}
		else if(ConnectionFactoryFields.SYNC_BATCH_SIZE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.SYNC_BATCH_SIZE.toString();
		}
		else if(ConnectionFactoryFields.INITIAL_CONNECTION_RETRY_COUNT.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.INITIAL_CONNECTION_RETRY_COUNT.toString();
		}
		else if(ConnectionFactoryFields.SYNC_WRITES_TO_DISC.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.SYNC_WRITES_TO_DISC.toString();
		}
		else if(ConnectionFactoryFields.ENABLE_SINGLE_QUEUE_ACK.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.ENABLE_SINGLE_QUEUE_ACK.toString();
		}
		else if(ConnectionFactoryFields.ENABLE_SINGLE_SHARED_DURABLE_ACK.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.ENABLE_SINGLE_SHARED_DURABLE_ACK.toString();
		}
		else if(ConnectionFactoryFields.ENABLE_SHARED_DURABLE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.ENABLE_SHARED_DURABLE.toString();
		}
		else if(ConnectionFactoryFields.MAX_RECONNECT_ATTEMPTS.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.MAX_RECONNECT_ATTEMPTS.toString();
		}
		else if(ConnectionFactoryFields.CONX_EXCEPTION_ON_RETRY_FAILURE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.CONX_EXCEPTION_ON_RETRY_FAILURE.toString();
		}
		else if(ConnectionFactoryFields.RETRY_COMMIT.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.RETRY_COMMIT.toString();
		}
		else if(ConnectionFactoryFields.RANDOM_RNAMES.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.RANDOM_RNAMES.toString();
		}
		else if(ConnectionFactoryFields.ENABLE_MULTIPLEXED_CONNECTIONS.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.ENABLE_MULTIPLEXED_CONNECTIONS.toString();
		}
		else if(ConnectionFactoryFields.DTYPE.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.DTYPE.toString();
		}
		else if(ConnectionFactoryFields.FOLLOW_THE_MASTER.equalsConstantIgnoreCase(parameter))
		{
			return ConnectionFactoryFields.FOLLOW_THE_MASTER.toString();
		}

		// Unknown keys come back unchanged, leaving them for setOptionalModifications to report as
		// invalid.
		return parameter;

	}

    /**
     * Apply the optional arguments to the factory; an unknown argument terminates the tool.
     * @param factory
     * @param optionalArgs
     * @throws nUMToolMustTerminateException
     */
	private void setOptionalModifications(ConnectionFactoryImpl factory, Map<String, String> optionalArgs) throws nUMToolMustTerminateException
	{
		// Each entry is handled independently in the map's iteration order; when two entries touch
		// the same setting, such as a shared durable flag and an explicit durable type, the one
		// visited later wins.
		for (Map.Entry<String, String> optional : optionalArgs.entrySet())
		{
			// Keys are matched case-insensitively below, so the branches accept any case variant
			// even if a key was never normalised.
			String key = optional.getKey();
			
			if(ConnectionFactoryFields.AUTO_CREATE_RESOURCE.equalsConstantIgnoreCase(key))
			{
				// Boolean.parseBoolean returns true only for "true" in any case; any other text,
				// such as "yes" or "1", silently sets false.
				factory.setAutoCreateResource(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.SYNC_TOPIC_ACKS.equalsConstantIgnoreCase(key))
			{
				factory.setSyncTopicAcks(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.SYNC_QUEUE_ACKS.equalsConstantIgnoreCase(key))
			{
				factory.setSyncQueueAcks(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.WRITE_HANDLER.equalsConstantIgnoreCase(key))
			{
				// Integer.parseInt throws NumberFormatException on non-numeric text such as
				// "four"; the exception is not caught here and leaves execute before the factory
				// is bound.
				factory.setWriteHandler(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.ADAPTER_BUFFER.equalsConstantIgnoreCase(key))
			{
				factory.setAdapterBuffer(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.SYNC_NAMED_TOPIC_ACKS.equalsConstantIgnoreCase(key))
			{
				factory.setSyncNamedTopicAcks(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.PERMITTED_KEEP_ALIVES_MISSED.equalsConstantIgnoreCase(key))
			{
				factory.setKeepAlivesMissed(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.CONNECTION_TIMEOUT.equalsConstantIgnoreCase(key))
			{
				factory.setConnectionTimeout(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.USE_JMS_ENGINE.equalsConstantIgnoreCase(key))
			{
				factory.setUseJMSEngine(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.RECONNECT_INTERVAL.equalsConstantIgnoreCase(key))
			{
				factory.setReconnectInterval(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.IMMEDIATE_RECONNECT.equalsConstantIgnoreCase(key))
			{
				factory.setImmediateReconnect(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.AUTO_RECONNECT_AFTER_ACL.equalsConstantIgnoreCase(key))
			{
				factory.setAutoReconnectAfterACL(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.THREAD_POOL_SIZE.equalsConstantIgnoreCase(key))
			{
				factory.setMessageThreadPoolSize(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.REDELIVERED_SIZE.equalsConstantIgnoreCase(key))
			{
				factory.setMaxRedelivery(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.UN_ACKED_SIZE.equalsConstantIgnoreCase(key))
			{
				factory.setMaxUnackedSize(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.USE_INFINITE_WINDOW_SIZE.equalsConstantIgnoreCase(key))
			{
				factory.setIsInfiniteWindow(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.WINDOW_SIZE.equalsConstantIgnoreCase(key))
			{
				factory.setQueueWindowSize(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.AUTO_ACK_COUNT.equalsConstantIgnoreCase(key))
			{
				factory.setAutoAckCount(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.GLOBAL_STORE_CAPACITY.equalsConstantIgnoreCase(key))
			{
				factory.setGlobalStoreCapacity(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.SYNC_TIME.equalsConstantIgnoreCase(key))
			{
				factory.setSyncTime(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.SYNC_BATCH_SIZE.equalsConstantIgnoreCase(key))
			{
				factory.setSyncBatchSize(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.INITIAL_CONNECTION_RETRY_COUNT.equalsConstantIgnoreCase(key))
			{
				factory.setInitialConnectionRetry(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.SYNC_WRITES_TO_DISC.equalsConstantIgnoreCase(key))
			{
				factory.setSyncWrites(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.ENABLE_SINGLE_QUEUE_ACK.equalsConstantIgnoreCase(key))
			{
				factory.setEnableSingleQueueAck(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.ENABLE_SINGLE_SHARED_DURABLE_ACK.equalsConstantIgnoreCase(key))
			{
				factory.setEnableSingleSharedDurableAck(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.ENABLE_SHARED_DURABLE.equalsConstantIgnoreCase(key))
			{
				// Only a true value changes anything: it sets the durable type to Shared, while
				// false leaves the current durable type as it was.
				if(Boolean.parseBoolean(optional.getValue())) factory.setDurableType(nDurableType.Shared);
			}
			else if(ConnectionFactoryFields.MAX_RECONNECT_ATTEMPTS.equalsConstantIgnoreCase(key))
			{
				factory.setMaxReconAttempts(Integer.parseInt(optional.getValue()));
			}
			else if(ConnectionFactoryFields.CONX_EXCEPTION_ON_RETRY_FAILURE.equalsConstantIgnoreCase(key))
			{
				factory.setConxExceptionOnFailure(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.RETRY_COMMIT.equalsConstantIgnoreCase(key))
			{
				factory.setRetryCommit(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.RANDOM_RNAMES.equalsConstantIgnoreCase(key))
			{
				factory.setRandomiseRNames(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.ENABLE_MULTIPLEXED_CONNECTIONS.equalsConstantIgnoreCase(key))
			{
				factory.setEnableMultiplexedConnections(Boolean.parseBoolean(optional.getValue()));
			}
			else if(ConnectionFactoryFields.DTYPE.equalsConstantIgnoreCase(key))
			{
				// A code other than N, S or SE makes getDurableType exit with error 32, so a bad
				// code stops the tool before binding.
				factory.setDurableType(getDurableType(optional.getValue()));
			}
			else if(ConnectionFactoryFields.FACTORY_TYPE.equalsConstantIgnoreCase(key))
			{
				//handled by getFactoryType
				String factoryTypeName = optionalArgs.get(ConnectionFactoryFields.FACTORY_TYPE.toString());
				// The value is looked up by canonical key rather than taken from this entry, so it
				// matches what getFactoryTypeString saw when the factory was built.
				if(noMatchingFactoryType(factoryTypeName))
				{
					// An unrecognised type is only logged and processing continues, so the default
					// connection factory built earlier is the one that gets bound.
					logger.fine(getIncorrectFactoryTypeMessage(factoryTypeName));
				}
			}
			else if(ConnectionFactoryFields.FOLLOW_THE_MASTER.equalsConstantIgnoreCase(key))
			{
				factory.setFollowMaster(Boolean.parseBoolean(optional.getValue()));
			}
			else
			{
				// Any key matched by no branch, such as a misspelled setting, ends up here, so a
				// typo stops the tool instead of being ignored.
				int errorCode = ErrorCodes.InvalidArgumentKeyword;
				logger.fine(ErrorCodes.getErrorContext(errorCode, key));
				UMToolCommon.exit(errorCode);
			}
		}
	}

	private boolean noMatchingFactoryType(String factoryTypeName)
	{
		// Resolved with the same case-insensitive lookup as getFactoryType, so both agree on which
		// text counts as a known type.
		FactoryType factoryType = FactoryType.getConstantTypeIgnoreCase(factoryTypeName);		
		// Each of the four known constants returns false; true comes only from a constant outside
		// those four.
		switch (factoryType)
		{
		case FACTORY_TYPE_DEFAULT:
			return false;
		case FACTORY_TYPE_QUEUE:
			return false;
		case FACTORY_TYPE_TOPIC:
			return false;
		case FACTORY_TYPE_XA:
			return false;
		default:
			return true;
		}
	}

	private String getIncorrectFactoryTypeMessage(String factoryTypeName)
	{
		// Lists the four known type names joined with ", " and upper-cased, for example "[DEFAULT,
		// QUEUE, TOPIC, XA]" if toString returned the lower-case option names.
		String errorMessage = "None of the following matching factory types detected: ["
		+String.join(", ", FACTORY_TYPE_DEFAULT.toString(), FACTORY_TYPE_QUEUE.toString(), FACTORY_TYPE_TOPIC.toString(), FACTORY_TYPE_XA.toString()).toUpperCase()
		+"]. Following factory type parsed: ["+factoryTypeName+"]. Creating default connection factory.";
		return errorMessage;
	}
	
	/**
	 * Create factory of specific type
	 * @return
	 */
	private ConnectionFactoryImpl getFactoryType() 
	{
		//the factory type stays in optArgs so that setOptionalModifications can validate it
		String connectionUrl = getConnectionUrl();
		// A plain get, not remove, so the factory-type entry is still present for
		// setOptionalModifications to validate.
		String factoryTypeString = getFactoryTypeString();

		// Matched ignoring case, so "Queue" and "queue" choose the same class.
		FactoryType factoryType = FactoryType.getConstantTypeIgnoreCase(factoryTypeString);
		switch (factoryType) 
		{
		// Queue, topic and XA values each build their specific subclass with the same connection
		// URL.
		case FACTORY_TYPE_QUEUE:
			return new QueueConnectionFactoryImpl(connectionUrl);
		case FACTORY_TYPE_TOPIC:
			return new TopicConnectionFactoryImpl(connectionUrl);
		case FACTORY_TYPE_XA:
			return new XAConnectionFactoryImpl(connectionUrl);
		case FACTORY_TYPE_DEFAULT:
		// The default constant, and any other constant the lookup returns, fall through to a plain
		// ConnectionFactoryImpl; this is the "Creating default connection factory" outcome logged
		// for an unrecognised type.
		default:
			return new ConnectionFactoryImpl(connectionUrl);		
		}
	}

	private String getFactoryTypeString()
	{
		// Returns null when no argument map has been stored yet.
		return optArgs == null ? null : optArgs.get(ConnectionFactoryFields.FACTORY_TYPE.toString());
	}

	private String getConnectionUrl()
	{
		//remove the value so that setOptionalModifications does not reject it as unknown
		String connectionUrl = optArgs == null ? null : optArgs.remove(ConnectionFactoryFields.CONNECTION_URL.toString());
		return connectionUrl == null ? realmUrl : connectionUrl;
	}
}
