/*
 * Holds one static Logger shared by every subclass and caller. It stays null until setLogger is
 * called, so getLogger returns null before that.
 */
package com.zallador.um.tools;

import java.util.logging.Logger;

public abstract class ToolUtilsCommonBase
{
    private static Logger logger = null;
    
    /**
     * Set the logger
     * 
     * @param logger
     *            java Logger object
     */
    public static void setLogger(Logger logger)
    {
        ToolUtilsCommonBase.logger = logger;
    }

    /**
     * Gets the logger
     * 
     * @return logger java Logger object
     */
    public static Logger getLogger()
    {
        return logger;
    }
}
