/*
 * Command-line tool that subscribes to a channel asynchronously: execute registers this object as
 * the event listener and then blocks on standard input until the user presses enter. Each
 * delivered event arrives in go, which prints it, counts it and adds its size to the running
 * statistics, printing a report every statEvents events. initialise must run first to open the
 * session, find the channel and read the optional selector, start event id and statistics
 * interval; close releases the session.
 */
package com.zallador.um.tools.subscribe;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Subscribe to a channel and consume messages asynchronously.
 * 
 *
 */
public class SubscribeChannelAsync implements UMToolInterface, nEventListener{
  //
  // Constants
  //
  public static final String RNAME = "rname";
  public static final String CHANNEL_NAME = "channelname";
  public static final String MESSAGE = "message";
  public static final String SELECTOR = "selector";
  public static final String START_EID = "starteid";
  public static final String STATEVENTS = "statevents";
  private static final long DEFAULT_STATEVENTS = 1000;
  //
  // Instance Variables
  //
  private Logger logger;
  private nSession session;
  private nChannel channel;
  private String selector = null;
  private long startEID = 0L;
  private long statEvents = DEFAULT_STATEVENTS;
  /**
   * Volatile because go updates it and execute reads it for the closing message.
   */
  private volatile long receivedCount = 0;
  //
  // Statistics collecting
  //
  private long start;
  private long eventsSinceLastStats = 0;
  private long bytesRead = 0;
  
  @Override
  public void execute() throws Exception {
    // The selector may be null and startEID defaults to 0; both come from addOptionalArguments.
    channel.addSubscriber(this, selector, startEID);
    start = System.currentTimeMillis();
    logger.info("Now receiving messages... press enter to exit");
    // Blocks this thread until standard input yields a byte or ends; the listener keeps receiving
    // events meanwhile.
    System.in.read();
    logger.info("Closing connection. Consumed a total of "+receivedCount+" message(s)");
    logger.fine(getToolName()+" has now executed");
  }

  @Override
  public void initialise(Map<String, String> allOptions, Logger logger)throws Exception {

    this.logger = logger;

    String initMap = allOptions.toString();
    // Removing rname here and channelname below leaves only optional keys for
    // addOptionalArguments, which rejects any other key; initMap was captured first so the log
    // shows them all.
    session = UMToolCommon.createSession(allOptions.remove(RNAME));
    String channelName = allOptions.remove(CHANNEL_NAME);
    nChannelAttributes chanAtt = new nChannelAttributes(channelName);
    channel = session.findChannel(chanAtt);
    addOptionalArguments(allOptions);

    this.logger.fine("We have initialised "+getToolName()+" with: " + initMap);
  }

  public static void main(String[] args) {   
    UMToolCommon.executeTool(new SubscribeChannelAsync(), args, false);

  }

  @Override
  public void close() throws Exception {
    nSessionFactory.close(session);    
  }

  @Override
  public void go(nConsumeEvent event) {
    // Example with the default 1000: the thousandth call prints 1000 events, the bytes summed
    // since the last report and the milliseconds since start, then resets that window;
    // receivedCount itself is never reset.
    receivedCount++;
    UMToolCommon.displayEvent(event);
    eventsSinceLastStats++;
    bytesRead += event.getEventData().length;
    if(eventsSinceLastStats == statEvents){
      UMToolCommon.printStatistics(statEvents, bytesRead, System.currentTimeMillis()-start, session);
      eventsSinceLastStats = 0;
      bytesRead = 0;
      start = System.currentTimeMillis();
    }
  }

  @SuppressWarnings("javadoc")
  @Override
  public String getToolName() {
    return "SubscribeChannelAsync";
  }

  @SuppressWarnings("javadoc")
  @Override
  public String getToolDescription() {
    return getToolName() + " listens for messages on a Universal Messaging channel.";
  }

  @SuppressWarnings("javadoc")
  @Override
  public String[] getToolExamples() {
    return new String[] { getToolName() + " -rname=nsp://localhost:9000 -channelname=channel"  };
  }

  @Override
  public String getToolCategory() {
    return "5. Subscribe tools";
  }

  @SuppressWarnings("javadoc")
  @Override
  public String[] getToolArgumentsRequired() {
    return new String[] { RNAME, CHANNEL_NAME };
  }
  @SuppressWarnings("javadoc")
  @Override
  public String[] getToolArgumentsOptional() {
    return new String[] { SELECTOR, START_EID, STATEVENTS };
  }
  
  @Override
  public String getParameterDescription(String parameter){
    if(parameter.equals(RNAME)){
      return "Connection URL to the realm where the channel exists";
    } else if(parameter.equals(CHANNEL_NAME)){
      return "Name of a channel on the Universal Messaging Realm";
    } else if(parameter.equals(SELECTOR)){
      return "Optional filter for the messages";
    } else if(parameter.equals(START_EID)){
      return "Start EID of the messages to consume";
    } else if(parameter.equals(STATEVENTS)){
      return "How many events to peek before printing event statistics. Default "+DEFAULT_STATEVENTS;
    } else {
      return "Unknown Parameter";
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getNormalisedParameter(final String userParameter)  {
    // Maps any casing of a known option to its constant, e.g. 'ChannelName' becomes 'channelname';
    // unknown names are returned as given.
    if(userParameter.equalsIgnoreCase(RNAME)){
      return RNAME;
    } else if(userParameter.equalsIgnoreCase(CHANNEL_NAME)){
      return CHANNEL_NAME;
    } else if(userParameter.equalsIgnoreCase(SELECTOR)){
      return SELECTOR;
    } else if(userParameter.equalsIgnoreCase(START_EID)){
      return START_EID;
    } else if(userParameter.equalsIgnoreCase(STATEVENTS)){
      return STATEVENTS;
    } else {
      return userParameter;
    }
  }
  /*
   * Add the optional arguments
   */
  private void addOptionalArguments(Map<String, String> allOptions) throws nUMToolMustTerminateException {
    for(Map.Entry<String, String> entry : allOptions.entrySet()){
      String key = entry.getKey();
      if(key.equalsIgnoreCase(SELECTOR)){
        selector = entry.getValue();
      } else if(key.equalsIgnoreCase(START_EID)){
        // No range check is made on the parsed value; it goes directly to addSubscriber in
        // execute.
        startEID = Long.parseLong(entry.getValue());
      } else if(key.equalsIgnoreCase(STATEVENTS)){
        // Integer.parseInt rejects non-numeric text and values beyond int range; zero or a
        // negative value never equals the count in go, so no report is printed.
        statEvents = Integer.parseInt(entry.getValue());
      } else {
        // Any key other than the three optional ones is reported as an invalid keyword; the
        // required keys were already removed in initialise.
        final int errorType = ErrorCodes.InvalidArgumentKeyword;
        logger.severe(ErrorCodes.getErrorContext(errorType, key));
        UMToolCommon.exit(errorType);
      }
    }
  }
}
