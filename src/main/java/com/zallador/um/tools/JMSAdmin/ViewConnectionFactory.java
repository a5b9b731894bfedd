/*
 * Looks up a connection factory by name in a naming context built from a realm URL, and logs its
 * settings one per line. initialise must run before execute, because execute reads the fields it
 * sets. initialise pulls the factory name and realm URL out of the argument map and keeps the
 * rest. execute builds the context from the URL and that leftover map, rejects any key still left,
 * casts the lookup result to the client's factory implementation and prints each getter. close
 * releases the context once execute has created it.
 */
package com.zallador.um.tools.JMSAdmin;

import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.JMSAdminCommon;

import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;

public class ViewConnectionFactory implements UMToolInterface {

  /**
   * Supplied by initialise and null until then, so every logging call in execute depends on
   * initialise having run.
   */
  private Logger logger;

  public static final String RNAME = "rname";
  public static final String FACTORY_NAME = "factoryname";
  public static final String CONTEXT_FACTORY = "contextfactory";

  private String factoryName;
  private String realmUrl;
  /**
   * This is the caller's own map object, so the removals in initialise also change the map the
   * caller holds.
   */
  private Map<String, String> optArgs;
  /**
   * Null until execute creates it, which is why close checks for null before closing.
   */
  private Context context;

  @Override
  public void execute() throws Exception {
    // Set up the naming context
    context = JMSAdminCommon.createInitialContext(realmUrl, optArgs);

    // Runs after the context is built from this same map, so it judges whatever keys remain at
    // that point. Any remaining key is treated as an unrecognised keyword, and the tool exits with
    // that error code.
    if (!optArgs.isEmpty()) {
      int errorCode = ErrorCodes.InvalidArgumentKeyword;
      // Only the first leftover key in the map's iteration order is named in the message, even
      // when several remain.
      logger.severe(ErrorCodes.getErrorContext(errorCode, optArgs.entrySet().iterator().next().getKey()));
      UMToolCommon.exit(errorCode);
    }

    // The cast requires the bound object to be the client's connection factory implementation, or
    // a ClassCastException is thrown. A name that is not bound makes lookup throw a
    // NamingException.
    ConnectionFactoryImpl connectionFactory = (ConnectionFactoryImpl) context.lookup(factoryName);

    // Labels do not always match the getter they print; for example ImmediateReconnect reads
    // getReconnectImmediately and RedeliveredSize reads getMaxRedelivery.
    logger.info("AutoCreateResource: " + connectionFactory.getAutoCreateResource());
    logger.info("SyncTopicAcks: " + connectionFactory.getSyncTopicAcks());
    logger.info("SyncQueueAcks: " + connectionFactory.getSyncQueueAcks());
    logger.info("WriteHandler: " + connectionFactory.getWriteHandler());
    logger.info("AdapterBuffer: " + connectionFactory.getAdapterBuffer());
    logger.info("SyncNamedTopicAcks: " + connectionFactory.getSyncNamedTopicAcks());
    logger.info("PermittedKeepAlivesMissed: " + connectionFactory.getPermittedKeepAlivesMissed());
    logger.info("ConnectionTimeout: " + connectionFactory.getConnectionTimeout());
    logger.info("UseJMSEngine: " + connectionFactory.getUseJMSEngine());
    logger.info("ReconnectInterval: " + connectionFactory.getReconnectInterval());
    logger.info("ImmediateReconnect: " + connectionFactory.getReconnectImmediately());
    logger.info("AutoReconnectAfterACL: " + connectionFactory.getAutoReconnectAfterACL());
    logger.info("ThreadPoolSize: " + connectionFactory.getMessageThreadPoolSize());
    logger.info("RedeliveredSize: " + connectionFactory.getMaxRedelivery());
    logger.info("UnAckedSize: " + connectionFactory.getMaxUnackedSize());
    logger.info("useInfiniteWindowSize: " + connectionFactory.isInfiniteWindow());
    logger.info("WindowSize: " + connectionFactory.getQueueWindowSize());
    logger.info("AutoAckCount: " + connectionFactory.getAutoAckCount());
    logger.info("GlobalStoreCapacity: " + connectionFactory.getGlobalStoreCapacity());
    logger.info("SyncTime: " + connectionFactory.getSyncTime());
    logger.info("SyncBatchSize: " + connectionFactory.getSyncBatchSize());
    logger.info("InitialConnectionRetryCount: " + connectionFactory.getInitialConnectionRetry());
    logger.info("SyncWritesToDisc: " + connectionFactory.getSyncWrites());
    logger.info("EnableSingleQueueAck: " + connectionFactory.getEnabledSingleQueueAck());
    logger.info("EnableSingleSharedDurableAck: " + connectionFactory.getEnabledSingleSharedDurableAck());
    // Both flags compare the same durable type, so at most one of EnableSharedDurable and
    // EnableSerialDurable prints true. Any other type prints false for both.
    logger.info("EnableSharedDurable: " + (nDurableAttributes.nDurableType.Shared == connectionFactory.getDurableType()));
    logger.info("EnableSerialDurable: " + (nDurableAttributes.nDurableType.Serial == connectionFactory.getDurableType()));
    logger.info("DurableType: " + connectionFactory.getDurableType());
    logger.info("MaxReconnectAttempts: " + connectionFactory.getMaxReconAttempts());
    logger.info("ConxExceptionOnRetryFailure: " + connectionFactory.getConxExceptionOnFailure());
    logger.info("RetryCommit: " + connectionFactory.getRetryCommit());
    logger.info("RandomRNames: " + connectionFactory.getRandomiseRNames());
    logger.info("EnableMultiplexedConnections: " + connectionFactory.getEnableMultiplexedConnections());
    // This value goes to standard output rather than through the logger, so logger level and
    // handlers do not affect it.
    System.out.println("FollowTheMaster: " + connectionFactory.isFollowMaster());
    
    // Closed here only on the success path; an exception thrown earlier leaves the context for
    // close to release.
    context.close();
    logger.fine(getToolName() + " has now executed");
  }

  public static void main(String[] args) {
    UMToolCommon.executeTool(new ViewConnectionFactory(), args, false);
  }

  @Override
  public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {
    this.logger = logger;
    // Captured before the mandatory keys are removed, so the log line shows every argument as it
    // was given.
    String argsText = optArgs.toString();

    // remove mandatory options
    this.factoryName = optArgs.remove(FACTORY_NAME);
    // Map.remove returns null when a key is absent, so a missing option leaves the matching field
    // null.
    this.realmUrl = optArgs.remove(RNAME);
    this.optArgs = optArgs;

    this.logger.fine("We have initialised " + getToolName() + " with: " + argsText);
  }

  @Override
  public void close() throws Exception {
    if (context != null) {
      context.close();
    }
  }

  @Override
  public String getToolName() {
    return "ViewConnectionFactory";
  }

  @Override
  public String getToolDescription() {
    return getToolName() + " views settings of a JMS connection factory on the specified server";
  }

  @Override
  public String[] getToolExamples() {
    String[] example = new String[1];
    // Shows the two required keywords in key=value form, with nsp as the realm URL scheme.
    example[0] = getToolName() + " -rname=nsp://localhost:9000 -factoryname=factory0";
    return example;
  }

  @Override
  public String getToolCategory() {
    return "8. JMS tools";
  }

  @Override
  public String[] getToolArgumentsRequired() {
    return new String[] { RNAME, FACTORY_NAME };
  }

  @Override
  public String[] getToolArgumentsOptional() {
    // contextfactory is not removed in initialise, so when given it stays in optArgs and reaches
    // createInitialContext with the rest.
    return new String[] { CONTEXT_FACTORY };
  }

  @Override
  public String getParameterDescription(String parameter) {
    if (parameter.equals(RNAME)) {
      return "URL of the realm to which the ConnectionFactory is attached";
    } else if (parameter.equals(FACTORY_NAME)) {
      return "Name of the connection factory to locate";
    } else if (parameter.equals(CONTEXT_FACTORY)) {
      return "The name of the ContextFactory class to use (default: com.zalvavio.nirvana.nSpace.NirvanaContextFactory)";
    }
    // Any other name falls through to here; the checks use case-sensitive equals, so a differently
    // cased keyword also gets this text.
    return "Unknown Parameter";
  }

  @Override
  public String getNormalisedParameter(String parameter) {
    if (parameter.equalsIgnoreCase(RNAME)) {
      return RNAME;
    } else if (parameter.equalsIgnoreCase(FACTORY_NAME)) {
      return FACTORY_NAME;
    }
    // Only rname and factoryname are matched ignoring case and returned in lower case; for example
    // RName gives rname, but ContextFactory comes back unchanged.
    return parameter;
  }
}
