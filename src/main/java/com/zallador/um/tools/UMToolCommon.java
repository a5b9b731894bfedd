/*
 * Runs command-line tools through a fixed lifecycle and supplies shared helpers for them.
 * executeTool checks for help and for required arguments, moves the credential and SSL options out
 * of the argument map into static fields, then calls the tool's initialise, execute and close in
 * that order and ends the JVM with an exit code. The session and realm-node factories read those
 * same static fields, so they only see credentials and SSL settings after executeTool has stored
 * them. Helpers report fatal failures by calling exit, which throws nUMToolMustTerminateException;
 * executeTool turns that into a process exit code. The remaining methods build help text and log
 * events, properties and throughput.
 */
package com.zallador.um.tools;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * This class contains a list of utility methods used by the various Universal Messaging
 * tools. This includes some help functionality and some Universal Messaging utilities.
 */
public class UMToolCommon
{
	/**
	 * Wrap width used by splitStringOverLines; at Integer.MAX_VALUE no realistic line reaches it,
	 * so help text keeps the line breaks it was built with.
	 */
	private static final int LINE_LENGTH=Integer.MAX_VALUE;
	
	public static final String EXAMPLE_RNAME="nsp://localhost:9000";
	public static final String EXAMPLE_RNAME_CLUSTER="nsp://localhost:9000,nsp://localhost:9001,nsp://localhost:9002";
	
	/**
	 * Common Universal Messaging runner parameters, representing the credentials and the UM realm 
	 * server RNAME.
	 */
	public static final String 	USERNAME_PARAMETER="username", 
								PASSWORD_PARAMETER="password",
								RNAME_PARAMETER="rname";
	/**
	 * Set only by setUserAndPass and kept for the life of the JVM; a null username makes the
	 * session and realm-node factories connect without credentials.
	 */
	private static String 	username=null, 
							password=null;
	
	/**
	 * Common Universal Messaging runner parameters, representing the SSL settings.
	 */
	public static final String 	KEYSTORE_PARAMETER="key_store",
								TRUSTSTORE_PARAMETER="trust_store",
								KEYSTORE_PASSWD_PARAMETER="keystore_passwd",
								TRUSTSTORE_PASSWD_PARAMETER="truststore_passwd",
								SSL_PROTOCOL_PARAMETER="ssl_protocol",
								CIPHER_SUITES_PARAMETER="cipher_suites";
	
	/**
	 * Filled by setSSLParameters and applied to every session attributes object built here; a null
	 * value leaves that setting untouched.
	 */
	private static	String keystore=null, keystore_passwd=null,
							truststore=null, truststore_passwd=null,
							ssl_protocol=null, cipher_suites=null;
	
	public static final String EXIT_MESSAGE_SUCCESS = "Tool execution has finished successfully.";
	public static final String EXIT_MESSAGE_FAILURE = "Tool execution was unsuccessful.";
	
	/**
	 * Enables a tool to be run from the command line. The tool is examined, its command line arguments
	 * checked, initialised and executed. If a help argument is present, or the required arguments are 
	 * missing, runtool will exit and a help message will be displayed.
	 * @param tool The tool that is being executed
	 * @param args The command line arguments to this runner
	 * @param validateParameters whether the tool parameters should be checked for fully spelled out parameter names 
	 * and ensure complete separation of parameter name from value.
	 *
	 */
	public static void executeTool(final UMToolInterface tool, final String [] args, final boolean validateParameters)
	{
		// Help is checked before required arguments, so a help request ends with exit code 0 even
		// when required arguments are missing.
		if(ArgumentParser.isHelpArgument(args, validateParameters))
		{
			UMToolCommon.printToolUsage(tool);
			// doExit ends the JVM, so control never reaches the argument mapping below.
			UMToolCommon.doExit(0);	
		}
			
		final Map<String, String> argumentPairs=ArgumentParser.mapArguments(args, validateParameters);
		if (! ArgumentParser.hasRequiredArguments(argumentPairs, tool.getToolArgumentsRequired()))
		{
			UMToolCommon.printToolUsage(tool);
			// Missing required arguments end the process with code 253 after the usage text is
			// printed.
			UMToolCommon.doExit(ErrorCodes.NotEnoughParametersSupplied);
		}
		
		executeTool(tool, argumentPairs);
	}
	
	/**
	 * Initialises, executes and closes the tool using the given parameter map.
	 * @param tool The tool object that is being executed
	 * @param argumentPairs The parameter map that the tool will use
	 * 
	 */
	private static void executeTool(final UMToolInterface tool, final Map<String, String> argumentPairs)
	{
		// Holds the failure that decides the exit code; it stays null on success and when the tool
		// asked to exit successfully.
		Exception ex = null;

		try
		{
			// Credentials and SSL options are removed from the map before initialise, so the tool
			// never sees them among its own arguments, and the factories find them in the static
			// fields instead.
			setUserAndPass(argumentPairs);
			setSSLParameters(argumentPairs);
			
			ToolUtilsCommonBase.setLogger(UMTools.LOGGER);
			tool.initialise(argumentPairs, UMTools.LOGGER);			
			tool.execute();
		}
		catch(final Exception e)
		{
			// A terminate exception flagged as success counts as a normal run, so ex stays null
			// and close is told the tool succeeded.
			if(! checkForExitSuccess(e))
			{
				ex = e;
			}
		}
		finally
		{
			try
			{
				// close always runs, even after a failure, and receives that failure; the default
				// implementation turns a non-null ex into a terminate exception.
				tool.close(ex);
				
				// The outcome message is logged only when close returns normally.
				if(ex == null)
				{
					UMTools.LOGGER.fine(EXIT_MESSAGE_SUCCESS);
				}
				else
				{
					UMTools.LOGGER.warning(UMToolCommon.EXIT_MESSAGE_FAILURE);
				}
			}
			catch(final Exception e)
			{
				/*
				 * Exceptions thrown by close method may not be reported back to the start code as they can only result in System.exit.  
				 * However, close should be able to process the initial exception and, possibly, throwing an
				 * exception of its own.  The exception thrown by close supersedes the original exception.
				 * If there was no original exception, let close handle the error. 
				 */
				if(ex == null && ! checkForExitSuccess(e))
				{
					// Reached only when the run itself succeeded; when ex is already set, any
					// exception thrown by close is dropped here and ex alone decides the exit code
					// below.
					processExceptionAndTerminate(e);
				}
			}	
		}

		// Runs after the finally block, so a failing run exits only after close has had its chance
		// to clean up.
		if(ex != null)
		{
			processExceptionAndTerminate(ex);
		}

		// Reached only on success, because processExceptionAndTerminate has already ended the JVM
		// otherwise.
		doExit(0);
	}

	/**
	 * Each value is removed from the map as it is read; an absent key keeps any earlier value
	 * rather than resetting it to null.
	 */
	private static void setUserAndPass(final Map<String, String> argumentPairs)
	{
		if (argumentPairs.containsKey(USERNAME_PARAMETER) == true)
		{
			username = argumentPairs.remove(USERNAME_PARAMETER);
		}
		if (argumentPairs.containsKey(PASSWORD_PARAMETER) == true)
		{
			password = argumentPairs.remove(PASSWORD_PARAMETER);
		}
	}

	
	/**
	 * Uses the same consume-and-store pattern as setUserAndPass for the six SSL options; an absent
	 * key keeps the previous static value.
	 */
	private static void setSSLParameters(final Map<String, String> argumentPairs)
	{
		if(argumentPairs.containsKey(KEYSTORE_PARAMETER))
		{
			keystore = argumentPairs.remove(KEYSTORE_PARAMETER);
		}
		if(argumentPairs.containsKey(TRUSTSTORE_PARAMETER))
		{
			truststore = argumentPairs.remove(TRUSTSTORE_PARAMETER);
		}
		if(argumentPairs.containsKey(KEYSTORE_PASSWD_PARAMETER))
		{
			keystore_passwd = argumentPairs.remove(KEYSTORE_PASSWD_PARAMETER);
		}
		if(argumentPairs.containsKey(TRUSTSTORE_PASSWD_PARAMETER))
		{
			truststore_passwd = argumentPairs.remove(TRUSTSTORE_PASSWD_PARAMETER);
		}
		if(argumentPairs.containsKey(SSL_PROTOCOL_PARAMETER))
		{
			ssl_protocol = argumentPairs.remove(SSL_PROTOCOL_PARAMETER);
		}
		if(argumentPairs.containsKey(CIPHER_SUITES_PARAMETER))
		{
			cipher_suites = argumentPairs.remove(CIPHER_SUITES_PARAMETER);
		}
	}
	
	public static String getKeystore() {
		return keystore;
	}
	
	public static String getKeystorePasswd() {
		return keystore_passwd;
	}
	
	public static String getTruststore() {
		return truststore;
	}
	
	public static String getTruststore_passwd() {
		return truststore_passwd;
	}
	
	public static String getSSLProtocol() {
		return ssl_protocol;
	}
	
	public static String getCipherSuites() {
		return cipher_suites;
	}
	
	public static String getUsername()
	{
		return username;
	}
	
	public static String getPassword()
	{
		return password;
	}
	
	
	/**
	 * Prints usage and help information for the given tool.
	 * This takes into account the required and optional parameter, and uses toolExamples if the help is provided for that tool.
	 * @param tool The tool object that is being run
	 *
	 */
	private static void printToolUsage(final UMToolInterface tool)
	{
		final StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("UM Tools Runner\n\n");
		sbuilder.append(tool.getToolDescription());
		sbuilder.append("\n\n");
		sbuilder.append("Usage: \n");
		
		/*
		 *  Check here whether the tool uses RNAME.  If it does, some additional information is displayed to the user.
		 */
		boolean usesRnameParam = false;
				
		// Each required argument appears as -name=<name>, so required {rname, channel} gives
		// "runUMTool <tool> -rname=<rname> -channel=<channel> [optional_args]". Meeting rname also
		// turns on the cluster note printed further down.
		sbuilder.append(getRunnerName()).append(" ").append(tool.getToolName()).append(" ");
		for(final String param : tool.getToolArgumentsRequired())
		{
			if (RNAME_PARAMETER.equals(param))
			{
				usesRnameParam = true;
			}
			sbuilder.append("-").append(param).append("=<").append(param).append("> ");
		}
		sbuilder.append("[optional_args]\n\n");
		
		// A null examples array skips the whole Examples section, as the interface contract
		// allows.
		if(tool.getToolExamples() != null)
		{
			sbuilder.append("Examples:\n");
			for(final String example : tool.getToolExamples())
			{
				sbuilder.append(example).append("\n");
			}
			sbuilder.append("\n");
		}
		
		if (usesRnameParam)
		{
			sbuilder.append("When connecting to the nodes in a UM cluster, the rname parameter should ").append
				("specify comma-separated list of rnames of clustered nodes.\n");
			sbuilder.append("For example, -rname=").
				append(EXAMPLE_RNAME_CLUSTER);
			sbuilder.append("\n\n");
		}
		
		sbuilder.append("Required arguments:\n");
		// The aligned parameter table is printed only when both the required and the optional
		// arrays are non-null.
		if(tool.getToolArgumentsRequired() != null && tool.getToolArgumentsOptional() != null)
		{				
			final ArrayList<String> arguments = new ArrayList<String>();
			Collections.addAll(arguments, tool.getToolArgumentsRequired());
			Collections.addAll(arguments, tool.getToolArgumentsOptional());
		
			// The longest name across required and optional parameters sets one column for every
			// description; for rname (5) and channel (7) the width is 7, so rname gets two padding
			// spaces.
			final int maxLength = getMaxLength(arguments);
			for(final String param : tool.getToolArgumentsRequired())
			{							
				sbuilder.append(getToolParameterDescription(tool, param, maxLength));
			}
			
			sbuilder.append("\nOptional Parameters:\n");
			for(final String param : tool.getToolArgumentsOptional())
			{
				sbuilder.append(getToolParameterDescription(tool, param, maxLength));
			}
			
			// append on the standard information. Except for the Offline tool user/pass is not required, so don't print info about it	
			if (!tool.getToolName().equals("ExportEventsFromOfflineMemFile"))
			{
				// When every tool parameter is shorter than "username" (8 characters), the padding
				// count is negative and getWhitespaces returns an empty string, so these rows are
				// simply unpadded.
				sbuilder.append("\t").append(USERNAME_PARAMETER).append(getWhitespaces(maxLength - USERNAME_PARAMETER.length())).append(" : Your Universal Messaging server username\n");
				sbuilder.append("\t").append(PASSWORD_PARAMETER).append(getWhitespaces(maxLength - PASSWORD_PARAMETER.length())).append(" : Your Universal Messaging server password\n");
			}
		}
		
		// The help text goes through the tools logger at INFO level rather than straight to a
		// stream.
		UMTools.LOGGER.info(splitStringOverLines(sbuilder.toString()));
	}
	
	/**
	 * Returns 0 for an empty list, which gives every row zero padding.
	 */
	private static int getMaxLength(final ArrayList<String> arguments)
	{
		int max = 0;
		for(final String s : arguments)
		{
			if(max < s.length())
			{
				max = s.length();
			}
		}
		return max;
	}
	
	/**
	 * Gets the standard name of the runner tool.
	 * @return The command string for this runner
	 *
	 */
	public static String getRunnerName()
	{
		// Command name shown at the start of every usage line.
		return "runUMTool";
	}
	
	/**
	 * Take a string and split it over lines
	 * @param input The input string
	 * @return String The string split over multiple lines
	 *
	 */
	public static String splitStringOverLines(final String input)
	{
		return splitStringOverLines(input, LINE_LENGTH);
	}

	 /**
	  * Splits on newlines, then on single spaces, and writes each word followed by one space and
	  * each source line followed by a newline. String.split drops trailing empty pieces, so
	  * trailing blank lines disappear: "a\n\n" becomes "a \n" and "Usage: \n" stays "Usage: \n".
	  * Double spaces survive as empty words, so "a  b" gives "a  b ".
	  */
	 private static String splitStringOverLines(final String input, final int maxLineLength) 
	 {
	     final StringBuilder builtString = new StringBuilder();
	     final String[] lines = input.split("\n");
	     for(final String line : lines)
	     {
	    	 final String[] words = line.split(" ");
	    	 int lineLen = 0;
	    	 for(final String word : words)
	    	 {
	    		 // Only the characters of words are counted, not the separating spaces, and after
	    		 // a break the count restarts at zero.
	    		 lineLen+=word.length();
	    		 
		    	 if(lineLen > maxLineLength)
		    	 {
		    		 builtString.append("\n");
		    		 lineLen = 0;
		    	 }
		    	 
	    		 builtString.append(word);
	    		 builtString.append(" ");
	    	 }
	    	 builtString.append("\n");
	     }

	     return builtString.toString();
	 }
	 
	 private static String getToolParameterDescription(final UMToolInterface tool, final String parameterName, final int maxLength)
	 {	
		 final StringBuilder description = new StringBuilder();
		 final String parameterDescription = tool.getParameterDescription(parameterName);
		 final String whiteSpace = getWhitespaces(maxLength - parameterName.length());
		 // Continuation lines of a multi-line description get two tabs of indent, so they sit
		 // under the description instead of at the left margin.
		 final String toReturn = parameterDescription.replace("\n", "\n\t\t");
		 description.append("\t").append(parameterName).append(whiteSpace).append(" : ").append(toReturn).append("\n");
		 return description.toString();
	 }	 
	 
	 /**
	  * A zero or negative count yields an empty string.
	  */
	 private static String getWhitespaces(final int numberOfSpaces)
	 {
		 final StringBuilder whiteSpace = new StringBuilder();
		 for(int i = 0; i < numberOfSpaces; i++)
		 {
			 whiteSpace.append(" ");
		 }
		 return whiteSpace.toString();	 
	 }
	 
	/**
	 * Always throws instead of exiting, so executeTool can still call the tool's close before the
	 * JVM ends; the value travels inside the exception.
	 */
	public static void exit(final int value) throws nUMToolMustTerminateException
	{
		throw new nUMToolMustTerminateException(value);
	}

	/**
	 * Ends the JVM at once; unlike exit, it skips close and any other cleanup.
	 */
	public static void doExit(final int value)
	{
		System.exit(value);
	}
	
	/**
	 * Creates a new administration session.
	 * @param realmPointer The rname of the realm server
	 * @return nAdminSession Administration session  
	 */
	public static nAdminSession createAdminSession(final String realmPointer) throws nUMToolMustTerminateException, nBaseClientException
	{
		nAdminSession adminSession = null;
		
		try
		{
			// Applies the stored SSL settings to the realm address before connecting.
			final nSessionAttributes sessionAttributes = getSessionAttributes(realmPointer);
			
			// The username alone chooses the factory overload; a username set without a password
			// passes a null password.
			if(username != null)
			{
				adminSession = nAdminSessionFactory.createAdmin(sessionAttributes, username, password);
			}
			else
			{
				adminSession = nAdminSessionFactory.createAdmin(sessionAttributes);
			}
			// Every caught failure below ends in exit, which always throws, so a failed connection
			// never produces a null return.
			adminSession.init();
		}
		catch(nIllegalArgumentException e)
		{
			// Argument errors, such as a malformed rname, are logged together with the realm
			// string, while other client errors are logged with only the generic description.
			final int em = ErrorCodes.getErrorType(e);
			UMTools.LOGGER.log(Level.SEVERE, ErrorCodes.getErrorContext(em, realmPointer), e);
			exit(em);
		}
		catch (nBaseClientException e)
		{
			final int em = ErrorCodes.getErrorType(e);
			UMTools.LOGGER.log(Level.SEVERE, ErrorCodes.getDescription(em), e);
			exit(em);
		}
		
		return adminSession;
	}
	
	/**
	 * Creates a new client session.
	 * @param realmPointer The rname of the realm server
	 * @return nSession Session object
	 */
	public static nSession createSession(final String realmPointer) throws nUMToolMustTerminateException
	{		
		nSession session = null;
		
		try 
		{
			// With throwOnError true, failures are logged and passed to exit inside the call; if a
			// client exception still surfaces here, null is returned.
			session = createSession(realmPointer, true);
		} 
		catch (nIllegalArgumentException iae) 
		{
			//Error already handled
		} 
		catch(nBaseClientException bce) 
		{
			//Error already handled
		}

		return session;
	}
	
	/**
	 * Creates a new client session.
	 * @param realmPointer The rname of the realm server
	 * @param throwOnError Any errors should cause the program to exit
	 * @return nSession Session object
	 * @throws nIllegalArgumentException If the realm string is malformed
	 * @throws nBaseClientException If the method fails to connect to the given realm
	 */
	public static nSession createSession(final String realmPointer, final boolean throwOnError) throws nUMToolMustTerminateException, nBaseClientException
	{
		nSession session = null;
		try
		{
			final nSessionAttributes sessionAttributes = getSessionAttributes(realmPointer);
			
			if(username != null)
			{
				session = nSessionFactory.create(sessionAttributes, username, password);
			}
			else
			{
				session = nSessionFactory.create(sessionAttributes);
			}
			session.init();
		}
		catch (nIllegalArgumentException e)
		{
			// With throwOnError false the raw exception goes back to the caller without logging,
			// leaving the handling to the caller.
			if(! throwOnError)
			{
				throw e;
			}
			final int em = ErrorCodes.getErrorType(e);
			UMTools.LOGGER.log(Level.SEVERE, ErrorCodes.getErrorContext(em, realmPointer), e);
			exit(em);
		}
		catch (nBaseClientException e)
		{
			if(! throwOnError)
			{
				throw e;
			}
			final int em = ErrorCodes.getErrorType(e);
			UMTools.LOGGER.log(Level.SEVERE, ErrorCodes.getDescription(em), e);
			exit(em);
			
		}

		return session;
	}
	
	/**
	 * Creates a new client session that delivers data group events to the given listener.
	 * @param realmPointer The rname of the realm server
	 * @param listener Receives the data group events delivered to this session
	 * @return nSession Session object
	 */
	public static nSession createSession(final String realmPointer, final nDataStreamListener listener) throws nUMToolMustTerminateException
	{
		nSession session = null;
		try
		{
			final nSessionAttributes sessionAttributes = getSessionAttributes(realmPointer);
			
			// The listener is given to the factory, so it is in place before init connects the session.
			if(username != null)
			{
				session = nSessionFactory.create(sessionAttributes, listener, username, password);
			}
			else
			{
				session = nSessionFactory.create(sessionAttributes, listener);
			}
			session.init();
		}
		catch (nIllegalArgumentException e)
		{
			final int em = ErrorCodes.getErrorType(e);
			UMTools.LOGGER.log(Level.SEVERE, ErrorCodes.getErrorContext(em, realmPointer), e);
			exit(em);
		}
		catch (nBaseClientException e)
		{
			final int em = ErrorCodes.getErrorType(e);
			UMTools.LOGGER.log(Level.SEVERE, ErrorCodes.getDescription(em), e);
			exit(em);
		}

		return session;
	}

    private static nSessionAttributes getSessionAttributes(final String realmPointer) throws nIllegalArgumentException
	{
		// Built from the realm string, which according to the usage text may be a comma-separated
		// list of cluster nodes.
		final nSessionAttributes sa = new nSessionAttributes(realmPointer);
		// A store path or its password alone is enough to trigger setKeystore, which then receives
		// null for the missing value.
		if(keystore != null || keystore_passwd != null)
		{
			sa.setKeystore(keystore, keystore_passwd);
		}
		if(truststore != null || truststore_passwd != null)
		{
			sa.setTruststore(truststore, truststore_passwd);
		}
		
		if(ssl_protocol != null)
		{
			sa.setSSLProtocol(ssl_protocol);
		}
		
		if(cipher_suites != null)
		{
			// Cipher names are split on commas without trimming, so "A,B" gives two names but "A,
			// B" keeps a leading space on the second.
			sa.setEnabledCiphers(cipher_suites.split(","));
		}
		
		return sa;
	}
    
    /**
     * Creates a new nRealmNode using provided session attributes.
     * 
     * @param attributes The session attributes used to create the nRealmNode
     * @param throwOnError Any errors should cause the program to exit
     * @return nRealmNode instance created using provided session attributes
     */
    public static nRealmNode createRealmNode(final nSessionAttributes attributes, final boolean throwOnError) throws Exception
    {
    	nRealmNode retVal = null;
    	try
		{	
    		// The caller's attributes object is changed in place, following the same SSL rules as
    		// getSessionAttributes.
    		if(keystore != null || keystore_passwd != null)
			{
				attributes.setKeystore(keystore, keystore_passwd);
			}
			if(truststore != null || truststore_passwd != null)
			{
				attributes.setTruststore(truststore, truststore_passwd);
			}
			
			if(ssl_protocol != null)
			{
				attributes.setSSLProtocol(ssl_protocol);
			}
			
			if(cipher_suites != null)
			{
				attributes.setEnabledCiphers(cipher_suites.split(","));
			}
			
			if (username == null)
			{
				retVal = new nRealmNode(attributes);
			}
			else
			{
				retVal = new nRealmNode(attributes, username, password);
			}
			
    		// Waits, with a timeout of 5000, for the realm's whole namespace to be loaded before
    		// the node is checked and returned.
    		retVal.waitForEntireNameSpace(5000);
		}
		
		catch (final Exception e)
		{
			if (!throwOnError)
			{
				throw e;
			}
			// Every failure here maps to the fixed error type 3, whatever the exception was.
			final int em = ErrorCodes.RealmNotReachable;		
			// A null UMTools.LOGGER falls back to a logger named UMTool, so the failure is still
			// reported.
			if (UMTools.LOGGER == null)
			{
				Logger.getLogger("UMTool").log(Level.WARNING, ErrorCodes.getDescription(em), e);
			}
			else
			{
				UMTools.LOGGER.log(Level.WARNING, ErrorCodes.getDescription(em), e);				
			}
			exit(em);
		}
		
		/*
		 * If the realm node is not authorised, whatever we have received is useless, so a warning
		 * is printed and the tool terminates.
		 */
		if (!retVal.isAuthorised())
    	{
    		// The authorisation check also runs when throwOnError is false, so an unauthorised
    		// node always ends in exit with type 6 instead of being returned.
    		final int em = ErrorCodes.RealmNotAuthorised;
    		if (UMTools.LOGGER == null)
    		{
    			Logger.getLogger("UMTool").warning(ErrorCodes.getDescription(em));
    		}
    		else
    		{
    			UMTools.LOGGER.warning(ErrorCodes.getDescription(em));
    		}
    		exit(em);
    	}

    	return retVal;
    }	
    
    /**
     * Creates a new nRealmNode using provided session attributes.
     * 
     * @param attributes The session attributes used to create the nRealmNode
     * @return nRealmNode instance created using provided session attributes
     */
    
    public static nRealmNode createRealmNode(final nSessionAttributes attributes) throws nUMToolMustTerminateException
    {
    	nRealmNode retVal = null;
    	try
    	{
    		retVal = createRealmNode(attributes, true);
    	}
    	catch (final Exception e)
    	{
    		// Only the terminate exception propagates; any other exception is swallowed and null
    		// is returned.
    		if (e instanceof nUMToolMustTerminateException)
    		{
    			throw (nUMToolMustTerminateException)e;
    		}
    	}
    	
    	return retVal;
    }
	
	public static String generateMessage(final int messageSize)
	{
		final StringBuilder builtString=new StringBuilder();
		for(int i=0;i<messageSize;i++)
		{
			// Cycles through 90 characters starting at code 32: i=0 gives a space, i=33 gives 'A',
			// i=89 gives 'y', and i=90 starts again at a space. A size of 0 or less yields an
			// empty string.
			final char c = (char)((i%90) + 32);
			builtString.append(c);
		}
		return builtString.toString();
	}
	
	public static void printStatistics(final long nEvents, final long totalSize, final long durationMsec, final nSession session)
	{
		// A zero duration returns without logging anything, which avoids a division by zero.
		if (durationMsec ==0)
		{
			return;
		}
		// Multiplying by 1000 before the integer division keeps precision: 250 events over 400 ms
		// gives 1000*250/400 = 625 per second, whereas dividing first would give 0.
		final long eventsPerSecond =(1000 * nEvents/durationMsec);
		final long bytesPerSecond =(1000 * totalSize/durationMsec);
		

		UMTools.LOGGER.info("Completed in " + durationMsec + "ms : ");
		UMTools.LOGGER.info("[Events = " + nEvents+ "]  [Events/Second = " + eventsPerSecond + "]  [Bytes/Second = " + bytesPerSecond+"]");
		UMTools.LOGGER.info("Bandwidth data : Bytes Tx ["+session.getOutputByteCount()+"] Bytes Rx ["+session.getInputByteCount()+"]");
	
	}
	
	public static void displayEvent(final nConsumeEvent event)
	{
		UMTools.LOGGER.info("Event id : " + event.getEventID());
		if(event.isEndOfChannel())
		{
			UMTools.LOGGER.info("End of channel reached");
		}

		UMTools.LOGGER.info("Event tag : "+event.getEventTag());
		// The event data bytes are decoded with the platform default charset.
		UMTools.LOGGER.info("Event data : "+new String(event.getEventData()));
		
		if(event.hasAttributes())
		{
			displayEventAttributes(event.getAttributes());
		}		
		// Properties may be null, hence the check; attributes are shown only when hasAttributes
		// reports them.
		final nEventProperties props = event.getProperties();
		if (props!=null)
		{
			displayEventProperties(props);
		}
	}
	
	public static void displayEventProperties(final nEventProperties props)
	{
		UMTools.LOGGER.info("----------------------------------------------------------------");
		// Starts at indent 0; each nested property set adds one tab.
		displayEventProperties(props,0);
		UMTools.LOGGER.info("----------------------------------------------------------------");		
	}	
	private static void displayEventProperties(final nEventProperties props,final int indent)
	{
		String idt = "";
		for (int i=0;i<indent;i++)
			idt += '\t';
		UMTools.LOGGER.info(idt+"Event Prop : ");
		final List<String> keys =Collections.list(props.getKeysAsStrings()); 
		// Case-sensitive natural order puts uppercase keys before lowercase ones and keeps the
		// output order the same on every run.
		Collections.sort(keys, new Comparator<String>() {
			public int compare(final String o1, final String o2) 
			{
				return o1.compareTo(o2);
			}
			});
		for (final Object key : keys)		
		{
			final Object o = props.get(key.toString());
			// Nested property sets recurse one level deeper. Arrays are matched type by type
			// before the final fallback, because an array's toString shows its type and hash
			// rather than its elements.
			if (o instanceof nEventProperties)
			{
				final nEventProperties prop = (nEventProperties) o;
				UMTools.LOGGER.info(idt+"["+key+"(event prop)]:");
				displayEventProperties(prop,indent+1);
			}
			else if (o instanceof com.zalvavio.nirvana.client.nEventProperties[])
			{
				final nEventProperties[] enums = (nEventProperties[]) o ;	
				UMTools.LOGGER.info(idt+"["+key+"(event prop[])]:");
				for (int i =0;i< enums.length;i++)
					displayEventProperties(enums[i],indent+1);				
			}
			else if (o instanceof java.lang.String[])
			{
				final String[] entries = (String[]) o ;
				UMTools.LOGGER.info(idt+"["+key+"(String[])]:");
				for (int i =0;i< entries.length;i++)	
					UMTools.LOGGER.info("   ["+key+"]:["+i+"]="+entries[i]);
			}
			else if (o instanceof long[])
			{
				final long[] entries = (long[]) o ;
				UMTools.LOGGER.info(idt+"["+key+"(long[])]:");
				for (int i =0;i< entries.length;i++)	
					UMTools.LOGGER.info("   ["+key+"]:["+i+"]="+entries[i]);
			}
			else if (o instanceof int[])
			{
				final int[] entries = (int[]) o ;	
				UMTools.LOGGER.info(idt+"["+key+"(int[])]:");
				for (int i =0;i< entries.length;i++)
					UMTools.LOGGER.info(idt+"   ["+key+"]:["+i+"]="+entries[i]);
			}
			else if (o instanceof byte[])
			{
				final byte[] entries = (byte[]) o ;	
				UMTools.LOGGER.info(idt+"["+key+"(byte[])]:");
				for (int i =0;i< entries.length;i++)
					UMTools.LOGGER.info(idt+"   ["+key+"]:["+i+"]="+entries[i]);				
			}
			else if (o instanceof boolean[])
			{
				final boolean[] entries = (boolean[]) o ;	
				UMTools.LOGGER.info(idt+"["+key+"(boolean[])]:");
				for (int i =0;i< entries.length;i++)
					UMTools.LOGGER.info(idt+"   ["+key+"]:["+i+"]="+entries[i]);				
			}
			else if (o instanceof double[])
			{
				final double[] entries = (double[]) o ;	
				UMTools.LOGGER.info(idt+"["+key+"(double[])]:");
				for (int i =0;i< entries.length;i++)
					UMTools.LOGGER.info(idt+"   ["+key+"]:["+i+"]="+entries[i]);				
			}
			else if (o instanceof short[])
			{
				final short[] entries = (short[]) o ;	
				UMTools.LOGGER.info(idt+"["+key+"(short[])]:");
				for (int i =0;i< entries.length;i++)
					UMTools.LOGGER.info(idt+"   ["+key+"]:["+i+"]="+entries[i]);				
			}
			else if (o instanceof char[])
			{
				final char[] entries = (char[]) o ;	
				UMTools.LOGGER.info(idt+"["+key+"(char[])]:");
				for (int i =0;i< entries.length;i++)
					UMTools.LOGGER.info(idt+"   ["+key+"]:["+i+"]="+entries[i]);				
			}
			else
			{
				// Scalar values and any unlisted type are printed through toString.
				UMTools.LOGGER.info(idt+key.toString()+" = "+o.toString());
			}
		}
	}
	public static void displayEventAttributes(final nEventAttributes attributes)
	{
		UMTools.LOGGER.info("Merge Allowed : " + attributes.allowMerging());
		UMTools.LOGGER.info("Message Type  : " + attributes.getMessageType());
		UMTools.LOGGER.info("Delivery mode : " +attributes.getDeliveryMode());
		UMTools.LOGGER.info("Priority      : " +attributes.getPriority());
		// Byte-array identifiers are printed only when present and are decoded with the default
		// charset.
		if(attributes.getApplicationId() != null)
		{
			UMTools.LOGGER.info("Application Id : " +new String(attributes.getApplicationId()));
		}
		if(attributes.getCorrelationId() != null)
		{
			UMTools.LOGGER.info("Correlation Id : " +new String(attributes.getCorrelationId()));
		}
		if(attributes.getMessageId() != null)
		{
			UMTools.LOGGER.info("Message Id     : " +new String(attributes.getMessageId()));
		}
		if(attributes.getPublisherHost() != null)
		{
			UMTools.LOGGER.info("Published from : " +new String(attributes.getPublisherHost()));
		}
		if(attributes.getPublisherName() != null)
		{
			UMTools.LOGGER.info("Published by   : " +new String(attributes.getPublisherName()));
		}
		// A timestamp or expiration of 0 counts as unset; the timestamp is read as epoch
		// milliseconds by Date, while the expiration is printed as its raw number.
		if(attributes.getTimestamp() != 0)
		{
			UMTools.LOGGER.info("Published on   : " +new Date(attributes.getTimestamp()).toString());
		}
		if(attributes.getReplyToName() != null)
		{
			UMTools.LOGGER.info("Reply To       : " +new String(attributes.getReplyToName()));
		}
		if(attributes.getExpiration() != 0)
		{
			UMTools.LOGGER.info("Expires on     : " +attributes.getExpiration());
		}
		if(attributes.isRedelivered())
		{
			UMTools.LOGGER.info("Redelivered event : " +attributes.getRedeliveredCount());
		}
	}
	
	private static void processExceptionAndTerminate(final Exception ex)
	{
		// The exit code is the error type derived from the exception.
		final int em = ErrorCodes.getErrorType(ex);
		// Terminate exceptions are not logged again, because helpers such as createSession log
		// before calling exit.
		if(! (ex instanceof nUMToolMustTerminateException))
		{
			UMTools.LOGGER.log(Level.SEVERE, ErrorCodes.getErrorContext(em, ex), ex);
		}
		
		doExit(em);
	}
	
	private static boolean checkForExitSuccess(final Exception ex)
	{
		// Only a terminate exception whose isExitSuccess is true counts; null and every other
		// exception give false.
		return (ex != null && ex instanceof nUMToolMustTerminateException && ((nUMToolMustTerminateException) ex).isExitSuccess());
	}
}
