/*
 * Command-line tool that takes a single -exitCode=<n> argument and logs the description of that
 * exit code. main stores the parsed map in the static argMap before calling checkArgs, because
 * checkArgs reads that field. The value is then checked as an integer and passed to
 * ErrorCodes.getDescription.
 */
package com.zallador.um.tools;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeHelp
{

    private static Map<String, String> argMap = new HashMap<String, String>();

    /**
     * The main method
     * 
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args)
    {

        // With zeroIndexed false every token is parsed, so the accepted form is one token such as
        // -exitCode=31, which becomes key exitcode.
        argMap = ArgumentParser.mapArguments(args, false);

        checkArgs(args);

        String exitCodeStr = argMap.get("exitcode");

        // A missing or non-integer value fails here; Integer.parseInt throws NumberFormatException
        // for null as well, so isNumeric returns false.
        if (!isNumeric(exitCodeStr))
        {
            UMTools.LOGGER.severe(ErrorCodes.getDescription(ErrorCodes.IllegalArgument));
            UMToolCommon.doExit(ErrorCodes.IllegalArgument);
        }

        // -exitCode=31 yields "Illegal argument passed.", and an integer with no matching case
        // yields "Unknown error".
        String desc = ErrorCodes.getDescription(Integer.parseInt(exitCodeStr));
        UMTools.LOGGER.info("Exit code information:\n");
        UMTools.LOGGER.info(desc + "\n\n");
        UMToolCommon.doExit(0);
    }

    protected static void checkArgs(String[] args)
    {

        if (args.length == 0)
        {
            usage();
            UMTools.LOGGER.severe(ErrorCodes.getDescription(ErrorCodes.InsufficientCommandLineArguments));
            UMToolCommon.doExit(ErrorCodes.InsufficientCommandLineArguments);
        }

        if (!argMap.containsKey("exitcode"))
        {
            UMTools.LOGGER.severe(ErrorCodes.getDescription(ErrorCodes.InvalidArgumentKeyword));
            UMToolCommon.doExit(ErrorCodes.InvalidArgumentKeyword);
        }
        // Exactly one token is allowed, so -exitCode=31 -x=1 fails here.
        if (args.length > 1)
        {
            UMTools.LOGGER.severe(ErrorCodes.getDescription(ErrorCodes.ExcessiveCommandLineArguments));
            UMToolCommon.doExit(ErrorCodes.ExcessiveCommandLineArguments);
        }

    }

    private static boolean isNumeric(String str)
    {
        try
        {
            Integer.parseInt(str);
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Print the expected usage of the command line to UMTools.LOGGER.info
     */
    protected static void usage()
    {
        UMTools.LOGGER.info("Usage ...\n");
        UMTools.LOGGER.info("ErrorCodeHelp <exitCode>\n");
        UMTools.LOGGER.info("<Required Arguments>");

        UMTools.LOGGER.info("<exitCode> - Value of the exit code for which information will be provided\n\n");
    }

}
