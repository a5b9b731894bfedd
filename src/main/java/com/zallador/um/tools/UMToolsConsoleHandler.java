/*
 * Console log handler that writes to standard output instead of standard error.
 */
package com.zallador.um.tools;

import java.util.logging.ConsoleHandler;

public class UMToolsConsoleHandler extends ConsoleHandler {

    public UMToolsConsoleHandler()
    {
        setOutputStream(System.out);
    }
}
