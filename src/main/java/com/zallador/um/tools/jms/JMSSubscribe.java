/*
 * Listens on a JMS queue or topic and prints each arriving message until the user presses Enter.
 * initialise must run first. It checks the optional transacted and selector arguments, opens the
 * JNDI context, connection and session, and registers this object as the asynchronous listener of
 * a consumer on the destination. execute starts the connection so deliveries begin, then blocks on
 * standard input while onMessage displays, counts and, in a transacted session, commits each
 * message. close then shuts the context, consumer, session and connection.
 */
package com.zallador.um.tools.jms;

import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.JMSCommon;

import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Serves both as the tool and as the consumer's MessageListener, so the session and counter set up
 * here are shared with onMessage.
 */
public class JMSSubscribe implements UMToolInterface, MessageListener
{
    // Name of parameter containing the connection URL to the realm ('required' parameter)
    public static final String RNAME = "rname";

    // Name of parameter for connection factory (required parameter)
    public static final String CONNECTION_FACTORY = "connectionfactory";

    // Name of parameter for destination (topic name or queue name) (required parameter)
    public static final String DESTINATION_NAME = "destination";

    // Name of parameter for message selector (optional parameter)
    public static final String SELECTOR = "selector";

    // Name of parameter for if session is transacted or not (optional parameter)
    public static final String TRANSACTED = "transacted";

    // Default value for transaction if the option is not set.
    private static final boolean DEFAULT_TRANSACTED = false;

    private Logger logger;
    private Context umContext;
    private Session session;
    private Connection connection;
    /**
     * Created in initialise with this object as its listener; delivery begins only once execute
     * starts the connection.
     */
    private MessageConsumer consumer;

    private Destination destination;

    private String rname;
    private String factoryName;
    private String destinationName;

    // Message selector
    private String selector = null;

    // If the session is transacted or not
    private boolean transacted = DEFAULT_TRANSACTED;

    // How many messages have been received.
    private int receivedCount = 0;

    /**
     * Starting the connection lets the listener registered in initialise receive messages.
     * System.in.read then blocks until one byte or end of input arrives, after which the count
     * gathered by onMessage is logged; nothing is closed here, that is left to close.
     */
    @Override
    public void execute() throws Exception
    {
        connection.start();
        logger.info("Now receiving messages... press enter to exit");

        // Flush log handlers so the prompt is shown before waiting for input
        Handler[] handlers = logger.getHandlers();
        
        for( Handler handler : handlers ) {
        	handler.flush();
        } 
        
        // Wait for keyboard events
        System.in.read();

        logger.info("Closing connection. Consumed a total of "+ receivedCount +" message(s)");
        logger.fine(getToolName() + " has now executed");
    }

    /**
     * Entry point that hands a new instance and the raw arguments to UMToolCommon.executeTool.
     */
    public static void main(String[] args)
    {
        JMSSubscribe subscribe = new JMSSubscribe();
        UMToolCommon.executeTool(subscribe, args, false);
    }

    /**
     * Closes the JNDI context first, then the consumer, session and connection, skipping any field
     * that initialise did not reach.
     */
    public void close() throws Exception
    {
        if (umContext != null) {
            umContext.close();
        }
        if (consumer != null) {
            consumer.close();
        }
        if(session != null){
            session.close();
        }
        if(connection != null){
            connection.close();
        }
    }

    /**
     * Must run before execute. Removing the required keys leaves only selector and transacted for
     * addOptionalArguments; the JMS objects are then built in dependency order: context, factory,
     * connection, session, destination, consumer.
     */
    public void initialise(Map<String, String> properties, Logger logger) throws Exception
    {
        this.logger = logger;
        String argList = properties.toString();

        this.rname = properties.remove(RNAME);

        this.factoryName = properties.remove(CONNECTION_FACTORY);

        this.destinationName = properties.remove(DESTINATION_NAME);

        addOptionalArguments(properties);

        // Any NamingException while building the context is reported as RealmNotReachable, whereas
        // a failed factory lookup below throws to the caller.
        try
        {
            umContext = JMSCommon.getJNDIContext(rname);
        }
        catch (NamingException ex)
        {
            UMToolCommon.exit(ErrorCodes.RealmNotReachable);
        }

        ConnectionFactory connectionFactory = (ConnectionFactory) umContext.lookup(factoryName);

        String username = (String) umContext.getEnvironment().get(Context.SECURITY_PRINCIPAL);
        String password = (String) umContext.getEnvironment().get(Context.SECURITY_CREDENTIALS);

        if (username.equals("") || password.equals("")){
            connection = connectionFactory.createConnection();
        }
        else {
            connection = connectionFactory.createConnection(username, password);
        }

        // Create session with or without transactions
        session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);

        destination = getDestination(umContext);

        // A null selector, the default, means no filtering; a selector such as "JMSPriority > 4"
        // limits delivery to matching messages.
        consumer = session.createConsumer(destination,selector);
        consumer.setMessageListener(this);

        this.logger.fine("We have initialised " + getToolName() + " with: " + argList);
    }

    /**
     * Looks destinationName up in the given context, logging the cause and passing JMSError to
     * UMToolCommon.exit on a NamingException.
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


    /**
     * Called by the JMS provider for each delivered message. The count goes up before display, so
     * a message that fails to display is still counted, and any exception is logged and swallowed
     * so the listener stays registered.
     */
    public void onMessage(Message message)
    {
        receivedCount++;

        try
        {
            JMSCommon.displayJMSMessage(message);

            // In a transacted session, only this commit acknowledges the received message.
            if(transacted){
                // Retry the commit a few times if it fails
                int retries = 0;
                boolean notCommitted = false;

                // The loop ends once notCommitted is set true, either after a successful commit or
                // after a rollback. Any other failure is retried after a one-second sleep, up to
                // five attempts, so five failures in a row cost about five seconds and leave the
                // message uncommitted.
                while(!notCommitted && retries < 5){
                    try{
                        session.commit();
                        notCommitted = true;
                    }
                    catch (TransactionRolledBackException ex){
                        // A rollback is logged at info level and stops the retries instead of
                        // counting as a failure.
                        notCommitted = true;
                        logger.info("Transaction rolled back "+ex.getMessage());
                    }
                    catch (Exception ex){
                        logger.severe("Failed to commit transaction, retrying in 1s - "+ex.getMessage()+" ("+retries+")");
                        retries++;
                        // An InterruptedException from the sleep falls to the outer catch and
                        // abandons the remaining retries.
                        Thread.sleep(1000);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.severe(e.getMessage());
        }
    }

    @Override
    public String getToolName()
    {
        return "JMSSubscribe";
    }

    @Override
    public String getToolDescription()
    {
        return getToolName() + " reads messages arriving to a JMS destination.";
    }

    @Override
    public String[] getToolExamples()
    {
        return new String[]{
                getToolName() + " -rname=nsp://localhost:9000 -connectionfactory=factory -destination=topic"};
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
        return new String[]{TRANSACTED, SELECTOR};
    }

    /**
     * Builds help text for one exactly matched parameter name, falling back to "Unknown
     * Parameter".
     */
    @Override
    public String getParameterDescription(String parameter)
    {
        String desc = "Unknown Parameter";
        
        if(parameter.equals(RNAME)){
            desc = "Connection URL to the realm";
        }
        else if(parameter.equals(CONNECTION_FACTORY)){
            desc = "Name of the connection factory in the Universal Messaging Realm's JNDI namespace. Must exist";
        }
        else if(parameter.equals(DESTINATION_NAME)){
            desc = "Name of the JMS destination (queue or topic). Must exist";
        }
        else if(parameter.equals(SELECTOR)){
            desc = "Optional JMS message selector";
        }
        else if(parameter.equals(TRANSACTED)){
            desc = "If the session is transacted. Default is "+DEFAULT_TRANSACTED;
        }
        
        return desc;
    }


    /**
     * Only rname is matched ignoring case; the other names must match exactly, and unknown strings
     * are returned unchanged.
     */
    @Override
    public String getNormalisedParameter(String parameter)
    {
        if (parameter.equalsIgnoreCase(RNAME)){
            return RNAME;
        }
        else if(parameter.equals(CONNECTION_FACTORY)){
            return CONNECTION_FACTORY;
        }
        else if(parameter.equals(DESTINATION_NAME)){
            return DESTINATION_NAME;
        }
        else if(parameter.equals(SELECTOR)){
            return SELECTOR;
        }
        else if(parameter.equals(TRANSACTED)){
            return TRANSACTED;
        }
        else{
            return parameter;
        }
    }


    /**
     * Accepts only selector and transacted, matched ignoring case, and reports any other leftover
     * key as InvalidArgumentKeyword. Neither value is range-checked.
     */
    private void addOptionalArguments(Map<String, String> properties) throws Exception
    {
        for (Map.Entry<String, String> entry : properties.entrySet())
        {
            String key = entry.getKey();

            if(key.equalsIgnoreCase(TRANSACTED)){
                transacted = Boolean.parseBoolean(entry.getValue());
            }
            else if(key.equalsIgnoreCase(SELECTOR)){
                selector = entry.getValue();
            }
            else{
                int errorCode = ErrorCodes.InvalidArgumentKeyword;
                logger.fine(ErrorCodes.getErrorContext(errorCode, key));
                UMToolCommon.exit(errorCode);
            }

        }
    }

}
