/*
 * Command-line tool that subscribes synchronously to a channel by pulling events from an iterator
 * on a worker thread until the user presses enter. initialise opens the session, finds the
 * channel, reads the optional selector, start event id and statistics interval, and builds the
 * thread; execute then creates the iterator, starts the thread, blocks on standard input, clears
 * isRunning and joins before closing the iterator. The worker reports failures through
 * thrownException, which execute checks only after the join, so the exit code reflects what
 * stopped the loop.
 */
package com.zallador.um.tools.subscribe;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Subscribe to a channel and consume messages synchronously. 
 * 
 *
 */
public class SubscribeChannel implements UMToolInterface, Runnable{
  //
  // Constants
  //
  public static final String RNAME        = "rname";
  public static final String CHANNEL_NAME = "channelname";
  public static final String MESSAGE      = "message";
  public static final String SELECTOR     = "selector";
  public static final String START_EID    = "starteid";
  public static final String STATEVENTS   = "statevents";
  private static final long DEFAULT_STATEVENTS = 1000;
  //
  // Instance Variables
  //
  private Logger logger;
  private nSession session;
  private nChannel channel;
  /**
   * Created in execute before the worker starts, since run reads from it immediately.
   */
  private nChannelIterator it;
  /**
   * Volatile because it is cleared on the main thread, or by run itself on an error, and read by
   * the worker's loop.
   */
  private volatile boolean isRunning = true;
  private Thread subscribeThread;
  private String selector       = null;
  /**
   * Zero by default; addOptionalArguments accepts -1 and any larger value and rejects anything
   * below -1.
   */
  private long startEID         = 0L;
  private long statEvents       = DEFAULT_STATEVENTS;
  private long receivedCount    = 0;
  /**
   * Set by the worker when it stops on an error; read by execute after the join to pick the exit
   * code.
   */
  private volatile Exception thrownException;

  @Override
  public void execute() throws Exception {
    it = channel.createIterator(selector, startEID);
    subscribeThread.start();
    logger.info("Now receiving messages... press enter to exit");
    // wait for the user to enter something to stop.
    System.in.read();
    // set the isRunning to false to stop the thread.
    isRunning = false;
    // Waiting for the worker means the iterator is not closed while getNext may still be using it,
    // and receivedCount is final when it is logged.
    subscribeThread.join();
    it.close();
    
    // A worker failure is turned into an error code by ErrorCodes.getErrorType and passed to exit.
    if (this.thrownException != null){
      UMToolCommon.exit(ErrorCodes.getErrorType(this.thrownException));
    }
    
    logger.info("Closing connection. Consumed a total of "+receivedCount+" message(s)");
    logger.fine(this.getToolName()+" has now executed");
    
  }

  @Override
  public void initialise(Map<String, String> allOptions, Logger logger)throws Exception {
    
    this.logger = logger;
    this.thrownException = null;

    String initMap = allOptions.toString();
    // Removing rname here and channelname below leaves only optional keys for
    // addOptionalArguments, which treats any other key as invalid; initMap was taken first so the
    // log still shows them.
    session = UMToolCommon.createSession(allOptions.remove(RNAME));
    String channelName = allOptions.remove(CHANNEL_NAME);
    nChannelAttributes chanAtt = new nChannelAttributes(channelName);
    channel = session.findChannel(chanAtt);
    addOptionalArguments(allOptions);
    // The thread is built here but started only in execute, after the iterator exists.
    subscribeThread = new Thread(this);

    this.logger.fine("We have initialised "+this.getToolName()+" with: " + initMap);

  }

  public static void main(String[] args) {
    UMToolCommon.executeTool(new SubscribeChannel(), args, false);
  }

  @Override
  public void close() throws Exception {
    nSessionFactory.close(session);    
  }


  @Override
  public void run(){
    // The timing and byte counters are local to the worker, so only this thread touches them;
    // receivedCount is a field because execute logs it after the join.
    long start = System.currentTimeMillis();
    long eventsSinceLastStats = 0;
    long bytesRead = 0;
    while(isRunning){
      try {
        // Waits with a timeout of 1000; a null result and a timed-out request both loop back to
        // test isRunning, so a stop request is seen once the current wait ends.
        nConsumeEvent event = it.getNext(1000L);
        if(event == null){
          continue;
        }
        receivedCount++;
        UMToolCommon.displayEvent(event);
        eventsSinceLastStats++;
        bytesRead+= event.getEventData().length;
        // Example with statevents=500: the 500th event prints a report over 500 events and their
        // bytes, then the counters reset for the next 500; zero or a negative value never matches,
        // so no report appears.
        if(eventsSinceLastStats == statEvents){
          UMToolCommon.printStatistics(statEvents, bytesRead, System.currentTimeMillis()-start, session);
          eventsSinceLastStats = 0;
          bytesRead = 0;
          start = System.currentTimeMillis();
        }             
      } catch (final nSelectorParserException ex) {
        thrownException = ex;
        logger.warning("Caught parser exception, aborting subscription: " + ex.getMessage());
        isRunning = false;
      } catch (final nRequestTimedOutException ex){
        
      } catch (Exception ex) {
        // Any other failure is logged, kept for execute and stops the loop; the timeout case above
        // does nothing, so the loop simply tries again.
        thrownException = ex;
        logger.severe(ex.getMessage());
        isRunning = false;
      }
    }
  }
  @Override
  public String getToolName() {
    return "SubscribeChannel";
  }

  @Override
  public String getToolDescription() {
    return getToolName() + " reads all the messages from a Universal Messaging channel.";
  }

  @Override
  public String[] getToolExamples() {
    return new String[] { getToolName()+ " -rname=nsp://localhost:9000 -channelname=channel"};
  }

  @Override
  public String getToolCategory() {
    return "5. Subscribe tools";
  }
  @Override
  public String[] getToolArgumentsRequired() {
    return new String[] { RNAME, CHANNEL_NAME };
  }
  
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
      return "Starting EID of the messages to consume";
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
    // Maps any casing of a known option to its constant, e.g. 'StartEID' becomes 'starteid';
    // unknown names come back unchanged.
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
        // Long.parseLong throws on non-numeric text; Integer.parseInt below also rejects values
        // beyond int range even though statEvents is a long.
        startEID = Long.parseLong(entry.getValue());
        if(startEID < -1){
          final int errorType = ErrorCodes.IllegalArgument;
          logger.severe(ErrorCodes.getErrorContext(errorType, key));
          UMToolCommon.exit(errorType);
        }
      } else if(key.equalsIgnoreCase(STATEVENTS)){
        statEvents = Integer.parseInt(entry.getValue());
      } else {
        final int errorType = ErrorCodes.InvalidArgumentKeyword;
        logger.severe(ErrorCodes.getErrorContext(errorType, key));
        UMToolCommon.exit(errorType);
      }
    }
  }
}
