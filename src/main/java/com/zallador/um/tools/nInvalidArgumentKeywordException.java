/*
 * Checked exception whose getMessage returns the message string passed to its constructor.
 */
package com.zallador.um.tools;

public class nInvalidArgumentKeywordException extends Exception
{
    private String message = "";
	public nInvalidArgumentKeywordException(String msg)
	{
	    message = msg;
	}
	public String getMessage()
	{
	    return message;
	}
}
