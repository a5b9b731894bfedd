package com.zallador.um.tools.utils;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.UMToolCommon;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;

/* (non-Javadoc)
 * <div>Class containing constants and common methods for the JMS Administered Object management tools</div>
 */
public final class JMSAdminCommon extends ToolUtilsCommonBase
{
    private static final String MAX_EVENTS = "maxevents";
    private static final String SYNC_WRITE = "synceachwrite";
    private static final String CONTEXT_FACTORY = "contextfactory";
    private static final String DEFAULT_CONTEXT_FACTORY = "com.zalvavio.nirvana.nSpace.NirvanaContextFactory";
    private static final String DEFAULT_PROVIDER_URL = "nsp://127.0.0.1:9000";

    private JMSAdminCommon()
    {	// Private to prevent instantiation of this class
        throw new IllegalStateException("Instantiating utility class.");
    }
	/**
	 * <div>The common logger for the JMSAdminCommon</div>
	 */
    private static final Logger logger = Logger.getLogger("UMTool");

    /**
     * <p>Helper method to configure properties of requested JMS Administered Object</p>
     * 
     * @param attributes							The attributes of the channel to be requested
     * @param optionalArgs							The optional properties of the channel to be requested
     */
    public static void addOptionalArguments(nChannelAttributes attributes, Map<String, String> optionalArgs)
    {
        // check optional arguments
        if (optionalArgs == null)
        	return;
        
        Iterator<Entry<String, String>> i = optionalArgs.entrySet().iterator();
        while (i.hasNext())
        {
            Entry<String, String> entry = i.next();
            String temp = entry.getKey();
           
	        try
	        {
	            if (temp.equalsIgnoreCase(MAX_EVENTS))
		        {
	            	attributes.setMaxEvents(Integer.parseInt(entry.getValue()));
	            	continue;
		        }
	        
	            if (temp.equalsIgnoreCase(SYNC_WRITE))
		        {
			        attributes.getProperties().setSyncOnEachWrite(Boolean.parseBoolean(entry.getValue()));
			        continue;
		        }
	            
	            // Unsupported option
	            int status = ErrorCodes.InvalidArgumentKeyword;
                getLogger().severe(ErrorCodes.getErrorContext(status, temp));
	            System.exit(status);
	        }
	        catch (nIllegalArgumentException ex)
		    {
	        	int status = ErrorCodes.getErrorType(ex);
                getLogger().severe(ErrorCodes.getErrorContext(status, temp));
		        System.exit(status);
		    }
        }
    }
    
    /** 
     * <p>Helper method to create a JNDI context from a provider URL</p>
     * 
     * @param provider					The provider URL to create a JMS connection from
     * @param optionalArgs				The properties of the environment to be created
     * @return							The newly created JNDI Context
     * @throws Exception
     */
    public static Context createInitialContext(String provider, Map<String, String> optionalArgs) throws Exception
    {
    	// Update environment with SSL / Proxy properties
    	fEnvironment.setProxyEnvironments();
    	fEnvironment.setSSLEnvironments();
    	
		// Set up environment
		Hashtable<String, String> env = new Hashtable<String, String>();
		
		// Get Context Factory
		String contextFactory = DEFAULT_CONTEXT_FACTORY;
		if (optionalArgs.containsKey(CONTEXT_FACTORY))
		{
			contextFactory = optionalArgs.remove(CONTEXT_FACTORY);
		}
		env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		
        // Get Provider URL
        if (provider == null)
            env.put(Context.PROVIDER_URL, DEFAULT_PROVIDER_URL);
        else
        	env.put(Context.PROVIDER_URL, provider);
        
        // Authentication
        if (UMToolCommon.getUsername() != null)
        {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, UMToolCommon.getUsername());
        }
        if (UMToolCommon.getPassword() != null)
        {
    		env.put(Context.SECURITY_CREDENTIALS,UMToolCommon.getPassword());
        }
        
        // SSL Properties
        if (UMToolCommon.getKeystore() != null)
        	env.put("nirvana.ssl.keystore.path", UMToolCommon.getKeystore());
        if (UMToolCommon.getKeystorePasswd() != null)
        	env.put("nirvana.ssl.keystore.pass", UMToolCommon.getKeystorePasswd());
        if (UMToolCommon.getTruststore() != null)
        	env.put("nirvana.ssl.truststore.path", UMToolCommon.getTruststore());
        if (UMToolCommon.getTruststore_passwd() != null)
        	env.put("nirvana.ssl.truststore.pass", UMToolCommon.getTruststore_passwd());
        if (UMToolCommon.getSSLProtocol() != null)
        	env.put("nirvana.ssl.protocol", UMToolCommon.getSSLProtocol());
        if (UMToolCommon.getCipherSuites() != null)
        	env.put("nirvana.ssl.ciphersuite", UMToolCommon.getCipherSuites());
        
        // Attempt to establish initial context via naming service
        InitialContext initialContext = null;
        try
        {
        	initialContext = new InitialContext(env);
        }
        catch (CommunicationException ex)
        {
        	// Could not connect to the naming service
        	int status = ErrorCodes.RealmNotReachable;
        	logger.fine(ErrorCodes.getDescription(status));
			UMToolCommon.exit(status);
        }
        
        return initialContext;
    }
}
