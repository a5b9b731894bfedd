/*
 * Sends a text message to a JMS queue or topic one or more times, run as a command-line tool
 * through UMToolCommon.executeTool. initialise must run first. It takes the three required
 * arguments out of the property map, checks the optional ones and builds or keeps the message
 * body. It then looks up the connection factory and destination in the realm's JNDI context and
 * stores a connection and session in fields. execute reuses those fields to create a producer,
 * send, optionally commit, and close, while close releases whatever session, connection or context
 * was opened.
 */
package com.zallador.um.tools.jms;

import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.JMSCommon;

import java.util.Map;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Keeps every JMS and JNDI object in fields so that initialise, execute and close, called one
 * after another from outside, share them.
 */
public class JMSPublish implements UMToolInterface
{
    /**
     * Name of parameter containing the connection URL to the realm
     * - required parameter
     */
    public static final String RNAME = "rname";

    /**
     * Name of parameter for connection factory
     * - required parameter
     */
    public static final String CONNECTION_FACTORY = "connectionfactory";

    /**
     * Name of parameter for destination (topic name or queue name).
     * - required parameter.
     */
    public static final String DESTINATION_NAME = "destination";

    /**
     * Name of parameter for message size.
     * - optional parameter
     */
    public static final String SIZE = "size";

    /**
     * Name of parameter for message.
     * - optional parameter
     */
    public static final String MESSAGE = "message";

    /**
     * Name of parameter for how many messages to send.
     * - optional parameter
     */
    public static final String COUNT = "count";

    /**
     * Name of parameter for setting if session is transacted or not
     * - optional parameter
     */
    public static final String TRANSACTED = "transacted";

    /**
     * How many messages should be send if no amount of messages is given.
     */
    private static final int DEFAULT_MESSAGE_COUNT = 1;

    /**
     * Default value for transaction if the option is not set.
     */
    private static final boolean DEFAULT_TRANSACTED = false;

    //States
    private Logger logger;
    /**
     * JNDI context for the realm named by rname; its environment also supplies the principal and
     * credentials used to open the connection.
     */
    private Context nirvanaContext;

    private Connection connection;
    private Session session;
    private Destination destination;

    /**
     * Required argument values, removed from the property map in initialise.
     */
    private String rname;
    private String factoryName;
    private String destinationName;


    // How many messages should be send
    private int messageCount = DEFAULT_MESSAGE_COUNT;

    // How large the message should be
    private int messageSize = -1;

    // The message sent to the server
    private String message = null;

    // If the session is transacted or not
    private boolean transacted = DEFAULT_TRANSACTED;

    /**
     * Starts the connection, then sends the same TextMessage, built once from message,
     * messageCount times through one producer; with count=3 and transacted=true it does
     * send-commit three times, so each message is committed on its own.
     */
    @Override
    public void execute() throws Exception
    {
        connection.start();

        MessageProducer producer = session.createProducer(destination);
        TextMessage messageText = session.createTextMessage(message);

        for (int i = 0; i < messageCount; i++){
            producer.send(messageText);
            if(transacted){
                session.commit();
            }
        }

        session.close();
        connection.close();
        logger.fine(getToolName() + " has now executed");
    }


    /**
     * Entry point that hands a new instance and the raw arguments to UMToolCommon.executeTool,
     * with false as its third argument.
     */
    public static void main(String[] args)
    {
        JMSPublish publish = new JMSPublish();
        UMToolCommon.executeTool(publish, args, false);
    }

    /**
     * Closes in reverse order of creation (session, connection, then JNDI context), skipping any
     * field that initialise never set.
     */
    public void close() throws Exception
    {
        if (session != null) {
            session.close();
        }
        if (connection != null) {
            connection.close();
        }
        if (nirvanaContext != null) {
            nirvanaContext.close();
        }
    }

    /**
     * Must run before execute. The required keys are removed first so that, when
     * addOptionalArguments walks the map, only optional keys remain and any other key is rejected.
     */
    public void initialise(Map<String, String> properties, Logger logger) throws Exception
    {
        this.logger = logger;
        // Captured before the removals below, so the final log line shows every argument that was
        // given.
        String argList = properties.toString();

        this.rname = properties.remove(RNAME);

        this.factoryName = properties.remove(CONNECTION_FACTORY);

        this.destinationName = properties.remove(DESTINATION_NAME);

        addOptionalArguments(properties);

        // Generate a message of the requested size if none was given
        if(message == null){
            message = UMToolCommon.generateMessage(messageSize);
        }

        // Only CommunicationException is mapped to RealmNotReachable here; any other
        // NamingException from building the context propagates out of initialise.
        try
        {
            nirvanaContext = JMSCommon.getJNDIContext(rname);
        }
        catch (CommunicationException ex)
        {
            UMToolCommon.exit(ErrorCodes.RealmNotReachable);
        }

        // The factory name must exist in the realm's JNDI namespace; a failed lookup throws
        // NamingException to the caller.
        ConnectionFactory connectionFactory = (ConnectionFactory) nirvanaContext.lookup(factoryName);
        String username = (String) nirvanaContext.getEnvironment().get(Context.SECURITY_PRINCIPAL);
        String password = (String) nirvanaContext.getEnvironment().get(Context.SECURITY_CREDENTIALS);

        // If the principal or the credential is empty, the factory's default connection is used;
        // only when both are non-empty are they passed on.
        if (username.equals("") || password.equals("")){
            connection = connectionFactory.createConnection();
        }
        else {
            connection = connectionFactory.createConnection(username, password);
        }

        // When transacted is true, JMS ignores the acknowledge mode and sent messages take effect
        // only when execute commits.
        session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);

        destination = getDestination(nirvanaContext);

        this.logger.fine("We have initialised " + getToolName() + " with: " + argList);
    }

    /**
     * Resolves destinationName in the given context; on a NamingException it logs the cause and
     * passes JMSError to UMToolCommon.exit instead of throwing.
     */
    private Destination getDestination(Context nirvanaContext) throws Exception
    {
        Destination dest = null;

        try
        {
            dest = (Destination) nirvanaContext.lookup(destinationName);
        }
        catch (NamingException e)
        {
            logger.fine("Failed to lookup JMS destination \"" + destinationName + "\" (" + e.toString() + ")");
            UMToolCommon.exit(ErrorCodes.JMSError);
        }

        return dest;
    }


    @Override
    public String getToolName()
    {
        return "JMSPublish";
    }

    @Override
    public String getToolDescription()
    {
        return getToolName() +" publishes one or more messages to a JMS queue or topic";
    }


    @Override
    public String[] getToolExamples()
    {
        return new String[]{
                getToolName() + " -rname=nsp://localhost:9000 -connectionfactory=factory -destination=topic -message=hello"};
    }


    @Override
    public String getToolCategory()
    {
        return "8. JMS tools";
    }

    @Override
    public String[] getToolArgumentsRequired()
    {
        return new String[]{RNAME, CONNECTION_FACTORY, DESTINATION_NAME};
    }

    @Override
    public String[] getToolArgumentsOptional()
    {
        return new String[]{SIZE,MESSAGE, COUNT, TRANSACTED};
    }


    /**
     * Returns help text for one parameter name; names must match exactly, and anything else yields
     * "Unknown Parameter".
     */
    @Override
    public String getParameterDescription(String parameter)
    {
        if(parameter.equals(RNAME)){
            return "Connection URL to the realm";
        }
        else if(parameter.equals(CONNECTION_FACTORY)){
            return "Name of the connection factory in the Universal Messaging Realm's JNDI namespace. Must exist";
        }
        else if(parameter.equals(DESTINATION_NAME)){
            return "Name of the JMS destination (queue or topic). Must exist";
        }
        else if (parameter.equals(MESSAGE)){
            return "Message to send. Put the message in quotes if it contains spaces. You can't use -"+SIZE+" along with -"+MESSAGE;
        }
        else if(parameter.equals(SIZE)){
            return "Size of the message to send. Message will be generated. You can't use -"+MESSAGE+" along with -"+SIZE;
        }
        else if(parameter.equals(COUNT)){
            return "How many times to send the message. Default is "+DEFAULT_MESSAGE_COUNT;
        }
        else if(parameter.equals(TRANSACTED)){
            return "If the session is transacted. Default is "+DEFAULT_TRANSACTED;
        }
        else{
            return "Unknown Parameter";
        }
    }

    /**
     * Only rname is matched ignoring case; the other known names must match exactly and come back
     * as the constant, and any other string is returned unchanged.
     */
    @Override
    public String getNormalisedParameter(String parameter)
    {
        if (parameter.equalsIgnoreCase(RNAME)){
            return RNAME;
        }
        else if (parameter.equals(CONNECTION_FACTORY)){
            return CONNECTION_FACTORY;
        }
        else if(parameter.equals(DESTINATION_NAME)){
            return DESTINATION_NAME;
        }
        else if (parameter.equals(MESSAGE)){
            return MESSAGE;
        }
        else if(parameter.equals(SIZE)){
            return SIZE;
        }
        else if(parameter.equals(COUNT)){
            return COUNT;
        }
        else if(parameter.equals(TRANSACTED)){
            return TRANSACTED;
        }
        else{
            return parameter;
        }
    }


    /**
     * Reads the optional arguments left after initialise removed the required ones. Exactly one of
     * message and size must be present. count and size must parse as integers of at least 1, and
     * Integer.parseInt throws NumberFormatException on text such as "ten".
     */
    private void addOptionalArguments(Map<String, String> properties) throws Exception
    {
        if(properties.containsKey(MESSAGE) && properties.containsKey(SIZE)){
            logger.fine("Both -"+MESSAGE+" and -"+SIZE+" given, please use only one.");
            UMToolCommon.exit(32);
        }
        else if(!properties.containsKey(MESSAGE) && !properties.containsKey(SIZE)){
            logger.fine("Please specify either -"+MESSAGE+" or -"+SIZE);
            UMToolCommon.exit(ErrorCodes.NotEnoughParametersSupplied);
        }

        for (Map.Entry<String, String> entry : properties.entrySet())
        {
            String key = entry.getKey();

            // Keys are matched ignoring case here, so -COUNT=5 sets messageCount to 5.
            if (key.equalsIgnoreCase(COUNT))
            {
                messageCount = Integer.parseInt(entry.getValue());
                if(messageCount < 1){
                    logger.severe("Amount of messages to send should be at least 1");
                    UMToolCommon.exit(ErrorCodes.IllegalArgument);
                }
            }
            else if(key.equalsIgnoreCase(MESSAGE)){
                message = entry.getValue();
                // messageSize is derived from the text in the platform default charset, so "hello"
                // gives 5; because message is now non-null, initialise keeps it instead of
                // generating one.
                messageSize = message.getBytes().length;
            }
            else if(key.equalsIgnoreCase(SIZE)){
                messageSize = Integer.parseInt(entry.getValue());
                if(messageSize < 1){
                    logger.severe("Size of message should be at least 1");
                    UMToolCommon.exit(ErrorCodes.IllegalArgument);
                }
            }
            else if(key.equalsIgnoreCase(TRANSACTED)){
                // Boolean.parseBoolean yields true only for a case-insensitive "true", so
                // -transacted=yes leaves the session non-transacted.
                transacted = Boolean.parseBoolean(entry.getValue());
            }
            else{
                // Any key other than the four optional names, such as a misspelt required name
                // left in the map, is reported as InvalidArgumentKeyword.
                int errorCode = ErrorCodes.InvalidArgumentKeyword;
                logger.fine(ErrorCodes.getErrorContext(errorCode, key));
                UMToolCommon.exit(errorCode);
            }

        }
    }
}
