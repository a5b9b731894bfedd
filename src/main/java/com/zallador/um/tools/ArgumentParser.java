/*
 * Parses -key=value command-line tokens into a map keyed by lowercase name, and inspects the raw
 * token array for help and debug flags. The debug token has no '=', and mapArguments rejects any
 * token lacking '=' or '-', so removeDebugArg must take the debug token out before the array
 * reaches mapArguments. hasRequiredArguments then checks the resulting map.
 */
package com.zallador.um.tools;

import java.util.HashMap;
import java.util.Map;

public class ArgumentParser
{

    private static final String DEBUG_OPTION = "-enableDebug";

    /**
     * Map the supplied arguments (command line) into a map of name/value pairs
     * 
     * @param args
     *            String[] of arguments
     * @param zeroIndexed
     *            <code>true</code> to skip the first argument
     * @return Map of arguments
     */
    public static Map<String, String> mapArguments(String args[], boolean zeroIndexed)
    {

        if (args == null)
            return null;

        Map<String, String> argMap = new HashMap<String, String>();

        // When zeroIndexed is true, args[0] is skipped, so {"tool", "-a=1"} yields only key a.
        int start = zeroIndexed ? 1 : 0;
        for (int i = start; i < args.length; i++)
        {
            String arg = args[i];
            if (!arg.contains("=") || !arg.contains("-"))
            {
                UMTools.LOGGER.severe(ErrorCodes.getErrorContext(ErrorCodes.IllegalArgument, arg));
                UMToolCommon.doExit(ErrorCodes.IllegalArgument);
            }

            // The first character is dropped and the token is cut at the first '=', so
            // "-Channel=/x=y" gives key "channel" and value "/x=y". Lowercasing makes lookups
            // case-insensitive, and a repeated key keeps the last value.
            String key = arg.substring(1, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);

            argMap.put(key.toLowerCase(), value);
        }

        return argMap;

    }

    /**
     * @param args
     *            String[] of arguments
     * @param zeroIndexed
     *            <code>true</code> to check the second argument instead of the first
     * @return <code>true</code> if help has been requested
     */
    public static boolean isHelpArgument(String args[], boolean zeroIndexed)
    {
        // Only one position is checked, and an array too short to reach it returns false.
        int i = zeroIndexed ? 1 : 0;
        if (args.length > i && (args[i].equals("?") || args[i].equalsIgnoreCase("help")))
            return true;
        return false;
    }

    public static boolean isDebugEnabled(String[] tokenized)
    {
        if (tokenized.length == 0)
            return false;
        for (int i = 0; i < tokenized.length; i++)
        {
            if (tokenized[i].equalsIgnoreCase(DEBUG_OPTION))
                return true;
        }
        return false;
    }

    public static boolean hasRequiredArguments(Map<String, String> argMap, String[] reqArgs)
    {
        for (String arg : reqArgs)
        {
            // mapArguments lowercases the map keys, so reqArgs must be given in lowercase. An
            // empty reqArgs returns true.
            if (!argMap.containsKey(arg))
                return false;
        }
        return true;
    }

    public static String[] removeDebugArg(String[] arr)
    {
        // The result is sized one shorter than the input, so exactly one debug entry is expected;
        // {-a=1, -enableDebug} becomes {-a=1}.
        String[] newStr = new String[arr.length - 1];
        int j = 0;
        for (int i = 0; i < arr.length; i++)
        {
            if (!arr[i].equalsIgnoreCase(DEBUG_OPTION))
                newStr[j++] = arr[i];
        }

        return newStr;
    }
}
