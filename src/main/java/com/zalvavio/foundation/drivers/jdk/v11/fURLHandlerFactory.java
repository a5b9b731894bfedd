package com.zalvavio.foundation.drivers.jdk.v11;

/**
 * <P>This is a class that services the requests for URL connections to the endpoint
 * that drives the events to the client.</P>
 *
 */
public class fURLHandlerFactory extends com.zalvavio.foundation.drivers.jdk.v1_9.fURLHandlerFactory
{

}
