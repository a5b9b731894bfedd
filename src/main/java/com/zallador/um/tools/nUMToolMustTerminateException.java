package com.zallador.um.tools;

/**
 * Signals that the tool must exit with the given error code.
 * An error code of 0 means the tool exits successfully.
 */
public class nUMToolMustTerminateException extends Exception
{
	private int errorCode;
	public nUMToolMustTerminateException(int errorCode)
	{
		this.errorCode = errorCode;
	}
	
	public String getMessage()
	{
		return ErrorCodes.getDescription(errorCode);
	}
	
	public boolean isExitSuccess()
	{
		return errorCode == 0;
	}
	
	public int getErrorCode()
	{
		return this.errorCode;
	}
}
