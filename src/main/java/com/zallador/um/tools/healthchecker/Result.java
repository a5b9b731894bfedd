/*
 * Holds the problem text a check returns; execute prints it.
 */
package com.zallador.um.tools.healthchecker;

public class Result
{
	private String result;

	public Result(String xresult) {
		 this.result = xresult;
	}

	public String getStringResult() {
		return this.result;
	}

}
