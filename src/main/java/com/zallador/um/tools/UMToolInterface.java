/*
 * Declares the contract a tool follows to run under UMToolCommon.executeTool. Name, description,
 * examples and parameter lists feed the usage text, and the required list is checked before
 * anything runs. initialise then receives the argument map, with credential and SSL options
 * already removed, execute does the work, and close(Exception) runs once afterwards whatever
 * happened.
 */
package com.zallador.um.tools;

import java.util.Map;
import java.util.logging.Logger;

/** 
 * This interface contains all the methods a tool requires to be incorporated
 * into the Universal Messaging runtool runner.  The methods exist to describe the
 * tool to the runner and to enable the tool to be initalised, executed and closed.
 */
public interface UMToolInterface
{
	/**
	 * Method used for the tool to supply a tool name.
	 * This tool name will be used when running the runUMTool script for a given name.
	 * @return String The name of this tool
	 */
	String getToolName();

	/**
	 * Method used for the tool to supply a description for usage.
	 * This description will be used when listing the tools or generating help.
	 * Whitespace should not be considered and newline characters manually added.
	 * @return String The description of this tool
	 */
	String getToolDescription();

	/**
	 * Method used for the tool to supply an array of example usages
	 * This description will be used when generating help. If null is returned no examples will be displayed.
	 * If not null, each example must be a complete usage line (and can contain linebreaks where appropriate).
	 * @return String[] The example usages of this tool, or null
	 */
	String[] getToolExamples();
	
	
	/**
	 * A short category action word e.g Moving data.
	 * @return String A category string.
	 */
	String getToolCategory();
	
	/**
	 * All parameters required for the tool to run.
	 * These are parsed against the parameters given in the initialise method.
	 * Description of parameters are found using getParameterDescription(String)
	 * @return String[] All required parameter names
	 */
	String[] getToolArgumentsRequired();
	
	/**
	 * All optional parameters of the tool.
	 * These are parsed against the parameters given in the initialise method.
	 * Description of parameters are found using getParameterDescription(String)
	 * @return String[] All optional parameter names
	 */
	String[] getToolArgumentsOptional();

	/**
	 * This method is called whenever a tool parameter or value is found.
	 * It can change how the tool argument parser treats parameters, e.g. enforce
	 * case sensitive parameters or substitute keywords.
	 * @param paramOrArg Either a tool parameter (not value) or unknown string
	 * @return For unknown strings the string itself, for parameters the correct spelling of this parameter.
	 */
	String getNormalisedParameter(String paramOrArg);
	
	/**
	 * The description for this parameter name. This is used to construct the help text.
	 * @param paramName A parameter name for this tool
	 * @return String A String description of this parameter
	 */
	String getParameterDescription(String paramName);
	
	/**
	 * Method used to initialise the tool. This interface method is called before the tool is executed and
	 * can be used to assign parameter values to internal variables. The mechanism for assigning parameter value can be anything e.g.
	 * a global variable or all in a single hashmap.
	 * @param argumentPairs The arguments for the tool. This will map parameters to values.
	 * @param logger Logger to use with the tool. A default implementation would set the tool to use this logger.
	 * @throws Exception An exception can be thrown if there is a validation problem with the arguments.
	 */
	void initialise(final Map<String, String> argumentPairs, final Logger logger) throws Exception;
	
	/**
	 * Method used to execute the tool. This interface method is called after the initialise method.
	 * @throws Exception An exception can be thrown if there is a problem with the execution.
	 */
	void execute() throws Exception;
	
	/**
	 * Method used to close the tool. This interface method is called after the execute method,
	 * one way or the other.  It is called once as a form of global 'finally'.
	 * @throws Exception An exception can be thrown if there is a problem reporting results of the tool.
	 */
	void close() throws Exception;
	
	/**
	 * Method used to notify the tool of whether the tool executed successfully or not, and to close. 
	 * This interface method is called after the execute method, one way or the other. It
	 * is called once as a form of global 'finally'.
	 * @param ex An exception representing a problem running the tool. ex will be null if a tool ran successfully.
	 */
	default void close(final Exception ex) throws Exception
	{
		// close() runs first, so the tool's own cleanup happens before a failure is turned into a
		// terminate exception.
		close();
		
		// A null ex means success, so the default returns normally and the runner exits with 0.
		if(ex != null)
		{
			// Turns the failure into nUMToolMustTerminateException carrying the error type of the
			// original exception. When ex is set, executeTool drops this exception and terminates
			// with ErrorCodes.getErrorType(ex) itself, giving the same code, so an override that
			// returns normally after a failure still ends with that code.
			UMToolCommon.exit(ErrorCodes.getErrorType(ex));
		}
	}
}
