/*
 * Maps each connection factory setting to a lowercase keyword string, plus two entries that hold
 * default values instead of keywords. toString returns that string, and the two equals methods
 * compare a given string with it. Callers can therefore test an argument name against a constant
 * without relying on the enum name.
 */
package com.zallador.um.tools.JMSAdmin.enums;

/**
 * 
 * The list of allowed connection factory fields enum class
 *
 */
public enum ConnectionFactoryFields {

  /**
   * These hold the same strings as the argument-name constants in ViewConnectionFactory, e.g.
   * RNAME is rname.
   */
  RNAME("rname"),
  FACTORY_NAME("factoryname"),
  FACTORY_TYPE("factorytype"),
  CONTEXT_FACTORY("contextfactory"),

  /**
   * These mostly match the labels ViewConnectionFactory logs, written in lower case; for example
   * AutoCreateResource becomes autocreateresource.
   */
  AUTO_CREATE_RESOURCE("autocreateresource"),
  SYNC_TOPIC_ACKS("synctopicacks"),
  SYNC_QUEUE_ACKS("syncqueueacks"),
  WRITE_HANDLER("writehandler"),
  ADAPTER_BUFFER("adapterbuffer"),
  SYNC_NAMED_TOPIC_ACKS("syncnamedtopicacks"),
  PERMITTED_KEEP_ALIVES_MISSED("permittedkeepalivesmissed"),
  CONNECTION_TIMEOUT("connectiontimeout"),
  USE_JMS_ENGINE("usejmsengine"),
  RECONNECT_INTERVAL("reconnectinterval"),
  IMMEDIATE_RECONNECT("immediatereconnect"),
  AUTO_RECONNECT_AFTER_ACL("autoreconnectafteracl"),
  THREAD_POOL_SIZE("threadpoolsize"),
  REDELIVERED_SIZE("redeliveredsize"),
  UN_ACKED_SIZE("unackedsize"),
  USE_INFINITE_WINDOW_SIZE("useinfinitewindowsize"),
  WINDOW_SIZE("windowsize"),
  AUTO_ACK_COUNT("autoackcount"),
  GLOBAL_STORE_CAPACITY("globalstorecapacity"),
  SYNC_TIME("synctime"),
  SYNC_BATCH_SIZE("syncbatchsize"),
  INITIAL_CONNECTION_RETRY_COUNT("initialconnectionretrycount"),
  SYNC_WRITES_TO_DISC("syncwritestodisc"),
  ENABLE_SINGLE_QUEUE_ACK("enablesinglequeueack"),
  ENABLE_SINGLE_SHARED_DURABLE_ACK("enablesingleshareddurableack"),
  ENABLE_SHARED_DURABLE("enableshareddurable"),
  MAX_RECONNECT_ATTEMPTS("maxreconnectattempts"),
  CONX_EXCEPTION_ON_RETRY_FAILURE("conxexceptiononretryfailure"),
  RETRY_COMMIT("retrycommit"),
  RANDOM_RNAMES("randomrnames"),
  ENABLE_MULTIPLEXED_CONNECTIONS("enablemultiplexedconnections"),
  /**
   * The constant name DTYPE differs from its keyword durabletype.
   */
  DTYPE("durabletype"),
  FOLLOW_THE_MASTER("followthemaster"),
  
  CONNECTION_URL("connectionurl"),

  /**
   * These two carry values rather than keywords, a context factory class name and a provider URL,
   * so toString returns that value.
   */
  DEFAULT_CONTEXT_FACTORY("com.zalvavio.nirvana.nSpace.NirvanaContextFactory"),
  DEFAULT_PROVIDER_URL("nsp://127.0.0.1:9000")
  ;

  private final String fieldValue;

  private ConnectionFactoryFields(String fieldValue) {
    this.fieldValue = fieldValue;
  }

  @Override
  public final String toString() {
    return this.fieldValue;
  }

  /**
   * Case-sensitive match against the stored string; a null argument throws NullPointerException
   * because equals is called on it.
   */
  public final boolean equalsConstant(String value) {
    return value.equals(fieldValue);
  }

  /**
   * Like equalsConstant but ignores case, so RName matches RNAME; null still throws.
   */
  public final boolean equalsConstantIgnoreCase(String value) {
    return value.equalsIgnoreCase(fieldValue);
  }
}
