/*
 * The runUMTool runner. It owns LOGGER, the "UMTool" logger every tool prints through (set when the
 * class loads, so each tool's own main can use it too), and its main picks a tool by the name its
 * getToolName returns and hands it to UMToolCommon.executeTool, which ends the JVM with the tool's
 * exit code. The tools are found by scanning this package for UMToolInterface implementations.
 */
package com.zallador.um.tools;

import org.reflections.Reflections;

import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry point of the Universal Messaging tools: <code>runUMTool &lt;Tool&gt; -arg=value ...</code>.
 */
public class UMTools
{
    /**
     * The logger named "UMTool", printing plain messages to standard output. Its level is INFO, or
     * ALL when the runner is given -enableDebug.
     */
    public static Logger LOGGER = createLogger();

    private static final String TOOLS_PACKAGE = "com.zallador.um.tools";

    /** ErrorCodeHelp has its own main rather than UMToolInterface, so it is dispatched by this name. */
    private static final String ERROR_CODE_HELP = "ErrorCodeHelp";

    private static final Pattern CATEGORY_NUMBER = Pattern.compile("^\\s*(\\d+)");

    private static Logger createLogger()
    {
        final Logger logger = Logger.getLogger("UMTool");
        // Without this, every record would also reach the root logger's stderr console handler.
        logger.setUseParentHandlers(false);
        final Handler handler = new UMToolsConsoleHandler();
        handler.setFormatter(new CustomLogger());
        // The handler passes everything; the logger's own level decides what is printed.
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        logger.setLevel(Level.INFO);
        return logger;
    }

    /**
     * Runs the tool named by args[0] with the remaining -key=value arguments; no arguments, "help" or
     * "?" list the tools instead.
     * @param args The command line arguments
     */
    public static void main(String[] args)
    {
        // Taken out first: mapArguments would reject the token, as it has no '='.
        final boolean debug = ArgumentParser.isDebugEnabled(args);
        if (debug)
        {
            args = ArgumentParser.removeDebugArg(args);
            LOGGER.setLevel(Level.ALL);
        }
        else if (org.slf4j.LoggerFactory.getLogger("org.reflections") instanceof ch.qos.logback.classic.Logger)
        {
            // The class path scan reports its timing through slf4j/logback, which would print it
            // among the tool's output.
            ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("org.reflections")).setLevel(ch.qos.logback.classic.Level.OFF);
        }

        if (args.length == 0)
        {
            listTools(findTools());
            UMToolCommon.doExit(ErrorCodes.InsufficientCommandLineArguments);
        }
        if (ArgumentParser.isHelpArgument(args, false))
        {
            listTools(findTools());
            UMToolCommon.doExit(ErrorCodes.Success);
        }

        final String toolName = args[0];
        if (toolName.equalsIgnoreCase(ERROR_CODE_HELP))
        {
            // ErrorCodeHelp parses every token it gets, so the tool name is left out.
            final String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            ErrorCodeHelp.main(rest);
            return;
        }

        for (final UMToolInterface tool : findTools())
        {
            if (tool.getToolName().equalsIgnoreCase(toolName))
            {
                LOGGER.fine("Running " + tool.getClass().getName() + " as " + tool.getToolName());
                // args[0] is the tool name, which executeTool skips when told to validate.
                UMToolCommon.executeTool(tool, args, true);
                return;
            }
        }

        LOGGER.severe(ErrorCodes.getDescription(ErrorCodes.ToolNotFound) + " [" + toolName + "]");
        LOGGER.info("Run " + UMToolCommon.getRunnerName() + " without arguments to list the available tools.");
        UMToolCommon.doExit(ErrorCodes.ToolNotFound);
    }

    /**
     * Creates one instance of every concrete UMToolInterface class of the tools package; a class that
     * cannot be created is left out (logged at FINE).
     */
    private static List<UMToolInterface> findTools()
    {
        final List<UMToolInterface> tools = new ArrayList<UMToolInterface>();
        for (final Class<? extends UMToolInterface> c : new Reflections(TOOLS_PACKAGE).getSubTypesOf(UMToolInterface.class))
        {
            if (Modifier.isAbstract(c.getModifiers()))
            {
                continue;
            }
            try
            {
                tools.add(c.getDeclaredConstructor().newInstance());
            }
            catch (final Exception | LinkageError e)
            {
                LOGGER.log(Level.FINE, "Tool class " + c.getName() + " cannot be created", e);
            }
        }
        return tools;
    }

    /**
     * Prints the tools grouped by category, the groups in the order of the number their label starts
     * with ("2. ..." before "10. ..."), the tools by name within a group, each with its description.
     */
    private static void listTools(final List<UMToolInterface> tools)
    {
        final Map<String, Map<String, String>> byCategory = new TreeMap<String, Map<String, String>>(
            Comparator.comparingInt(UMTools::categoryNumber).thenComparing(Comparator.naturalOrder()));
        for (final UMToolInterface tool : tools)
        {
            byCategory.computeIfAbsent(String.valueOf(tool.getToolCategory()), k -> new TreeMap<String, String>())
                .put(tool.getToolName(), tool.getToolDescription());
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("UM Tools Runner\n\n");
        sb.append("Usage: ").append(UMToolCommon.getRunnerName()).append(" <tool> -<argument>=<value> ... [-enableDebug]\n");
        sb.append("       ").append(UMToolCommon.getRunnerName()).append(" <tool> help   (shows the arguments of a tool)\n");
        sb.append("       ").append(UMToolCommon.getRunnerName()).append(" ").append(ERROR_CODE_HELP)
            .append(" -exitCode=<code>   (explains an exit code)\n\n");
        sb.append("Available tools:\n");
        for (final Map.Entry<String, Map<String, String>> category : byCategory.entrySet())
        {
            sb.append("\n").append(category.getKey()).append(":\n");
            for (final Map.Entry<String, String> tool : category.getValue().entrySet())
            {
                final String description = tool.getValue() == null ? "" : tool.getValue().trim();
                sb.append("    ").append(tool.getKey()).append("\n");
                sb.append("        ").append(description.replace("\n", "\n        ")).append("\n");
            }
        }
        LOGGER.info(sb.toString());
    }

    /**
     * The number a category label starts with, or Integer.MAX_VALUE (listed last) when it has none.
     */
    private static int categoryNumber(final String category)
    {
        final Matcher m = CATEGORY_NUMBER.matcher(category);
        return m.find() ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE;
    }

    /**
     * Tells whether the bytes are human-readable text: valid UTF-8 without control characters other
     * than tab, line feed and carriage return.
     * @param data The bytes to check
     * @return true if the data can be printed as UTF-8 text
     */
    public static boolean isUTF8(final byte[] data)
    {
        final String text;
        try
        {
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
        }
        catch (final CharacterCodingException e)
        {
            return false;
        }
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            if (Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\r')
            {
                return false;
            }
        }
        return true;
    }
}
