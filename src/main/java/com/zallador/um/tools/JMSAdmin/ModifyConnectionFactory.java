/*
 * Command-line tool that changes settings on a connection factory already bound in a JNDI naming
 * service, then binds the changed object back under the same name. The tool framework hands
 * initialise a map of option names to values; initialise takes out the realm URL and factory name
 * and keeps the rest of the map. execute then opens an initial context from the URL and the
 * remaining options, looks the factory up, applies each remaining option through
 * setOptionalModifications, rebinds it and closes the context. initialise must run before execute,
 * because execute reads the logger, URL, name and options that initialise stores.
 */
package com.zallador.um.tools.JMSAdmin;

import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.JMSAdminCommon;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import javax.naming.Context;

/**
 * Looks up a {@link com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl} object on the specified server using JNDI, modifies its settings and rebinds it.
 */
public class ModifyConnectionFactory implements UMToolInterface {

	// compulsory parameters
	public static final String RNAME = "rname";
	/**
	 * Both compulsory values are removed from the option map in initialise, so neither key reaches
	 * setOptionalModifications, where any key it does not list is rejected as an invalid argument
	 * keyword.
	 */
	public static final String FACTORY_NAME = "factoryname";

	// optional parameters
	public static final String CONTEXT_FACTORY = "contextfactory";
	/**
	 * Each optional key is lowercase; setOptionalModifications and getNormalisedParameter match
	 * keys against these constants ignoring case, while getParameterDescription matches them
	 * exactly.
	 */
	public static final String AUTO_CREATE_RESOURCE = "autocreateresource";
	public static final String SYNC_TOPIC_ACKS = "synctopicacks";
	public static final String SYNC_QUEUE_ACKS = "syncqueueacks";
	public static final String WRITE_HANDLER = "writehandler";
	public static final String ADAPTER_BUFFER = "adapterbuffer";
	public static final String SYNC_NAMED_TOPIC_ACKS = "syncnamedtopicacks";
	public static final String PERMITTED_KEEP_ALIVES_MISSED = "permittedkeepalivesmissed";
	public static final String CONNECTION_TIMEOUT = "connectiontimeout";
	public static final String USE_JMS_ENGINE = "usejmsengine";
    public static final String RECONNECT_INTERVAL = "reconnectinterval";
    public static final String IMMEDIATE_RECONNECT = "immediatereconnect";
    public static final String AUTO_RECONNECT_AFTER_ACL = "autoreconnectafteracl";
    public static final String THREAD_POOL_SIZE = "threadpoolsize";
    public static final String REDELIVERED_SIZE = "redeliveredsize";
    public static final String UN_ACKED_SIZE = "unackedsize";
    public static final String USE_INFINITE_WINDOW_SIZE = "useinfinitewindowsize";
    public static final String WINDOW_SIZE = "windowsize";
    public static final String AUTO_ACK_COUNT = "autoackcount";
    public static final String GLOBAL_STORE_CAPACITY = "globalstorecapacity";
    public static final String SYNC_TIME = "synctime";
    public static final String SYNC_BATCH_SIZE = "syncbatchsize";
    public static final String INITIAL_CONNECTION_RETRY_COUNT = "initialconnectionretrycount";
    public static final String SYNC_WRITES_TO_DISC = "syncwritestodisc";
    public static final String ENABLE_SINGLE_QUEUE_ACK = "enablesinglequeueack";
    public static final String ENABLE_SINGLE_SHARED_DURABLE_ACK = "enablesingleshareddurableack";
    public static final String ENABLE_SHARED_DURABLE = "enableshareddurable";
    public static final String MAX_RECONNECT_ATTEMPTS = "maxreconnectattempts";
    public static final String CONX_EXCEPTION_ON_RETRY_FAILURE = "conxexceptiononretryfailure";
    public static final String RETRY_COMMIT = "retrycommit";
    public static final String RANDOM_RNAMES = "randomrnames";
    public static final String ENABLE_MULTIPLEXED_CONNECTIONS = "enablemultiplexedconnections";
    /**
     * The value for this key must be N, S or SE, matched case-sensitively by getDurableType; any
     * other value ends in exit code 32.
     */
    public static final String DTYPE = "durabletype";
    public static final String FOLLOW_THE_MASTER = "followthemaster";

	/**
	 * Set only by initialise; execute ends by logging through it, so initialise must be called
	 * first.
	 */
	private Logger logger;

    /**
     * JNDI name used both for the lookup and for the rebind, so the changed factory replaces the
     * object it was read from; it is null when no factoryname option was given, because Map.remove
     * returns null for an absent key.
     */
    private String factoryName;
	/**
	 * Realm URL passed to JMSAdminCommon.createInitialContext together with the remaining options.
	 */
	private String realmUrl;
    /**
     * Object returned by the lookup; setters change it in place, and the naming service sees the
     * changes only after the rebind.
     */
    private ConnectionFactoryImpl connectionFactory;
    /**
     * The same map object passed to initialise, minus the two compulsory keys; it serves both as
     * the environment for the initial context and as the list of changes to apply.
     */
    private Map <String, String> optArgs;
    /**
     * Opened by execute and kept in a field so that close can still reach it if execute throws
     * before its own close call.
     */
    private Context context;

	/**
	 * Runs lookup, change, rebind and close in that order; if any step throws, for example a
	 * lookup of an unbound name or a non-numeric value for an integer option, the rebind is not
	 * reached and the context stays open until close is called.
	 */
	public void execute() throws Exception {
        context = JMSAdminCommon.createInitialContext(realmUrl, optArgs);
        // The cast assumes the bound object is a ConnectionFactoryImpl; if the name holds any
        // other type, a ClassCastException is thrown here and nothing is changed.
        connectionFactory = (ConnectionFactoryImpl) context.lookup(factoryName);

		// Changes touch only this local object; without the rebind below they would be lost when
		// the tool ends.
		setOptionalModifications(connectionFactory, optArgs);

		// rebind the modified Factory to overwrite previous binding
		context.rebind(factoryName, connectionFactory);

        // Closed here on the success path; close repeats the call through the same field.
        context.close();
		logger.fine(getToolName() + " has now executed");
	}

	/**
	 * Main method that enables this tool to be run from the command-line with no other classes / wrappers etc.
	 * 
	 * @param args
	 *            Command line arguments
	 */
	public static void main(String[] args) {
        // Hands a fresh instance and the raw command-line arguments to the shared tool runner,
        // which drives initialise, execute and close.
        UMToolCommon.executeTool(new ModifyConnectionFactory(), args, false);
    }

	/**
	 * Splits the incoming options into the two compulsory values and the optional rest; no value
	 * is parsed here, so bad values surface only later in execute.
	 */
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {
		this.logger = logger;
		// The text is captured before the removals below so that the log line still shows the
		// rname and factoryname options.
		String optionsText = optArgs.toString();

        // Removing the compulsory keys keeps them out of setOptionalModifications, which would
        // treat them as unknown keywords and exit.
        factoryName = optArgs.remove(FACTORY_NAME);
		realmUrl = optArgs.remove(RNAME);

        // Stores a reference, not a copy, so the removals above are also visible in the caller's
        // map.
        this.optArgs = optArgs;

		this.logger.fine("We have initialised " + getToolName() + " with: " + optionsText);
	}

	/**
	 * Closes the context only when execute has set it; if initialise ran but execute did not, the
	 * field is still null and nothing is done.
	 */
	public void close() throws Exception {
		if (context != null) {
			context.close();
		}
	}

	public String getToolName() {
		// This name is also the prefix of the example line and of the description, so changing it
		// changes both.
		return "ModifyConnectionFactory";
	}

	public String getToolDescription() {
		return getToolName() + " modifies settings of a JMS connection factory on the specified server";
	}

	public String[] getToolExamples() {
		String finalLine = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + FACTORY_NAME + "=factory0";
		String[] examples =
			{
				finalLine
			};
		return examples;
	}

	public String getToolCategory() {
		// The numeric prefix is part of the returned category text.
		return "8. JMS tools";
	}

	/**
	 * Lists the two keys that initialise removes from the option map; no other key is required.
	 */
	public String[] getToolArgumentsRequired() {
        String[] res =
            {
			    RNAME, FACTORY_NAME
            };
		return res;
	}

	/**
	 * Keys are listed in the same order as their constant declarations and as the branches of
	 * getParameterDescription.
	 */
	public String[] getToolArgumentsOptional() {
		String[] res =
            {
                CONTEXT_FACTORY,
                AUTO_CREATE_RESOURCE,
                SYNC_TOPIC_ACKS,
                SYNC_QUEUE_ACKS,
                WRITE_HANDLER,
                ADAPTER_BUFFER,
                SYNC_NAMED_TOPIC_ACKS,
                PERMITTED_KEEP_ALIVES_MISSED,
                CONNECTION_TIMEOUT,
                USE_JMS_ENGINE,
                RECONNECT_INTERVAL,
                IMMEDIATE_RECONNECT,
                AUTO_RECONNECT_AFTER_ACL,
                THREAD_POOL_SIZE,
                REDELIVERED_SIZE,
                UN_ACKED_SIZE,
                USE_INFINITE_WINDOW_SIZE,
                WINDOW_SIZE,
                AUTO_ACK_COUNT,
                GLOBAL_STORE_CAPACITY,
                SYNC_TIME,
                SYNC_BATCH_SIZE,
                INITIAL_CONNECTION_RETRY_COUNT,
                SYNC_WRITES_TO_DISC,
                ENABLE_SINGLE_QUEUE_ACK,
                ENABLE_SINGLE_SHARED_DURABLE_ACK,
                ENABLE_SHARED_DURABLE,
                MAX_RECONNECT_ATTEMPTS,
                CONX_EXCEPTION_ON_RETRY_FAILURE,
                RETRY_COMMIT,
                RANDOM_RNAMES,
                ENABLE_MULTIPLEXED_CONNECTIONS,
                DTYPE,
                FOLLOW_THE_MASTER
            };
		return res;
	}

	/**
	 * Matches the key exactly, so a key in another case such as RName falls through to "Unknown
	 * Parameter"; a null key throws NullPointerException on the first equals call.
	 */
	public String getParameterDescription(String param) {
		if (param.equals(RNAME))
			return "URL of the realm to which the ConnectionFactory is attached";
		if (param.equals(FACTORY_NAME))
			return "Name of the connection factory to locate";
		if (param.equals(CONTEXT_FACTORY))
			return "The name of the ContextFactory class to use (default: com.zalvavio.nirvana.nSpace.NirvanaContextFactory)";
        if (param.equals(AUTO_CREATE_RESOURCE))
			return "If set will create resources on the server when performing a lookup on a queue or channel";
        if (param.equals(SYNC_TOPIC_ACKS))
			return "Specifies for a specific connection whether the topic acknowledgements will be sent synchronously";
        if (param.equals(SYNC_QUEUE_ACKS))
			return "Specifies for a specific connection whether the queue acknowledgements will be sent synchronously";
        if (param.equals(WRITE_HANDLER))
			return "Specifies for a specific connection the write handler type to use. Ignored unless between 1-4";
        if (param.equals(ADAPTER_BUFFER))
			return "Specifies for a specific connection the adapter send / receive buffer size. If the value is 0 or less it is ignored";
        if (param.equals(SYNC_NAMED_TOPIC_ACKS))
			return "Specifies for a specific connection whether the durable topic acknowledgements will be sent synchronously";
        if (param.equals(PERMITTED_KEEP_ALIVES_MISSED))
            return "Set the number of keep server keep alives the client is allowed to miss before detecting a network issue and terminating the connection";
        if (param.equals(CONNECTION_TIMEOUT))
            return "Set the timeout used for connection / reconnection to realms. If the connection fails to establish within this time-frame it will fail";
        // Only this text and the one for initialconnectionretrycount name a default; the code here
        // sets no option that is absent from the map.
        if (param.equals(USE_JMS_ENGINE))
            return "JMS engine ensures no events are available for topic replay unless durable subscriptions are being used. Non JMS engine fanout enables events to be stored even after events are delivered. Default is true";
        if (param.equals(RECONNECT_INTERVAL))
            return "If a client is disconnected, and Immediate Reconnect is set to true, this value represents the interval between reconnect attempts";
        if (param.equals(IMMEDIATE_RECONNECT))
            return "If a client is disconnected, this flag will indicate whether the client will immediately reconnect and attempt to reconnect as fast as possible, rather than rely on a back off period";
        if (param.equals(AUTO_RECONNECT_AFTER_ACL))
            return "If a client is disconnected because of a security change, this flag will indicate whether the automatic session reconnection logic wil kick in";
        if (param.equals(THREAD_POOL_SIZE))
            return "Gets the maximum number of threads used by the client for delivery of all messages to listeners";
        if (param.equals(REDELIVERED_SIZE))
            return "Specifies the maximum number of messages that the client will keep reference to if they are marked as redelivered";
        if (param.equals(UN_ACKED_SIZE))
            return "The client will keep a list of messages that have not been acknowledged. This value sets the maximum size of this list";
        if (param.equals(USE_INFINITE_WINDOW_SIZE))
            return "When set to true, the consumer can consume as many events as required before committing";
        if (param.equals(WINDOW_SIZE))
            return "When asynchronously consuming messages from the server, they will be delivered in batches (windows). This property sets the size of that window";
        if (param.equals(AUTO_ACK_COUNT))
            return "With AUTO acknowledgement mode, in order to improve performance, the acknowledgement of messages can be batched so that not every message consumed results in communication with the server. This value determines how many events can be consumed before an acknowledgement is sent to the server";
        if (param.equals(GLOBAL_STORE_CAPACITY))
            return "Each topic or queue store can have a maximum number of messages that can exist before no more messages are allowed to be published";
        if (param.equals(SYNC_TIME))
            return "When file sync is set, you can buffer the sync calls into batches in order to prevent the underlying system from being overloaded during busy periods. This value specifies the maximum time in milliseconds between sync calls. The smaller the value, the more frequent the sync will be called on the physical file system";
        if (param.equals(SYNC_BATCH_SIZE))
            return "When file sync is set, you can buffer the sync calls into batches in order to prevent the underlying system from being overloaded during busy periods. This value specifies the number of messages in each batch. The smaller the value, the more frequent the sync will be called on the physical file system";
        if (param.equals(INITIAL_CONNECTION_RETRY_COUNT))
            return "When a connection is first established, the default number of connection attempts is 2. This allows this value to be overridden";
        if (param.equals(SYNC_WRITES_TO_DISC))
            return "For each persistent message written to the server, perform a file system sync to ensure the OS has written the data";
        if (param.equals(ENABLE_SINGLE_QUEUE_ACK))
            return "If enabled, message acknowledgements on a queue consumer will only acknowledge that specific message rather than all messages consumed prior to that message, on that queue";
        if (param.equals(ENABLE_SINGLE_SHARED_DURABLE_ACK))
            return "If enabled, message acknowledgements on a shared durable consumer will only acknowledge that specific message rather than all messages consumed prior to that message, on that shared durable";
        if (param.equals(ENABLE_SHARED_DURABLE))
            return "If enabled, durable subscriptions of the same name can exist on the same topic, and events will be distributed in a round robin fashion to each subscriber using that name (ie once and once only per durable name)";
        if (param.equals(MAX_RECONNECT_ATTEMPTS))
            return "When getConxExceptionOnFailure() is enabled, this value is used to prevent the disconnection exceptions being thrown via the ExceptionListener on the JMS Connection. The default value is -1, which represents infinite retries";
        if (param.equals(CONX_EXCEPTION_ON_RETRY_FAILURE))
            return "When enabled, any disconnections from the JMS Connection will not result in an Exception being generated through the ExceptionListener. An exception will only be thrown to the ExceptionListener when the getMaxReconAttempts() value is reached";
        if (param.equals(RETRY_COMMIT))
            return "Determines whether the commit call to a transacted session will retry if any exceptions are detected, rather than simply throw an exception";
        if (param.equals(RANDOM_RNAMES))
            return "Allows the list of RNAME urls to be randomised to provide simple load balancing across a list of servers";
        if (param.equals(ENABLE_MULTIPLEXED_CONNECTIONS))
            return "Support the use of a shared physical connection by multiple sessions when the same topic or queue is used by multiple receivers";
        // The codes listed here are the ones getDurableType accepts, and they must be given in
        // exactly this case.
        if (param.equals(DTYPE))
            return "Type of the new Durable\n" +
                   "N - Named\n" +
                   "S - Shared\n" +
                   "SE - Serial";
        if (param.equals(FOLLOW_THE_MASTER))
            return "if set connection being made will be redirected to Master node of the cluster";
        return "Unknown Parameter";
    }

    /**
     * Maps a durable type code to its enum value, case-sensitively: N gives Named, S gives Shared,
     * SE gives Serial, while lowercase s or any other text logs error 32 and returns null, which
     * the caller turns into an exit with the same code.
     */
    private static nDurableAttributes.nDurableType getDurableType(String value){
        // This starting value is overwritten in every branch, so an invalid code returns null
        // rather than Named.
        nDurableAttributes.nDurableType dType = nDurableAttributes.nDurableType.Named;
        if (value.equals("N")){
            dType = nDurableAttributes.nDurableType.Named;
        }
        else if (value.equals("S")){
            dType = nDurableAttributes.nDurableType.Shared;
        }
        else if (value.equals("SE")){
            dType = nDurableAttributes.nDurableType.Serial;
        }
        else{
            // Code 32 here matches the exit code used by setOptionalModifications when this method
            // returns null.
            String errMsg = ErrorCodes.getErrorContext(32, value);
            ToolUtilsCommonBase.getLogger().severe(errMsg);
            dType = null;
        }
        return dType;
    }
    /**
     * Returns the canonical lowercase constant for a key given in any case, so RName becomes rname
     * and FACTORYNAME becomes factoryname.
     */
    public String getNormalisedParameter(String param) {
		if (param.equalsIgnoreCase(RNAME))
			return RNAME;
		if (param.equalsIgnoreCase(FACTORY_NAME))
			return FACTORY_NAME;
		if (param.equalsIgnoreCase(AUTO_CREATE_RESOURCE))
			return AUTO_CREATE_RESOURCE;
		if (param.equalsIgnoreCase(SYNC_TOPIC_ACKS))
			return SYNC_TOPIC_ACKS;
		if (param.equalsIgnoreCase(SYNC_QUEUE_ACKS))
			return SYNC_QUEUE_ACKS;
		if (param.equalsIgnoreCase(WRITE_HANDLER))
			return WRITE_HANDLER;
		if (param.equalsIgnoreCase(ADAPTER_BUFFER))
			return ADAPTER_BUFFER;
		if (param.equalsIgnoreCase(SYNC_NAMED_TOPIC_ACKS))
			return SYNC_NAMED_TOPIC_ACKS;
		if (param.equalsIgnoreCase(PERMITTED_KEEP_ALIVES_MISSED))
			return PERMITTED_KEEP_ALIVES_MISSED;
		if (param.equalsIgnoreCase(CONNECTION_TIMEOUT))
			return CONNECTION_TIMEOUT;
        if (param.equalsIgnoreCase(USE_JMS_ENGINE))
            return USE_JMS_ENGINE;
        if (param.equalsIgnoreCase(RECONNECT_INTERVAL))
            return RECONNECT_INTERVAL;
        if (param.equalsIgnoreCase(IMMEDIATE_RECONNECT))
            return IMMEDIATE_RECONNECT;
        if (param.equalsIgnoreCase(AUTO_RECONNECT_AFTER_ACL))
            return AUTO_RECONNECT_AFTER_ACL;
        if (param.equalsIgnoreCase(THREAD_POOL_SIZE))
            return THREAD_POOL_SIZE;
        if (param.equalsIgnoreCase(REDELIVERED_SIZE))
            return REDELIVERED_SIZE;
        if (param.equalsIgnoreCase(UN_ACKED_SIZE))
            return UN_ACKED_SIZE;
        if (param.equalsIgnoreCase(USE_INFINITE_WINDOW_SIZE))
            return USE_INFINITE_WINDOW_SIZE;
        if (param.equalsIgnoreCase(WINDOW_SIZE))
            return WINDOW_SIZE;
        if (param.equalsIgnoreCase(AUTO_ACK_COUNT))
            return AUTO_ACK_COUNT;
        if (param.equalsIgnoreCase(GLOBAL_STORE_CAPACITY))
            return GLOBAL_STORE_CAPACITY;
        if (param.equalsIgnoreCase(SYNC_TIME))
            return SYNC_TIME;
        if (param.equalsIgnoreCase(SYNC_BATCH_SIZE))
            return SYNC_BATCH_SIZE;
        if (param.equalsIgnoreCase(INITIAL_CONNECTION_RETRY_COUNT))
            return INITIAL_CONNECTION_RETRY_COUNT;
        if (param.equalsIgnoreCase(SYNC_WRITES_TO_DISC))
            return SYNC_WRITES_TO_DISC;
        if (param.equalsIgnoreCase(ENABLE_SINGLE_QUEUE_ACK))
            return ENABLE_SINGLE_QUEUE_ACK;
        if (param.equalsIgnoreCase(ENABLE_SINGLE_SHARED_DURABLE_ACK))
            return ENABLE_SINGLE_SHARED_DURABLE_ACK;
        if (param.equalsIgnoreCase(ENABLE_SHARED_DURABLE))
            return ENABLE_SHARED_DURABLE;
        if (param.equalsIgnoreCase(MAX_RECONNECT_ATTEMPTS))
            return MAX_RECONNECT_ATTEMPTS;
        if (param.equalsIgnoreCase(CONX_EXCEPTION_ON_RETRY_FAILURE))
            return CONX_EXCEPTION_ON_RETRY_FAILURE;
        if (param.equalsIgnoreCase(RETRY_COMMIT))
            return RETRY_COMMIT;
        if (param.equalsIgnoreCase(RANDOM_RNAMES))
            return RANDOM_RNAMES;
        if (param.equalsIgnoreCase(ENABLE_MULTIPLEXED_CONNECTIONS))
            return ENABLE_MULTIPLEXED_CONNECTIONS;
        if (param.equalsIgnoreCase(DTYPE))
            return DTYPE;
        if (param.equalsIgnoreCase(FOLLOW_THE_MASTER))
            return FOLLOW_THE_MASTER;
		// A key that matches no constant is returned unchanged, so FooBar stays FooBar and is
		// rejected later by setOptionalModifications.
		return param;
	}
	

	/**
	 * Walks every remaining option and calls the one factory setter that matches its key, ignoring
	 * case; values are converted on the way with Boolean.parseBoolean or Integer.parseInt, and an
	 * unknown key or a bad durable type code is passed to UMToolCommon.exit with its error code.
	 */
	private static void setOptionalModifications(ConnectionFactoryImpl connectionFactory,
	                            Map<String, String> optArgs) throws nUMToolMustTerminateException {

		// Entries are handled in the map's own iteration order, which matters when two options set
		// the same property: with enableshareddurable=true and durabletype=N, whichever entry
		// comes later decides the durable type.
		Iterator<Entry<String, String>> it = optArgs.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			String paramName = entry.getKey();

			if (paramName.equalsIgnoreCase(AUTO_CREATE_RESOURCE)) {
                // Boolean.parseBoolean yields true only for "true" in any case, so TRUE gives true
                // while yes, 1 or a null value give false without any error.
                connectionFactory.setAutoCreateResource(Boolean.parseBoolean(entry.getValue()));
            }
			else if (paramName.equalsIgnoreCase(SYNC_TOPIC_ACKS)) {
                connectionFactory.setSyncTopicAcks(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(SYNC_QUEUE_ACKS)) {
                connectionFactory.setSyncQueueAcks(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(WRITE_HANDLER)) {
                // Integer.parseInt throws NumberFormatException for values such as abc or "4 "
                // with a trailing space; the exception leaves this method and execute before the
                // rebind.
                connectionFactory.setWriteHandler(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(ADAPTER_BUFFER)) {
                // Any int value is passed straight to the setter; this loop checks no range here.
                connectionFactory.setAdapterBuffer(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(SYNC_NAMED_TOPIC_ACKS)) {
                connectionFactory.setSyncNamedTopicAcks(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(PERMITTED_KEEP_ALIVES_MISSED)) {
                connectionFactory.setKeepAlivesMissed(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(CONNECTION_TIMEOUT)) {
                connectionFactory.setConnectionTimeout(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(USE_JMS_ENGINE)) {
                connectionFactory.setUseJMSEngine(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(RECONNECT_INTERVAL)) {
                connectionFactory.setReconnectInterval(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(IMMEDIATE_RECONNECT)) {
                connectionFactory.setImmediateReconnect(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(AUTO_RECONNECT_AFTER_ACL)) {
                connectionFactory.setAutoReconnectAfterACL(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(THREAD_POOL_SIZE)) {
                connectionFactory.setMessageThreadPoolSize(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(REDELIVERED_SIZE)) {
                connectionFactory.setMaxRedelivery(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(UN_ACKED_SIZE)) {
                connectionFactory.setMaxUnackedSize(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(USE_INFINITE_WINDOW_SIZE)) {
                connectionFactory.setIsInfiniteWindow(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(WINDOW_SIZE)) {
                // The windowsize option is passed to the queue window setter.
                connectionFactory.setQueueWindowSize(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(AUTO_ACK_COUNT)) {
                connectionFactory.setAutoAckCount(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(GLOBAL_STORE_CAPACITY)) {
                connectionFactory.setGlobalStoreCapacity(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(SYNC_TIME)) {
                connectionFactory.setSyncTime(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(SYNC_BATCH_SIZE)) {
                connectionFactory.setSyncBatchSize(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(INITIAL_CONNECTION_RETRY_COUNT)) {
                connectionFactory.setInitialConnectionRetry(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(SYNC_WRITES_TO_DISC)) {
                connectionFactory.setSyncWrites(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(ENABLE_SINGLE_QUEUE_ACK)) {
                connectionFactory.setEnableSingleQueueAck(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(ENABLE_SINGLE_SHARED_DURABLE_ACK)) {
                connectionFactory.setEnableSingleSharedDurableAck(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(ENABLE_SHARED_DURABLE)) {
                // Only a true value changes the factory; false leaves the durable type at whatever
                // the looked-up object already held.
                if (Boolean.parseBoolean(entry.getValue())){
                    // Writes the same durable type property as the durabletype option, so the two
                    // options can override each other depending on iteration order.
                    connectionFactory.setDurableType(nDurableAttributes.nDurableType.Shared);
                }
            }
            else if (paramName.equalsIgnoreCase(MAX_RECONNECT_ATTEMPTS)) {
                connectionFactory.setMaxReconAttempts(Integer.parseInt(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(CONX_EXCEPTION_ON_RETRY_FAILURE)) {
                connectionFactory.setConxExceptionOnFailure(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(RETRY_COMMIT)) {
                connectionFactory.setRetryCommit(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(RANDOM_RNAMES)) {
                connectionFactory.setRandomiseRNames(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(ENABLE_MULTIPLEXED_CONNECTIONS)) {
                connectionFactory.setEnableMultiplexedConnections(Boolean.parseBoolean(entry.getValue()));
            }
            else if (paramName.equalsIgnoreCase(DTYPE)) {
                nDurableAttributes.nDurableType dType = getDurableType(entry.getValue());
                // A null result means getDurableType has already logged error 32, so only the exit
                // call remains here.
                if (dType == null) {
                    UMToolCommon.exit(32);
                } else {
                    connectionFactory.setDurableType(dType);
                }
            }
            else if (paramName.equalsIgnoreCase(FOLLOW_THE_MASTER)) {
                connectionFactory.setFollowMaster(Boolean.parseBoolean(entry.getValue()));
            }
            else{
                // Any key not matched above, including one that is listed as optional but has no
                // branch here, ends up in this branch.
                int exitCode = ErrorCodes.InvalidArgumentKeyword;
                // The log message is built from the offending key as given, before any case
                // change.
                ToolUtilsCommonBase.getLogger().severe(ErrorCodes.getErrorContext(exitCode, paramName));
                UMToolCommon.exit(exitCode);
            }

		}

	}
}
