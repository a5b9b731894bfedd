package com.zallador.um.tools.utils;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.UMToolCommon;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/* (non-Javadoc)
 * <div>Utility methods and constants for the JMS tools</div>
 */
public final class JMSCommon extends ToolUtilsCommonBase
{
	/*
	 * Instantiating utility class
	 * @throws IllegalStateException always
	 */
	private JMSCommon() 
	{
		throw new IllegalStateException("Instantiating utility class.");
	}
	
	private static final String UM_CONTEXT_FACTORY = "com.zalvavio.nirvana.nSpace.NirvanaContextFactory";
	private static final String UM_DEFAULT_URL = "nsp://127.0.0.1:9000";
	private static final String SIMPLE = "simple";

	/**
	 * <p>Return initial JNDI context using the input URL</p>
	 * 
	 * @param url						The URL to create the JNDI Context from
	 * @return							The JNDI context with a context factory and url set
	 * @throws javax.naming.NamingException
	 */
	public static Context getJNDIContext(String url)  throws NamingException
	{
		Hashtable<String,String> env = new Hashtable<String,String>();
		
	    env.put(Context.INITIAL_CONTEXT_FACTORY, JMSCommon.UM_CONTEXT_FACTORY);
	    
	    if (url == null)
            env.put(Context.PROVIDER_URL, JMSCommon.UM_DEFAULT_URL);
        else
        	env.put(Context.PROVIDER_URL, url);
	    
	    // Authentication
	    String username = UMToolCommon.getUsername();
	    if (username == null)
	    {
	    	username = fEnvironment.getUsername(); // use current user
	    }
	    String password = UMToolCommon.getPassword();
	    if (password == null)
	    {
	    	password = "";
	    }
	    env.put(Context.SECURITY_AUTHENTICATION, SIMPLE);
	    env.put(Context.SECURITY_PRINCIPAL, username);
	    env.put(Context.SECURITY_CREDENTIALS, password);
	    
	    // SSL Properties
        if (UMToolCommon.getKeystore() != null)
        	env.put("nirvana.ssl.keystore.path",UMToolCommon.getKeystore());
        if (UMToolCommon.getKeystorePasswd() != null)
        	env.put("nirvana.ssl.keystore.pass",UMToolCommon.getKeystorePasswd());
        if (UMToolCommon.getTruststore() != null)
        	env.put("nirvana.ssl.truststore.path",UMToolCommon.getTruststore());
        if (UMToolCommon.getTruststore_passwd() != null)
        	env.put("nirvana.ssl.truststore.pass",UMToolCommon.getTruststore_passwd());
        if (UMToolCommon.getSSLProtocol() != null)
        	env.put("nirvana.ssl.protocol", UMToolCommon.getSSLProtocol());
        if (UMToolCommon.getCipherSuites() != null)
        	env.put("nirvana.ssl.ciphersuite", UMToolCommon.getCipherSuites());
	    
	    return new InitialContext(env);
	}

	/**
	 * <p>Display details of incoming JMS message</p>
	 * 
	 * @param msg								The JMS message to display details of
	 * @throws javax.jms.JMSException
	 */
	public static void displayJMSMessage(Message msg) throws JMSException 
	{
		getLogger().info("JMS MSG ID : " + msg.getJMSMessageID());
		getLogger().info("JMS DELIVERY MODE : " + msg.getJMSDeliveryMode());
		getLogger().info("JMS TIME STAMP : " + msg.getJMSTimestamp());
		getLogger().info("JMS PROPERTIES : ");
		displayJMSProperties(msg);
	}

	/**
	 * <p>Display details of incoming JMS message properties</p>
	 * 
	 * @param msg								The JMS message to display properties of
	 * @throws JMSException
	 */
	private static void displayJMSProperties(Message msg) throws JMSException 
	{
		Enumeration<?> msgProperties = msg.getPropertyNames();
		getLogger().info("----------------------------------------------------------------");
		while (msgProperties.hasMoreElements()) 
		{
			String propName = (String) msgProperties.nextElement();
			Object propValue = msg.getObjectProperty(propName);
			getLogger().info(propName + " : " + propValue.toString());
		}
		getLogger().info("----------------------------------------------------------------");
	}
}
