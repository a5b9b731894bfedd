/*
 * Runs the tool runner in a child JVM and checks its exit codes and printed output for no
 * arguments, help, an unknown tool, a tool that reads arguments after its name, a missing required
 * argument, and an unreachable realm with and without debug; isUTF8 is also called directly.
 * runUMTool builds the java command from java.home and classPath, closes the child's input, reads
 * the merged output to its end, and only then waits for the exit.
 */
package com.zallador.um.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Runs the runUMTool runner the way bin/runUMTool does, in a child JVM on this test's class path,
 * since the runner and the tools end the process with System.exit.
 */
class UMToolsTest
{
    /**
     * Exit code and merged stdout and stderr of one child run.
     */
    private record Run(int exitCode, String output) {}

    private static Run runUMTool(final String... args) throws Exception
    {
        final List<String> cmd = new ArrayList<>(List.of(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", classPath(), UMTools.class.getName()));
        cmd.addAll(List.of(args));
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing stdin means a tool that reads it sees end of input instead of waiting.
        p.getOutputStream().close();
        // The output is drained before waitFor, so the child cannot block on a full pipe;
        // readAllBytes returns once the child closes its output.
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child still runs after 60 seconds, which fails the test
        // before exitValue is asked.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "runner did not end");
        return new Run(p.exitValue(), out);
    }

    /** This test's class path, also when a launcher loads the tests through its own URLClassLoader. */
    private static String classPath() throws Exception
    {
        final StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        // Adds each URL of a URLClassLoader to the class-path entries; toURI then Paths.get
        // decodes escapes such as %20 into a file path.
        if (UMToolsTest.class.getClassLoader() instanceof URLClassLoader loader)
        {
            for (final URL url : loader.getURLs())
            {
                cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
            }
        }
        return cp.toString();
    }

    /** A loopback port nothing listens on. */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @Test
    void noArgumentsListsToolsByCategoryNumber() throws Exception
    {
        final Run run = runUMTool();
        assertEquals(ErrorCodes.InsufficientCommandLineArguments, run.exitCode(), run.output());

        // Category headings in numeric order, so "10. Durable tools" comes after "5. Subscribe tools".
        final Matcher m = Pattern.compile("(?m)^(\\d+)\\. [^\\n]*:$").matcher(run.output());
        final List<Integer> numbers = new ArrayList<>();
        while (m.find())
        {
            numbers.add(Integer.parseInt(m.group(1)));
        }
        assertTrue(numbers.contains(1) && numbers.contains(10), run.output());
        // Each number must be no smaller than the one before it, so headings follow numeric order
        // and 10 comes after 5.
        for (int i = 1; i < numbers.size(); i++)
        {
            assertTrue(numbers.get(i - 1) <= numbers.get(i), "categories out of order: " + numbers);
        }
        // Listed by getToolName, under its category, with its description.
        final String durable = run.output().substring(run.output().indexOf("10. Durable tools:"));
        // Expects the heading, then the tool name indented four spaces, then its description
        // indented eight.
        assertTrue(durable.startsWith("10. Durable tools:\n    ViewDurableEvent\n        "), durable);

        assertEquals(ErrorCodes.Success, runUMTool("help").exitCode());
    }

    @Test
    void unknownToolEndsWithToolNotFound() throws Exception
    {
        final Run run = runUMTool("NoSuchTool", "-rname=nsp://localhost:9000");
        assertEquals(ErrorCodes.ToolNotFound, run.exitCode(), run.output());
        assertTrue(run.output().contains(ErrorCodes.getDescription(ErrorCodes.ToolNotFound)), run.output());
    }

    @Test
    void errorCodeHelpGetsTheArgumentsAfterItsName() throws Exception
    {
        // The runner passes -exitCode=253 on to ErrorCodeHelp, which prints that code's
        // description and exits 0.
        final Run run = runUMTool("ErrorCodeHelp", "-exitCode=253");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains(ErrorCodes.getDescription(253)), run.output());
    }

    @Test
    void missingRequiredArgumentPrintsUsage() throws Exception
    {
        final Run run = runUMTool("CreateChannel", "-rname=nsp://localhost:9000");
        assertEquals(ErrorCodes.NotEnoughParametersSupplied, run.exitCode(), run.output());
        // The usage line names both required arguments.
        assertTrue(run.output().contains("runUMTool CreateChannel -rname=<rname> -channelname=<channelname>"), run.output());
    }

    @Test
    void noServerGivesRealmUnreachableAndDebugShowsFineLines() throws Exception
    {
        // A port from freePort, so no realm answers at that address.
        final String rname = "-rname=nsp://localhost:" + freePort();
        final Run plain = runUMTool("ListChannels", rname);
        assertEquals(ErrorCodes.RealmNotReachable, plain.exitCode(), plain.output());
        assertFalse(plain.output().contains("Running com.zallador.um.tools.store.ListChannels"), plain.output());

        // -enableDebug anywhere is taken out before the -key=value parsing (which would end with 31).
        final Run debug = runUMTool("ListChannels", "-enableDebug", rname);
        assertEquals(ErrorCodes.RealmNotReachable, debug.exitCode(), debug.output());
        assertTrue(debug.output().contains("Running com.zallador.um.tools.store.ListChannels as ListChannels"), debug.output());
    }

    @Test
    void isUTF8AcceptsOnlyReadableText()
    {
        // Accented letters, a euro sign, carriage return, line feed and tab all count as readable.
        assertTrue(UMTools.isUTF8("caf\u00e9 \u20ac\r\n\tend".getBytes(StandardCharsets.UTF_8)));
        assertFalse(UMTools.isUTF8(new byte[] {'a', (byte) 0xC3}), "truncated sequence");
        assertFalse(UMTools.isUTF8(new byte[] {(byte) 0xFF, 'a'}), "invalid byte");
        assertFalse(UMTools.isUTF8(new byte[] {'a', 0x00, 0x01}), "control characters");
    }
}
