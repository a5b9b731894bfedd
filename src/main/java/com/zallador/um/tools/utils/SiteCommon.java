package com.zallador.um.tools.utils;

import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.nUMToolMustTerminateException;

public final class SiteCommon extends ToolUtilsCommonBase
{
	/**
	 * Instantiating utility class
	 * @throws IllegalStateException always
	 */
    private SiteCommon()
    {	// Private to prevent instantiation of this class
        throw new IllegalStateException("Instantiating utility class.");
    }
    
    /**
     * Handle an error that occurred during site tool execution
     * 
     * @param status
     * 			The status code to report
     * @param context
     * 			Any additional context for the status code 
     */
    public static void handleError(int status, String context) throws nUMToolMustTerminateException
    {
        getLogger().severe(ErrorCodes.getDescription(status));
        if (context != null)
        {
            getLogger().severe(context);
        }
        UMToolCommon.exit(status);
    }
}
