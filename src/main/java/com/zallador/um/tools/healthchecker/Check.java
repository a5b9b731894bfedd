package com.zallador.um.tools.healthchecker;

public interface Check {

	/**
	 * Name of the check
	 */
	public String getCheckName();
	
	/**
	 * Short description of the check
	 */
	public String getCheckDescription();
	
	/**
	 * 
	 * @return result
	 */
	public Result call();	
	
	public String getCheckHeaderMsg();
	
}
